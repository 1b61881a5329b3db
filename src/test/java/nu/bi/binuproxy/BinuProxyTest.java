/*
 * Robolectric tests of the proxy library, built around a fixed start-up path. `start` builds a
 * plain activity and `ask` hands BinuProxy.getInstance a fixed set of settings extras; the
 * listener records each result in `init`, and the tests then check the requests the server
 * recorded. Once started, page requests, posts, puts, deletes and blocking gets travel through the
 * proxy with x-binu headers. Replies such as EPERM, EAGAIN and 407 are checked for retries, error
 * pages and failure logs. Further tests cover sharing one init between activities, usage kept
 * while offline, network and free-status callbacks, page-view tracking and image URL rewriting.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import nu.bi.AppTestBase;
import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.http.HttpBinuGet;
import nu.bi.binuproxy.http.HttpDelete;
import nu.bi.binuproxy.http.HttpGet;
import nu.bi.binuproxy.http.HttpPost;
import nu.bi.binuproxy.http.HttpPut;
import nu.bi.binuproxy.http.HttpUtil;
import nu.bi.binuproxy.session.SessionManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import retrofit2.Response;
import standin.StandInServer.Recorded;

public class BinuProxyTest extends AppTestBase {
    /**
     * Gathers the listener results: the first call sets the value and later calls append with a
     * space, so two callbacks for one init would read "success success".
     */
    public final AtomicReference<String> init = new AtomicReference<>();
    /**
     * The activity of the latest `ask`; `setConnected` and several tests take their context from
     * it.
     */
    public Activity activity;
    /**
     * The network info saved on going offline and restored by `setConnected(true)`; it is null
     * until the first disconnect.
     */
    public NetworkInfo mobile;

    /** Starts the proxy library as BinuActivity does, and waits for its answer. */
    public ProxySettings start() {
        // `setup()` takes a plain Activity through its start-up so that it can serve as the
        // library's context.
        ProxySettings settings = ask(Robolectric.buildActivity(Activity.class).setup().get());
        // Init finishes asynchronously, so waiting for the first listener call lets tests assert
        // on success or failure as soon as `start` returns.
        waitFor(() -> init.get() != null);
        return settings;
    }

    /** Asks for the proxy library from this activity as BinuActivity does; init collects the answers. */
    public ProxySettings ask(Activity from) {
        activity = from;
        HashMap<String, String> extras = new HashMap<>();
        // The config URL host and binuAppId together give the GET /config/1001 that the first test
        // awaits, and the app id reappears as appId=1001 in the x-binu header.
        extras.put("binuConfigUrl", "https://proxyconfig.example");
        extras.put("binuAppId", "1001");
        extras.put("binuToken", "YOUR_BINU_TOKEN");
        extras.put("versionTag", "1.2.11");
        extras.put("buildId", "7");
        extras.put("channel", "direct");
        extras.put("productCode", "SW");
        ProxySettings settings = new ProxySettings(Deployment.PRODUCTION, extras);
        settings.logInterval = 0;
        // Both callbacks append to `init` instead of replacing it, so a duplicate or mixed result
        // stays visible.
        BinuProxy.getInstance(activity, settings, new BinuProxy.OnInitFinishedListener() {
            @Override public void onSuccess() { init.accumulateAndGet("success", (a, b) -> a == null ? b : a + " " + b); }
            @Override public void onFailure() { init.accumulateAndGet("failure", (a, b) -> a == null ? b : a + " " + b); }
        });
        return settings;
    }

    public String get(String url) {
        AtomicReference<String> page = new AtomicReference<>();
        // Nothing else is called on this HttpBinuGet, so constructing it is what sends the
        // request; onSuccess stores the body text.
        new HttpBinuGet(url) {
            @Override
            public void onSuccess(Response<ResponseBody> response, String content) {
                page.set(content);
            }
        };
        // Waits for onSuccess; a request that fails never sets `page`.
        waitFor(() -> page.get() != null);
        return page.get();
    }

    public void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline saves the current active network so that reconnecting can put the same
        // NetworkInfo back. Calling `setConnected(true)` before any false sets the active network
        // to null, which reads as offline.
        if (!connected) {
            mobile = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(connected ? mobile : null);
        // The connectivity broadcast is sent explicitly so that the library's receiver sees the
        // changed network.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Returns only once SessionManager's session data agrees with the new state, so later
        // steps see it.
        waitFor(() -> SessionManager.sessionData.network.isConnected() == connected);
    }

    @Test
    public void startsThroughTheConfigAndTheProxyThatItNames() {
        // The config is fetched first, and the proxy it names is then reached.
        start();

        assertEquals("success", init.get());
        assertNotNull(server.await("GET", "proxyconfig.example", "/config/1001", 5000));
        // The proxy address comes from the config, which names the server's own port.
        assertEquals(server.port(), Http.getProxySocketAddress().getPort());
        // After start-up the client registers with a PUT /client to localhost, carrying x-binu
        // with appId=1001 and an x-binu-context header.
        Recorded client = server.await("PUT", "localhost", "/client", 5000);
        assertNotNull(client);
        assertTrue(client.headers.get("x-binu"), client.headers.get("x-binu").contains("appId=1001"));
        assertNotNull(client.headers.get("x-binu-context"));
    }

    @Test
    public void failsWhenTheConfigServerGivesNoConfig() {
        // The config request fails once with 503, so init must report failure and leave no
        // instance. The 500 ms wait for PUT /client is expected to end with null.
        server.failNext("proxyconfig.example", "/config/1001", 503, "Service Unavailable", null, 1);
        start();

        assertEquals("failure", init.get());
        assertNull(BinuProxy.instance);
        assertNull(server.await("PUT", "localhost", "/client", 500));
    }

    @Test
    public void sharesOneInitAndItsReceiverBetweenTheActivitiesThatAskForIt() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Both activities ask before init ends, yet `init` reads a single "success", so the second
        // ask joined the running init instead of starting another.
        ask(first.get());
        ask(second.get());
        waitFor(() -> BinuProxy.isInitialised);
        assertEquals("success", init.get());

        // Destroying the first activity keeps the instance and the network receiver. Only
        // destroying the second activity, the last one that asked, clears the instance.
        first.destroy();
        assertNotNull(BinuProxy.instance);
        assertNotNull(BinuProxy.networkReceiver);
        second.destroy();
        assertNull(BinuProxy.instance);
    }

    @Test
    public void carriesPageRequestsThroughTheProxyWithTheirErrorPages() {
        start();
        server.put("app.example", "/p.xml", "<doc title=\"P\"/>");

        // The query string reaches the origin unchanged. The GET carries x-binu starting with
        // proto=3 and a did field, and the CONNECT carries proxy-authorization.
        assertEquals("<doc title=\"P\"/>", get("https://app.example/p.xml?id=3"));
        Recorded page = server.await("GET", "app.example", "/p.xml?id=3", 100);
        assertTrue(page.headers.get("x-binu"), page.headers.get("x-binu").startsWith("proto=3, did="));
        assertTrue(server.await("CONNECT", "app.example", "", 100).headers.containsKey("proxy-authorization"));

        // A 500 with EPERM does not reach the caller as an error; `get` receives
        // Http.restrictedErrorPage with the reason formatted in.
        server.failNext("app.example", "/p.xml", 500, "EPERM", null, 1);
        assertEquals(String.format(Http.restrictedErrorPage, "EPERM"), get("https://app.example/p.xml"));

        // EAGAIN with the fresh-context flag is retried with new headers
        settle();
        // `settle` lets earlier traffic finish before the recordings are cleared, so the count
        // below sees only this request and its retry.
        server.clearRecorded();
        server.failNext("app.example", "/p.xml", 500, "EAGAIN", "flags=0x10000", 1);
        assertEquals("<doc title=\"P\"/>", get("https://app.example/p.xml"));
        // Exactly two GETs are expected: the failed one and the retry that returned the page.
        assertEquals(2, server.requests().stream().filter(r -> r.method.equals("GET")).count());
    }

    @Test
    public void carriesPostsDeletesAndBlockingGetsForOtherCallers() throws Exception {
        start();
        server.put("app.example", "/s.xml", "<doc/>");
        // The same body is passed to both the POST and the DELETE, and each must arrive at the
        // server as hello.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "hello");
        // These anonymous subclasses are empty; constructing them is what sends each request.
        new HttpPost("https://app.example/form", "text/plain", null, body) { };
        new HttpDelete("https://app.example/item/4", null, body) { };

        assertEquals("hello", server.await("POST", "app.example", "/form", 5000).body);
        assertEquals("hello", server.await("DELETE", "app.example", "/item/4", 5000).body);
        // `sGet` blocks and returns the response directly, yet it still travels through the proxy,
        // as the x-binu header on the recorded GET shows.
        Response<ResponseBody> page = HttpUtil.sGet("https://app.example/s.xml?v=1", null);
        assertEquals("<doc/>", page.body().string());
        assertTrue(server.await("GET", "app.example", "/s.xml?v=1", 100).headers.containsKey("x-binu"));
    }

    @Test
    public void reportsTheServerErrorsThatItDoesNotRetry() {
        start();
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "hello");
        // Each of the four methods meets one 500 with a different reason: EPERM, EAGAIN without
        // the fresh-context flag, ENOENT, and EAGAIN again.
        server.failNext("app.example", "/g", 500, "EPERM", null, 1);
        server.failNext("app.example", "/p", 500, "EAGAIN", null, 1);
        server.failNext("app.example", "/u", 500, "ENOENT", null, 1);
        server.failNext("app.example", "/d", 500, "EAGAIN", null, 1);
        new HttpGet("https://app.example/g", null, null) { };
        new HttpPost("https://app.example/p", null, null, body) { };
        new HttpPut("https://app.example/u", null, null, body) { };
        new HttpDelete("https://app.example/d", null, body) { };
        // `settle` lets all four requests finish before the log is read.
        settle();

        // Each request must log its own "onFailure: 500" line under the BaseRequest tag, so none
        // of these replies was retried into a success.
        assertEquals(4, ShadowLog.getLogsForTag("BaseRequest").stream().filter(l -> l.msg.startsWith("onFailure: 500")).count());
    }

    @Test
    public void keepsARequestsOwnHeadersWhenTheProxyAsksForCredentials() {
        start();
        // The first POST to /form gets a 407, which makes the client resend the request with proxy
        // credentials.
        server.failNext("app.example", "/form", 407, "Proxy Authentication Required", null, 1);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", "https://app.example/list.xml");
        new HttpPost("https://app.example/form", "text/plain", headers, RequestBody.create(MediaType.parse("text/plain"), "hi")) { };
        // Waits for both the original POST and the resent one.
        waitFor(() -> server.requests().stream().filter(r -> r.path.equals("/form")).count() == 2);

        // The resent request must add proxy-authorization while keeping the caller's Referer, and
        // its Accept header comes from the second constructor argument.
        Recorded retry = server.requests().stream().filter(r -> r.path.equals("/form")).skip(1).findFirst().get();
        assertTrue(retry.headers.containsKey("proxy-authorization"));
        assertEquals("https://app.example/list.xml", retry.headers.get("referer"));
        assertEquals("text/plain", retry.headers.get("accept"));
    }

    @Test
    public void reportsUsageAndKeepsItWhileOffline() {
        start();
        Context context = activity.getApplicationContext();
        // Start-up traffic settles first, so the await below matches only the usage report for
        // this navigation.
        settle();
        server.clearRecorded();

        // While online, a navigation is reported at once as a PUT /usage whose body holds the URL.
        SessionManager.onNavigate(context, "https://app.example/a.xml", "A");
        assertTrue(server.await("PUT", "localhost", "/usage", 5000).body.contains("https://app.example/a.xml"));

        setConnected(false);
        settle();
        server.clearRecorded();
        // While offline, the navigation is stored in the usage database instead, as exactly one
        // pending record holding b.xml.
        SessionManager.onNavigate(context, "https://app.example/b.xml", "B");
        List<String> kept = SessionManager.usageTracker.usageDb.readUsage(false);
        assertEquals(1, kept.size());
        assertTrue(kept.get(0).contains("https://app.example/b.xml"));

        // After reconnecting, the next navigation leads to two /usage PUTs, one of them carrying
        // the stored b.xml, and the database is left empty.
        setConnected(true);
        SessionManager.onNavigate(context, "https://app.example/c.xml", "C");
        waitFor(() -> server.requests().stream().filter(r -> r.path.equals("/usage")).count() == 2);
        assertTrue(server.requests().stream().anyMatch(r -> r.body.contains("b.xml")));
        assertTrue(SessionManager.usageTracker.usageDb.readUsage(false).isEmpty());
    }

    @Test
    public void tellsTheListenerOfConnectivityAndTheFreeStatusFromTheHniList() {
        // The server lists 65501 as a free network, and the telephony shadow reports it as the
        // operator before start, so init should report FREE.
        server.datafreeHni.add("65501");
        shadowOf((TelephonyManager) Robolectric.buildActivity(Activity.class).get()
                .getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("65501");
        AtomicReference<String> heard = new AtomicReference<>("");
        // The listener is set before `start` so that it hears the statuses from init; each
        // callback appends the status name and a space to `heard`.
        BinuProxy.setOnNetworkChangeListener(new BinuProxy.OnNetworkChangeListener() {
            @Override public void onFreeStatusChanged(BinuProxy.FreeStatus status) { heard.set(heard.get() + status + " "); }
            @Override public void onConnectivityChange(BinuProxy.NetStatus status) { heard.set(heard.get() + status + " "); }
        });
        start();
        waitFor(() -> heard.get().contains("FREE"));
        assertTrue(heard.get(), heard.get().contains("ONLINE"));

        // Going offline must report OFFLINE, reset FREE_STATUS to UNKNOWN and make Http report no
        // available network.
        setConnected(false);
        waitFor(() -> heard.get().contains("OFFLINE"));
        assertEquals(BinuProxy.FreeStatus.UNKNOWN, BinuProxy.FREE_STATUS);
        assertFalse(Http.isNetworkAvailable());
    }

    @Test
    public void sendsPiwikPageViewsToTheTrackerServer() {
        ProxySettings settings = start();
        // The interval is given as 30 and stored as 30000, so the setting is in seconds and the
        // tracker keeps milliseconds.
        settings.setPiwikDispatchInterval(30);
        settings.enableTracking(activity, BinuTracker.PIWIK_TRACKING, "7", true);
        assertEquals(30000, BinuTracker.piwikTracker.dispatchInterval);

        SessionManager.onNavigate(activity, "https://app.example/a.xml", "Page A");
        // The hit is a GET to stats.example whose query holds idsite and dimension2 set to 7, plus
        // the URL-encoded title and page URL (space as %20, "://" as %3A%2F%2F).
        Recorded hit = server.await("GET", "stats.example", "/", 5000);
        assertNotNull(hit);
        assertTrue(hit.path, hit.path.contains("idsite=7") && hit.path.contains("action_name=Page%20A")
                && hit.path.contains("url=https%3A%2F%2Fapp.example%2Fa.xml") && hit.path.contains("dimension2=7"));
    }

    @Test
    public void rewritesImageUrlsForTheImageServer() {
        start();
        HashMap<String, Integer> size = new HashMap<>();

        // With width 200 and no option, the source URL is prefixed with the image server's upload
        // path and w_200, and `size` records dw as 200.
        assertEquals("https://image.example/image/upload/w_200/https://app.example/a.png",
                ImageOptimizer.optimize(200, 0, "https://app.example/a.png", size));
        assertEquals(200, (int) size.get("dw"));
        // a fractional dw is a factor of the width
        assertEquals("https://image.example/image/upload/w_400/https://app.example/a.png",
                ImageOptimizer.optimize(400, 0, "https://app.example/a.png", "dw_0.5", null, size));
        // For a width of 400 with dw_0.5, the URL keeps w_400 while `size` records the derived 400
        // × 0.5 = 200.
        assertEquals(200, (int) size.get("dw"));
    }
}
