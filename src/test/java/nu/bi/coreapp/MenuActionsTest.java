/*
 * Drives the toolbar menu, the drawer and the Developer Menu of a started MainActivity, and checks
 * the intent, dialog or toast that each menu action gives. Each test first puts the app and page
 * XML on the server, because startApp reads that configuration. Actions are then fired by their
 * MenuAction id through performIdentifierAction. Results are read back from Robolectric shadows:
 * the next started intent, the latest dialog or the latest toast. The two helpers are public and
 * static, so other test classes reuse them to read dialog text.
 */
package nu.bi.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import nu.bi.AppTestBase;
import nu.bi.binuapp.MainActivity;
import nu.bi.binuproxy.http.Http;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MenuActionsTest extends AppTestBase {

    /**
     * Takes the next intent from the shadow's queue of started activities and returns null once it
     * is empty, so each call consumes one intent and two calls after one action read different
     * intents.
     */
    public static Intent started(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Trims leading and trailing whitespace so that the assertions compare only the visible text.
     */
    public static String shownIn(android.app.Dialog dialog, int id) {
        return shown(dialog.findViewById(id)).trim();
    }

    @Test
    public void theShareActionsOpenTheAppsAndThePagesShareIntentAndAShareLinkIsRewrittenForItsApp() {
        // The app-level share tag holds the subject and text for sharing the app itself, while
        // web.xml has its own share tag with text only; both the drawer and the toolbar list the
        // share action.
        server.put("app.example", "/app.xml", "<app title=\"Share\"><share action=\"send\" subject=\"Try it\" text=\"Get the app\">Share the app</share>"
                + "<drawer><menuitem href=\"web.xml\" default=\"true\">Web</menuitem><menuitem action=\"share\">Share</menuitem></drawer>"
                + "<menu><menuitem action=\"share\">Share</menuitem></menu></app>");
        server.put("app.example", "/web.xml", "<doc title=\"Web\"><share action=\"send\" text=\"Read this page\">Share page</share>"
                + "<webview href=\"https://app.example/page.html\"/></doc>");
        server.put("app.example", "/page.html", "<html><body>A web page</body></html>");
        MainActivity activity = startApp();

        // SHARE takes its subject and text from app.xml's share tag, not from the page shown at
        // the time.
        activity.toolbar.getMenu().performIdentifierAction(MenuAction.SHARE.getId(), 0);
        Intent app = started(activity);
        assertEquals(Intent.ACTION_SEND, app.getAction());
        assertEquals("Get the app", app.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Try it", app.getStringExtra(Intent.EXTRA_SUBJECT));
        // The drawer's share item is expected to give the same text as the toolbar's.
        activity.navigationView.getMenu().performIdentifierAction(MenuAction.SHARE.getId(), 0);
        assertEquals("Get the app", started(activity).getStringExtra(Intent.EXTRA_TEXT));
        // SHARE_D shares the current page, so its text comes from web.xml's share tag.
        activity.toolbar.getMenu().performIdentifierAction(MenuAction.SHARE_D.getId(), 0);
        assertEquals("Read this page", started(activity).getStringExtra(Intent.EXTRA_TEXT));

        // The package is installed before the link is followed. The app-scheme link is then
        // expected to open as an https address with the same query, its percent-encoding left
        // untouched.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsapp);
        BinuWebView web = activity.findViewById(R.id.webview_content);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "whatsapp://send?phone=123&text=Hello%20there%3F");
        assertEquals(Uri.parse("https://api.whatsapp.com/send?phone=123&text=Hello%20there%3F"), started(activity).getData());
    }

    @Test
    public void theOptionsMenuShowsAboutWithItsMessageTheDataUsageAndRatesTheApp() {
        // News is an href item and is not expected in the toolbar titles, while Developer Menu is
        // expected after the three declared actions; About carries its text in msg.
        server.put("app.example", "/app.xml", "<app title=\"Menu\"><drawer><menuitem href=\"home.xml\" default=\"true\">Home</menuitem></drawer>"
                + "<menu><menuitem href=\"news.xml\">News</menuitem><menuitem action=\"about\" msg=\"Made with care\">About us</menuitem>"
                + "<menuitem action=\"usage\">Data usage</menuitem><menuitem action=\"rate\">Rate us</menuitem></menu></app>");
        MainActivity activity = startApp();
        Menu menu = activity.toolbar.getMenu();
        assertEquals("About us, Data usage, Rate us, Developer Menu", titles(menu));

        menu.performIdentifierAction(MenuAction.ABOUT.getId(), 0);
        assertEquals("About us", shownIn(ShadowDialog.getLatestDialog(), R.id.mi_title));
        assertEquals("Made with care", shownIn(ShadowDialog.getLatestDialog(), R.id.mi_text));
        menu.performIdentifierAction(MenuAction.USAGE.getId(), 0);
        assertEquals("Data usage", shownIn(ShadowDialog.getLatestDialog(), R.id.mi_title));
        ListView usage = ShadowDialog.getLatestDialog().findViewById(R.id.ts_list);
        // Nothing has been counted yet, so the first usage row is expected to start at zero
        // megabytes to two decimals.
        assertTrue(usage.getAdapter().getItem(0).toString().startsWith("Data Usage: 0.00 MBytes"));

        menu.performIdentifierAction(MenuAction.RATE.getId(), 0);
        // Rate opens the store details page for the app's own package id.
        assertEquals(Uri.parse("market://details?id=nu.bi.binuapp"), started(activity).getData());
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, so
        // the second rate attempt fails and is expected to show err_rateApp as a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu.performIdentifierAction(MenuAction.RATE.getId(), 0);
        assertEquals(activity.getString(R.string.err_rateApp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDeveloperMenuKeepsItsSettingsClearsTheCacheSendsTheLogAndShowsTheBuild() throws Exception {
        MainActivity activity = startApp();
        activity.toolbar.getMenu().performIdentifierAction(MenuAction.CONFIG.getId(), 0);
        // The start URL and both image switches are changed, then saved with the positive button.
        AlertDialog config = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) config.findViewById(R.id.sc_starturl)).setText("https://app.example/other.xml");
        ((Switch) config.findViewById(R.id.sc_showImageState)).setChecked(false);
        ((Switch) config.findViewById(R.id.sc_imageCacheIndicator)).setChecked(true);
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the save run before the static Util.showImage flag is
        // read.
        idleFor(100);
        assertFalse(Util.showImage);

        // A fresh dialog shows the saved values, which proves they were stored and not only held
        // by the first dialog's views.
        activity.toolbar.getMenu().performIdentifierAction(MenuAction.CONFIG.getId(), 0);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("https://app.example/other.xml", ((EditText) again.findViewById(R.id.sc_starturl)).getText().toString());
        assertFalse(((Switch) again.findViewById(R.id.sc_showImageState)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.sc_imageCacheIndicator)).isChecked());

        // Startup has already fetched pages into Http.httpCache, so the cache is non-empty before
        // Clear Cache is pressed and the change can be seen.
        assertTrue(Http.httpCache.urls().hasNext());
        again.findViewById(R.id.sc_clearCache).performClick();
        assertFalse(Http.httpCache.urls().hasNext());

        // Sending the log needs both storage permissions and an external storage directory to
        // write the log file into.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // a device's public folders lie in its external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        again.findViewById(R.id.sc_sendLog).performClick();
        // The chooser wraps the real send intent in EXTRA_INTENT. That intent carries the log
        // file's content URI, under the provider's downloads path, as EXTRA_STREAM.
        Intent chooser = started(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent log = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://nu.bi.binuapp.nu.bi.provider/downloads/nu.bi.binuapp.txt"),
                log.getParcelableExtra(Intent.EXTRA_STREAM));

        // Build shows the build info as pretty-printed JSON, which is why the check expects an
        // opening brace, a newline and two-space indented keys.
        again.findViewById(R.id.sc_build).performClick();
        String build = shownIn(ShadowDialog.getLatestDialog(), android.R.id.message);
        assertTrue(build, build.startsWith("{\n") && build.contains("  \"applicationId\": \"nu.bi.binuapp\""));
    }
}
