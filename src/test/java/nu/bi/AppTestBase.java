package nu.bi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.BinuTracker;
import nu.bi.binuproxy.http.BinuHeaders;
import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.http.HttpUtil;
import nu.bi.binuproxy.session.SessionManager;
import nu.bi.binuapp.MainActivity;
import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.BinuWebView;
import nu.bi.coreapp.ContentFragment;
import nu.bi.coreapp.R;
import nu.bi.coreapp.Util;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;
import standin.StartApp;

/**
 * Runs each test against a fresh stand-in server (serving stubs/sample, or -Dpages, and the pages a
 * test puts),
 * with the library's static state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public StandInServer server;

    @Before
    public void startStandIn() {
        BinuProxy.instance = null;
        BinuProxy.isInitialised = false;
        BinuProxy.lifecycleWatchers = 0;
        BinuProxy.networkListener = null;
        BinuProxy.networkReceiver = null;
        BinuProxy.FREE_STATUS = BinuProxy.FreeStatus.UNKNOWN;
        BinuProxy.NET_STATUS = BinuProxy.NetStatus.UNKNOWN;
        SessionManager.sessionReady = false;
        SessionManager.appConfig = null;
        SessionManager.sessionData = null;
        SessionManager.netStatus = null;
        SessionManager.freeStatus = null;
        BinuHeaders.isFirstRequest = true;
        HttpUtil.lastContextSent = 0;
        Http.APP_NET_CHANGE_SENT = false;
        BinuTracker.instance = null;
        BinuTracker.trackingMode = 0;
        BinuTracker.piwikTracker = null;
        BinuActivity.appAttributes = null;
        BinuActivity.previousVersionCode = -1;
        Util.netStatus = BinuProxy.NetStatus.UNKNOWN;
        Util.freeStatus = BinuProxy.FreeStatus.UNKNOWN;
        Util.showImage = true;
        BinuWebView.externalMode = false;
        // a device's mobile network, named as a device names it
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        ReflectionHelpers.setField(mobile, "mSubtypeName", "LTE");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(mobile);
        server = StandInServer.start(Paths.get(System.getProperty("pages", "stubs/sample")));
        server.routeExampleHosts();
    }

    /** The device has seen the first run's welcome pages (R.string.welcomeUrl): a test of them clears this. */
    @Before
    public void welcomeSeen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putBoolean("sc_firstrun", false).commit();
    }

    @After
    public void stopStandIn() {
        settle();
        server.stop();
        // a web view in NATIVE proxy mode sets the proxy for the whole JVM
        BinuWebView.resetProxy();
    }

    /** Starts the app as the launcher does. */
    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Starts the app and waits for its first content (or its end). */
    public static MainActivity startApp() {
        MainActivity activity = launch();
        waitFor(() -> activity.isFinishing() || shownDocument(activity) != null);
        return activity;
    }

    /** Opens the drawer's action-less item at this position; see page. */
    public static View open(MainActivity activity, int position, String title) {
        activity.navigationView.getMenu().performIdentifierAction(33 + position, 0);
        return page(activity, title);
    }

    /** Waits until the page with this title is shown, and returns its content view. */
    public static View page(MainActivity activity, String title) {
        waitFor(() -> shownDocument(activity) != null && title.equals(shownDocument(activity).title));
        idleFor(100);
        return shownDocument(activity).getView();
    }

    /** The text that the content shows. */
    public static String page(MainActivity activity) {
        return shown(activity.findViewById(R.id.main_content));
    }

    /** The text that a view shows. */
    public static String shown(View view) {
        StringBuilder text = new StringBuilder();
        StartApp.collectText(view, text);
        return text.toString().trim();
    }

    /** The text of a view in the latest dialog. */
    public static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The titles of a menu's visible items, comma separated. */
    public static String titles(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.append(titles.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
            }
        }
        return titles.toString();
    }

    /** The content page that main_content shows, once its document has been built into views. */
    public static ContentFragment shownDocument(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        return fragment instanceof ContentFragment && ((ContentFragment) fragment).doc != null
                && fragment.getView() != null ? (ContentFragment) fragment : null;
    }

    /** Runs the main looper, and its clock, for this long. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits until the app's requests have ended (the proxy's and the session's clients, Picasso's
     * image loads) and their callbacks, and the requests these start, have run on the main looper.
     */
    public static void settle() {
        do {
            waitFor(AppTestBase::requestsEnded);
        } while (!requestsEnded() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** No request of the app runs or waits; see settle. */
    public static boolean requestsEnded() {
        for (OkHttpClient client : new OkHttpClient[] {Http.client, SessionManager.httpClient}) {
            if (client != null && client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() > 0) {
                return false;
            }
        }
        if (Http.mPicasso == null) {
            return true;
        }
        // Picasso's dispatcher: a load to submit (REQUEST_SUBMIT), loads running, results before their batch
        Object dispatcher = ReflectionHelpers.getField(Http.mPicasso, "dispatcher");
        return !((Handler) ReflectionHelpers.getField(dispatcher, "handler")).hasMessages(1)
                && ((Map<?, ?>) ReflectionHelpers.getField(dispatcher, "hunterMap")).isEmpty()
                && ((List<?>) ReflectionHelpers.getField(dispatcher, "batch")).isEmpty();
    }

    /** Runs the main looper (and its clock) until done, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
