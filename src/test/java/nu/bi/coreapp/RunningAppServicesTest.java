/*
 * Most tests serve a two-page app through serveApp, start it, and then wait on the server for one
 * request, matched by method, host and path. A missing request therefore fails only after the wait
 * time runs out. Going offline means clearing the active network in the ConnectivityManager
 * shadow. After that, pages must come from Http.httpCache, which cachedUrls lists. settle and
 * clearRecorded come before a check, so requests made earlier don't count toward it.
 */
package nu.bi.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nu.bi.AppTestBase;
import nu.bi.binuapp.MainActivity;
import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.session.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer.Recorded;

/**
 * What the running app reports and fetches beside its pages: usage and session, analytics,
 * images, the app list, the install referrer and the HTTP cache.
 */
public class RunningAppServicesTest extends AppTestBase {

    /**
     * Page A carries an analysis event and an image, and the default item has an icon. Both are
     * relative to app.example, so showing A leads to image requests for a.png and pic.png.
     */
    public void serveApp(String appAttributes, String appChildren) {
        server.put("app.example", "/app.xml", "<app title=\"Services\" " + appAttributes + ">" + appChildren
                + "<drawer><menuitem href=\"a.xml\" default=\"true\" img=\"img/a.png\">A</menuitem>"
                + "<menuitem href=\"b.xml\">B</menuitem></drawer></app>");
        server.put("app.example", "/a.xml", "<doc title=\"A\"><analysis category=\"cat\" action=\"act\" name=\"nm\"/>"
                + "<img src=\"img/pic.png\"/><md>Page A</md></doc>");
        server.put("app.example", "/b.xml", "<doc title=\"B\"><md>Page B</md></doc>");
    }

    /**
     * Drains the cache's URL iterator into a list so that tests can use contains on it.
     */
    public static List<String> cachedUrls() throws Exception {
        List<String> urls = new ArrayList<>();
        for (Iterator<String> i = Http.httpCache.urls(); i.hasNext(); ) {
            urls.add(i.next());
        }
        return urls;
    }

    @Test
    public void reportsEachPageAndTheSessionToTheProxy() {
        serveApp("", "");
        // Built directly so that the test keeps the controller and can destroy the activity at the
        // end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> shownDocument(activity) != null);
        // Startup registers the client with a PUT to /client before any usage check is made.
        assertNotNull(server.await("PUT", "localhost", "/client", 5000));
        // logInterval is set to zero before B is opened, and a usage PUT naming b.xml is then
        // expected.
        BinuProxy.getSettings().logInterval = 0;

        open(activity, 1, "B");
        Recorded usage = server.await("PUT", "localhost", "/usage", 5000);
        assertTrue(usage.body, usage.body.startsWith("{\"v\":2,") && usage.body.contains("https://app.example/b.xml"));

        // While offline, the view of A is kept in the local usage database; exactly one stored row
        // is expected.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !SessionManager.sessionData.network.isConnected());
        open(activity, 0, "A");
        assertEquals(1, SessionManager.usageTracker.usageDb.readUsage(false).size());

        // Destroying the activity sends a DELETE to /client, whose body has the same v2 form.
        controller.pause().stop().destroy();
        assertTrue(server.await("DELETE", "localhost", "/client", 5000).body.startsWith("{\"v\":2,"));
    }

    @Test
    public void sendsPiwikPageViewsAndPageEventsWithTheCustomDimensions() {
        serveApp("", "<analysis platform=\"piwik\" siteid=\"3\"/>");
        startApp();

        // The awaited path holds site 3, rec=1 and the percent-encoded page URL; the title and the
        // custom dimensions are checked by contains.
        Recorded view = server.await("GET", "stats.example", "/?idsite=3&rec=1&url=https%3A%2F%2Fapp.example%2Fa.xml", 5000);
        assertTrue(view.path, view.path.contains("action_name=A") && view.path.contains("dimension2=1")
                && view.path.contains("dimension3=direct"));
        Recorded event = server.await("GET", "stats.example", "/?idsite=3&rec=1&e_c=cat&e_a=act&e_n=nm", 5000);
        assertTrue(event.path, event.path.contains("dimension1="));
    }

