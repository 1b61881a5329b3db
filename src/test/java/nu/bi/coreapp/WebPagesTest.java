package nu.bi.coreapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import nu.bi.AppTestBase;
import nu.bi.binuapp.MainActivity;
import nu.bi.binuproxy.BinuProxy;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class WebPagesTest extends AppTestBase {

    /** Starts an app whose first page holds this web view; the drawer's second item opens x.xml. */
    public MainActivity web(String webview) {
        server.put("app.example", "/app.xml", "<app title=\"T\"><drawer><menuitem href=\"web.xml\" default=\"true\">Web</menuitem>"
                + "<menuitem href=\"x.xml\">X</menuitem></drawer></app>");
        server.put("app.example", "/web.xml", "<doc title=\"Web\">" + webview + "</doc>");
        server.put("app.example", "/x.xml", "<doc title=\"X\"><md>X</md></doc>");
        return startApp();
    }

    /** A view in EXTERNAL mode makes the next activity start go back once (the return from the browser). */
    @After
    public void leaveExternalMode() {
        BinuWebView.externalMode = false;
    }

    public static String dialogText() {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    public void free() {
        server.datafreeHni.add("65501");
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkOperator("65501");
    }

    @Test
    public void loadsTheHrefWithTheBinuHeadersThroughTheNativeProxyUntilThePageCloses() {
        MainActivity activity = web("<webview href=\"https://web.example/page.html\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);
        assertEquals("https://web.example/page.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getLastAdditionalHttpHeaders().get("X-Binu").contains("appId=" + BinuProxy.getBinuAppId()));
        assertEquals(BinuProxy.getBinuAppId() + ".localhost", System.getProperty("http.proxyHost"));

        activity.navigationView.getMenu().performIdentifierAction(activity.navigationView.getMenu().getItem(1).getItemId(), 0);
        waitFor(() -> System.getProperty("http.proxyHost") == null);
    }

    @Test
    public void aUrlProxyViewLoadsItsLinksItselfWithoutTheNativeProxy() {
        MainActivity activity = web("<webview href=\"https://web.example/page.html\" proxymode=\"inapp\" useurlproxy=\"true\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);

        assertEquals(BinuWebView.ProxyMode.URLPROXY, view.getProxyMode());
        assertNull(System.getProperty("http.proxyHost"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://news.test/a.html"));
        assertEquals("https://news.test/a.html", shadowOf(view).getLastLoadedUrl());
        assertNotNull(shadowOf(view).getLastAdditionalHttpHeaders().get("X-Binu"));
    }

    @Test
    public void whileFreeASiteOutsideTheFreeZoneAsksBeforeItOpensOutside() {
        free();
        MainActivity activity = web("<webview href=\"https://shop.test/\" proxymode=\"direct\"/>");
        System.out.println("FREE " + BinuProxy.FREE_STATUS);

        assertTrue(dialogText(), dialogText().startsWith("This site is outside the free zone"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idleFor(100);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://shop.test/", opened.getDataString());
    }

    @Test
    public void theConfigsDomainRulesAllowBlockOrAskFirst() {
        server.ccl = "{\"block\":\"No entry\",\"domains\":[[\"*.example\",\"y\",\"y\"],[\"blocked.test\",\"n\",\"n\"],[\"exit.test\",\"e\",\"y\"]]}";
        MainActivity activity = web("<webview href=\"https://web.example/page.html\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(view, "https://news.example/a.html"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://blocked.test/a.html"));
        assertEquals("No entry", dialogText());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://exit.test/a.html"));
        assertTrue(dialogText().startsWith("This site is outside the free zone"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idleFor(100);
        assertEquals("https://exit.test/a.html", shadowOf(activity).getNextStartedActivity().getDataString());

        assertNull(client.shouldInterceptRequest(view, "https://news.example/a.png"));
        assertEquals(205, client.shouldInterceptRequest(view, "https://blocked.test/a.png").getStatusCode());
    }

    @Test
    public void linksOpenTheirAppOrOutsideOrStayAndBackGoesBackInTheView() {
        MainActivity activity = web("<webview href=\"https://web.example/page.html\" extdomains=\"*.ext.example\"/>");
        BinuWebView view = activity.findViewById(R.id.webview_content);
        WebViewClient client = shadowOf(view).getWebViewClient();
        android.content.pm.PackageInfo whatsapp = new android.content.pm.PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsapp);

        assertTrue(client.shouldOverrideUrlLoading(view, "whatsapp://send?text=hi"));
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getPackage());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://shop.ext.example/"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idleFor(100);
        assertEquals("https://shop.ext.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(view, "https://news.example/a.html"));

        shadowOf(view).pushEntryToHistory("https://web.example/page.html");
        shadowOf(view).pushEntryToHistory("https://news.example/a.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, back)); // the web view has the focus on a device
        assertEquals("https://web.example/page.html", view.getOriginalUrl());
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }
}
