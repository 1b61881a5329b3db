/*
 * Tests a page's web view element through the app's real start-up path. web() has the test server
 * serve an app whose drawer opens a page holding the given webview markup, then starts the app and
 * waits for that page. Each test then reaches the view's WebViewClient, WebChromeClient, download
 * listener or JavaScript bridge through Robolectric shadows, calls it as the browser engine would,
 * and checks what the app loaded, started, asked or showed. grantAsked and cameraAndChooser play
 * the user's and the device's part in permission prompts and file inputs, and free() makes the
 * network data-free. The JVM-wide http.proxyHost property is state shared across tests;
 * AppTestBase resets it after each one.
 */
package nu.bi.coreapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import nu.bi.AppTestBase;
import nu.bi.binuapp.MainActivity;
import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.session.SessionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test builds its own app through web(), after AppTestBase has started a fresh server and
 * reset the library's static state.
 */
public class WebPagesTest extends AppTestBase {

    /** Starts an app whose first page holds this web view; the drawer's second item opens x.xml. */
    public MainActivity web(String webview) {
        // The first menuitem is the default, so the app opens web.xml first. The second, x.xml, is
        // a page with no web view that a test can navigate to, which is how the native-proxy test
        // closes the web page.
        server.put("app.example", "/app.xml", "<app title=\"T\"><drawer><menuitem href=\"web.xml\" default=\"true\">Web</menuitem>"
                + "<menuitem href=\"x.xml\">X</menuitem></drawer></app>");
        server.put("app.example", "/web.xml", "<doc title=\"Web\">" + webview + "</doc>");
        server.put("app.example", "/x.xml", "<doc title=\"X\"><md>X</md></doc>");
        // startApp returns only once the content fragment has a document and a view, so the web
        // view can be looked up by id right away.
        return startApp();
    }

    /** Makes the network a data-free one. */
    public void free() {
        // Two things must agree here: the server lists operator "65501" as data-free, and the
        // telephony shadow reports that operator, so the app's free-status check sees a data-free
        // network.
        server.datafreeHni.add("65501");
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkOperator("65501");
    }

    /** Grants what the app asks for in the system's prompt, as the user does; returns what was asked. */
    public static String[] grantAsked(MainActivity activity) {
        // The permission request reaches the test as an activity started for result, whose intent
        // carries the asked names under the platform's extra key.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Granting in the application shadow first makes later permission checks agree with the
        // result delivered below.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        // PERMISSION_GRANTED is 0, so a fresh int array of the same length reads as every asked
        // permission granted.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length])); // all granted
        // The activity's result callback runs on the main looper, so it must be idled before the
        // caller checks what followed.
        idleFor(100);
        return asked;
    }