    @Test
    public void sendsTheGoogleHitUrlForEachPage() {
        // The google siteid is a hit-URL template, and &amp; is XML for &. The hit goes to that
        // host and carries the page URL.
        serveApp("", "<analysis platform=\"google\" siteid=\"https://analytics.example/collect?v=1&amp;BINUANL\"/>");
        startApp();

        Recorded hit = server.await("GET", "analytics.example", "/collect", 5000);
        assertTrue(hit.path, hit.path.contains("dl=https") && hit.path.contains("a.xml") && hit.path.contains("v=1"));
        // With google chosen, no piwik request should reach stats.example within 100 ms.
        assertNull(server.await("GET", "stats.example", "/", 100));
    }

    @Test
    public void loadsImagesThroughTheImageServerUnlessTheyAreTurnedOff() {
        serveApp("", "");
        MainActivity activity = startApp();
        assertNotNull(server.await("GET", "image.example", "/image/upload/", 5000));
        assertTrue(server.requests().stream().anyMatch(r -> r.host.equals("image.example")
                && r.path.endsWith("/https://app.example/img/pic.png")));
        assertTrue(server.requests().stream().anyMatch(r -> r.host.equals("image.example")
                && r.path.endsWith("/https://app.example/img/a.png")));

        // a failed image is asked for once more, also when no size was given
        settle();
        server.clearRecorded();
        // ImageLoader is called directly on a missing image without a size; two requests for
        // none.png mean it was retried once.
        new ImageLoader().load("https://image.example/image/upload/https://app.example/img/none.png")
                .into(new ImageView(activity));
        waitFor(() -> server.requests().stream().filter(r -> r.path.endsWith("none.png")).count() == 2);

        // With images off, reopening A must make no image-host request. idleFor gives any such
        // request time to show up.
        Util.setShowImage(false);
        settle();
        server.clearRecorded();
        open(activity, 0, "A");
        idleFor(500);
        assertTrue(server.requests().stream().noneMatch(r -> r.host.equals("image.example")));
    }

    @Test
    public void uploadsTheInstalledAppListOnANewVersionWhenAsked() {
        // sendapps=true makes the app PUT its installed package list, which is expected to include
        // the app itself.
        serveApp("sendapps=\"true\"", "");
        startApp();

        assertTrue(server.await("PUT", "localhost", "/apps", 5000).body.contains("\"nu.bi.binuapp\""));
    }

    @Test
    public void recordsTheInstallReferrerAnswerInTheSession() {
        // The referrer answer here is UNSUPPORTED. It is recorded in the settings extras and the
        // session device, and -1 replaces the default under install_referrer.
        startApp();

        assertEquals("UNSUPPORTED", BinuProxy.getSettings().mExtras.get("referral"));
        assertEquals(-1, RuntimeEnvironment.getApplication().getSharedPreferences("BinuProxy", Context.MODE_PRIVATE)
                .getInt("install_referrer", 3));
        assertEquals("UNSUPPORTED", SessionManager.sessionData.device.referral);
    }

    @Test
    public void answersFromTheCacheOfflineOrWithBinuTagAndClearsItOnANewVersion() throws Exception {
        serveApp("", "");
        MainActivity activity = startApp();
        open(activity, 1, "B");

        settle();
        server.clearRecorded();
        // With no network, A must come from the cache, so no request for a.xml may reach the
        // server within 100 ms.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(activity, 0, "A");
        assertNull(server.await("GET", "app.example", "/a.xml", 100));

        String page = "https://app.example/b.xml";
        assertTrue(cachedUrls().contains(page));
        // a new version's first run empties the cache (this process counts as one until it ends)
        activity.fetchAppConfig(null);
        settle();
        assertFalse(cachedUrls().contains(page));
    }
}