    @Test
    public void loadsTheHrefWithTheBinuHeadersThroughTheNativeProxyUntilThePageCloses() {
        MainActivity activity = web("<webview href=\"https://web.example/page.html\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);
        assertEquals("https://web.example/page.html", shadowOf(view).getLastLoadedUrl());
        // The X-Binu header must carry this app's id; it reaches the page as an extra header of
        // the view's load.
        assertTrue(shadowOf(view).getLastAdditionalHttpHeaders().get("X-Binu").contains("appId=" + BinuProxy.getBinuAppId()));
        // Native mode sends traffic through a proxy host named after the app id, which the
        // JVM-wide proxy property shows.
        assertEquals(BinuProxy.getBinuAppId() + ".localhost", System.getProperty("http.proxyHost"));

        // Choosing the drawer's second item replaces the web page. The wait proves that closing it
        // clears the proxy property, within waitFor's 20-second limit.
        activity.navigationView.getMenu().performIdentifierAction(activity.navigationView.getMenu().getItem(1).getItemId(), 0);
        waitFor(() -> System.getProperty("http.proxyHost") == null);
    }

    @Test
    public void aUrlProxyViewLoadsItsLinksItselfWithoutTheNativeProxy() {
        MainActivity activity = web("<webview href=\"https://web.example/page.html\" proxymode=\"inapp\" useurlproxy=\"true\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);

        // With proxymode inapp and useurlproxy the view runs in URLPROXY mode, so no JVM proxy is
        // set.
        assertEquals(BinuWebView.ProxyMode.URLPROXY, view.getProxyMode());
        assertNull(System.getProperty("http.proxyHost"));
        // A true return means the app takes the link itself; it loads it into the view again with
        // the X-Binu header, as the last load and its headers show.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://news.test/a.html"));
        assertEquals("https://news.test/a.html", shadowOf(view).getLastLoadedUrl());
        assertNotNull(shadowOf(view).getLastAdditionalHttpHeaders().get("X-Binu"));
    }

    @Test
    public void whileFreeASiteOutsideTheFreeZoneAsksBeforeItOpensOutside() {
        // free() must run before web() so that the free status is known when the page opens.
        free();
        MainActivity activity = web("<webview href=\"https://shop.test/\" proxymode=\"direct\"/>");

        // The dialog text is also the assertion's message, so a failure shows what the dialog
        // actually said.
        assertTrue(dialogText(android.R.id.message), dialogText(android.R.id.message).startsWith("This site is outside the free zone"));
        // Nothing may start before the user answers. button1 is the dialog's positive button;
        // after it, the site opens in an outside activity with the href as its data.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idleFor(100);
        assertEquals("https://shop.test/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theConfigsDomainRulesAllowBlockOrAskFirst() {
        // The config's domain list sets what the test checks: *.example loads in the view,
        // blocked.test is refused with the block message, and exit.test shows the exit message
        // before opening outside.
        server.ccl = "{\"exit\":\"Leaving\",\"block\":\"No entry\",\"domains\":[[\"*.example\",\"y\",\"y\"],[\"blocked.test\",\"n\",\"n\"],[\"exit.test\",\"e\",\"y\"]]}";
        MainActivity activity = web("<webview href=\"https://web.example/page.html\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A false return lets the web view load the link itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://news.example/a.html"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://blocked.test/a.html"));
        assertEquals("No entry", dialogText(android.R.id.message));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://exit.test/a.html"));
        assertEquals("Leaving", dialogText(android.R.id.message));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idleFor(100);
        assertEquals("https://exit.test/a.html", shadowOf(activity).getNextStartedActivity().getDataString());

        // For subresources, null lets the engine fetch the image normally, while a blocked domain
        // gets a response with status 205.
        assertNull(client.shouldInterceptRequest(view, "https://news.example/a.png"));
        assertEquals(205, client.shouldInterceptRequest(view, "https://blocked.test/a.png").getStatusCode());
    }

    @Test
    public void linksOpenTheirAppOrOutsideOrStayAndBackGoesBackInTheView() {
        // Hosts matching the extdomains pattern open outside the app once the user confirms.
        MainActivity activity = web("<webview href=\"https://web.example/page.html\" extdomains=\"*.ext.example\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Installing a package named com.whatsapp lets the whatsapp: scheme find an app; the
        // started intent is then pinned to that package.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsapp);

        assertTrue(client.shouldOverrideUrlLoading(view, "whatsapp://send?text=hi"));
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getPackage());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://shop.ext.example/"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idleFor(100);
        assertEquals("https://shop.ext.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        // A host not matching extdomains stays in the view.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://news.example/a.html"));

        // Two history entries give the view a page to go back to.
        shadowOf(view).pushEntryToHistory("https://web.example/page.html");
        shadowOf(view).pushEntryToHistory("https://news.example/a.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, back)); // the web view has the focus on a device
        assertEquals("https://web.example/page.html", view.getOriginalUrl());
        // With one entry left, back is not consumed, so the activity handles it instead.
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void aFailedLoadIsTriedOnceMoreAndAFailedAppPageShowsTheErrorPage() {
        // Only the next request of gone.xml fails, with status 500 and the given reason.
        server.failNext("app.example", "/gone.xml", 500, "Internal Server Error", null, 1);
        MainActivity activity = web("<webview href=\"https://web.example/page.html\" internal=\"true\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A load error on the view makes it reload once; one reload is what the test expects.
        client.onReceivedError(view, WebViewClient.ERROR_UNKNOWN, "failed", "https://web.example/page.html");
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // With internal set, a link to the app's own server opens as an app page rather than in
        // the view. Its 500 then shows the error page, whose text starts with "Network error" and
        // carries the server's reason.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://app.example/gone.xml"));
        waitFor(() -> shownDocument(activity) != null && shownDocument(activity).url.endsWith("gone.xml"));
        String shown = ((MarkdownView) activity.findViewById(R.id.markdown_text)).getText().toString();
        assertTrue(shown, shown.startsWith("Network error") && shown.contains("Internal Server Error"));
    }

    @Test
    public void downloadsGoToTheDownloadManagerOnceAllowedAndBlobsAreSavedInDownloads() throws Exception {
        MainActivity activity = web("<webview href=\"https://web.example/page.html\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);

        // The listener gets the url, user agent, content disposition, mime type and length. The
        // saved name comes from the content disposition.
        shadowOf(view).getDownloadListener().onDownloadStart("https://web.example/report.pdf", "UA",
                "attachment; filename=report.pdf", "application/pdf", 10);
        // The download waits for storage permission; the DownloadManager receives a request only
        // after grantAsked answers the prompt.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, grantAsked(activity));
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("https://web.example/report.pdf", shadowOf(request).getUri().toString());
        // The destination is the public Download directory, under the filename taken from the
        // disposition.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/report.pdf"));

        // a page's blob (Robolectric's CookieManager refuses blob: URLs, so the page's script calls in)
        ((WebBridge) shadowOf(view).getJavascriptInterface("binu")).saveBlobData("data:text/plain;base64,SGVsbG8=", "hello.txt");
        // saveBlobData writes the data URL's payload under the given name in the public Downloads
        // directory, then reports it with a toast.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hello.txt");
        assertEquals("Hello", new String(Files.readAllBytes(saved.toPath())));
        assertEquals("Saved hello.txt to Downloads", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePageSetsTheHeightOfAWebViewInAListRow() {
        // A webview inside a list item lives in a RecyclerView row, so the test walks the view
        // tree once the row has been bound.
        MainActivity activity = web("<list><item layout=\"linear\"><webview href=\"https://web.example/row.html\"/></item></list>");
        waitFor(() -> find(activity.findViewById(R.id.recyclerview_fragment)) != null);
        BinuWebView view = find(activity.findViewById(R.id.recyclerview_fragment));

        ((WebBridge) shadowOf(view).getJavascriptInterface("binu")).resize(100);
        idleFor(100);
        // The page's height is in density-independent pixels, rounded to the nearest pixel. For
        // example, at density 1.5 it gives 100 * 1.5 + 0.5 = 150.5, truncated to 150.
        assertEquals((int) (100 * activity.getResources().getDisplayMetrics().density + 0.5f), view.getLayoutParams().height);
        assertTrue(view.getLayoutParams() instanceof LinearLayout.LayoutParams); // what the row's LinearLayout measures with
    }

    /** What a page's file input asks for. */
    public static WebChromeClient.FileChooserParams input(boolean capture, String... types) {
        // The tests vary just the accept types and the capture flag; createIntent offers a content
        // picker for any type.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Test
    public void aFileInputTakesAPhotoOrOffersAChooserOnceThePermissionsAreGiven() throws Exception {
        MainActivity activity = web("<webview href=\"https://web.example/page.html\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);
        // The app needs apps that answer the capture, record-sound and chooser intents before it
        // has anything to start.
        cameraAndChooser(activity);
        AtomicReference<Uri[]> chosen = new AtomicReference<>();

        // A true return claims the file request; the callback is answered later, once the started
        // activity returns.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, chosen::set, input(true, "image/*")));
        // An image input with capture asks only for the camera permission.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, grantAsked(activity));
        // After the grant, the camera intent starts with an EXTRA_OUTPUT uri. A RESULT_OK with no
        // data answers the page with that output uri.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), chosen.get()[0]);

        // Without capture, and with image and audio types, the app asks for the two audio
        // permissions and then starts a chooser.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, chosen::set, input(false, "image/*", "audio/*"));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
                grantAsked(activity));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser carries two initial intents. A result with no data is read as a photo, so
        // the page gets the PHOTO_URI the chooser carries.
        assertEquals(2, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // the photo taken from the chooser (a picked file's result is parsed by the engine, which Robolectric lacks)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(chooser.getParcelableExtra("PHOTO_URI"), chosen.get()[0]);
    }

    /** A camera app, a sound recorder and the system chooser on the device. */
    public static void cameraAndChooser(MainActivity activity) {
        // One component answers all three actions, so each implicit intent the app starts can be
        // resolved.
        ComponentName apps = new ComponentName("com.example.apps", "com.example.apps.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(apps);
        IntentFilter handles = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        handles.addAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        handles.addAction(Intent.ACTION_CHOOSER);
        // An implicit intent started as an activity matches only filters that include
        // CATEGORY_DEFAULT.
        handles.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(apps, handles);
    }

    @Test
    public void aFileInputWhosePermissionsAreDeniedIsAnsweredWithNoFile() {
        MainActivity activity = web("<webview href=\"https://web.example/page.html\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);
        cameraAndChooser(activity);
        AtomicReference<String> chosen = new AtomicReference<>();

        // The results array below denies both asked permissions, so the app must answer the page
        // without starting any picker.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> chosen.set(Arrays.toString(uris)), input(true, "audio/*"));
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        idleFor(100);
        // Arrays.toString of a null array gives "null", so this proves the page got a null answer,
        // meaning no file.
        assertEquals("null", chosen.get());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void anAuthenticationChallengeGetsTheAppsCredentialsOnlyFromTheDataFreeProxy() {
        MainActivity activity = web("<webview href=\"https://web.example/page.html\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);
        StringBuilder answers = new StringBuilder();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String username, String password) { answers.append(username).append(":").append(password).append(" "); }
            @Override public void cancel() { answers.append("cancel "); }
        };

        // A challenge from another host is cancelled. Only the proxy host, the app id plus
        // ".localhost", gets the app id as user and the device id as password, in that order.
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, handler, "shop.test", "Members");
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, handler, BinuProxy.getBinuAppId() + ".localhost", "proxy");
        assertEquals("cancel " + BinuProxy.getBinuAppId() + ":" + SessionManager.getDeviceId() + " ", answers.toString());
    }

    @Test
    public void locationAndCameraRequestsAskTheUserAndAnswerThePage() {
        MainActivity activity = web("<webview href=\"https://web.example/page.html\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        AtomicReference<String> answer = new AtomicReference<>();

        // Geolocation first shows the app's dialog. After the user's yes, the app asks the system
        // for LOCATION_PERMISSIONS and then calls back with allow true.
        chrome.onGeolocationPermissionsShowPrompt("https://web.example/", (origin, allow, retain) -> answer.set(origin + " " + allow));
        assertEquals("Allow https://web.example/ to access your location?", dialogText(android.R.id.message));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idleFor(100);
        assertArrayEquals(ContentFragment.LOCATION_PERMISSIONS, grantAsked(activity));
        assertEquals("https://web.example/ true", answer.get());

        // The page asks for audio and video capture. The dialog names Camera, and grant receives
        // only the video resource.
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://web.example/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer.set(Arrays.toString(resources)); }
            @Override public void deny() { answer.set("denied"); }
        });
        assertEquals("Allow https://web.example/ to access Camera?", dialogText(android.R.id.message));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idleFor(100);
        assertEquals("[" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", answer.get());
    }

    /** The first web view in a view tree. */
    public static BinuWebView find(View view) {
        // The search is depth-first over children in order: the first web view found wins, and
        // null means there is none.
        if (view instanceof BinuWebView) return (BinuWebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BinuWebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
