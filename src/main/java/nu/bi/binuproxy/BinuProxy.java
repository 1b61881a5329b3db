package nu.bi.binuproxy;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import app.referrer.ReferrerListener;

import com.android.installreferrer.api.InstallReferrerClient;

import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.http.HttpUtil;
import nu.bi.binuproxy.session.NetworkChangeReceiver;
import nu.bi.binuproxy.session.SessionManager;

import org.conscrypt.Conscrypt;

/**
 * Main API Integration Class, which provides initialisation methods to get started
 * <p>
 * It uses the singleton pattern and provides static accessor methods
 * as a means to get the "instance".
 * A LifeCycle Watcher is also created here to intercept some of the lifecycle
 * events and forward to the SessionManager.
 */

public class BinuProxy {

    /**
     * Event codes for onNetworkChange. Code 1 expects a NetStatus value and code 2 expects a
     * FreeStatus value.
     */
    public static final int NETWORK_CONNECTIVITY_CHANGE = 1;
    public static final int NETWORK_STATUS_CHANGE = 2;

    public enum FreeStatus {FREE, PAID, WIFI, UNKNOWN}

    /**
     * The current datafree status of the ISP.
     * This is only relevant for online connections
     */
    public static FreeStatus FREE_STATUS = FreeStatus.UNKNOWN;

    public enum NetStatus {OFFLINE, ONLINE, WIFI, UNKNOWN}

    /**
     * The current internet connection status
     */
    public static NetStatus NET_STATUS = NetStatus.UNKNOWN;

    /** Lifecycle events forwarded to the SessionManager */
    public enum Event {ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY}

    /**
     * All state is static and shared by every instance. Each constructor call overwrites
     * binuAppId, settings and initListener.
     */
    public static BinuProxy instance;
    public static boolean isInitialised = false;
    public static int binuAppId = -1;
    public static ProxySettings settings;
    public static BroadcastReceiver networkReceiver;
    public static OnNetworkChangeListener networkListener;
    public static OnInitFinishedListener initListener;
    /** The LifecycleWatchers registered and not yet destroyed, one per getInstance call */
    public static int lifecycleWatchers = 0;

    /** Cached regex patterns to match Hostnames/Domains against */
    public static ArrayList<Pattern> domainPatterns;
    
    /**
     * The identifier for the preference files
     */
    public static final String BINU_PREF_NAME = "BinuProxy";

    /**
     * Leaves all static state untouched.
     */
    public BinuProxy() {
    }

    /**
     * Invoked by <code>getInstance</code> methods
     * After synchronously initialising some member fields,
     * a background task is started to init the Network module
     *
     * @param context     The Activity Context
     * @param binuAppId   The unique Node Id obtained after successful registration
     * @param settings    The application settings in the form of <code>ProxySettings</code>
     * @param initHandler Callback to perform any follow-up tasks on exit events
     * @throws IllegalArgumentException if the arguments are not correct or missing
     */
    public BinuProxy(Context context, int binuAppId, ProxySettings settings, OnInitFinishedListener initHandler)
            throws IllegalArgumentException {
        // Since we use a single instance, we can persist these
        BinuProxy.binuAppId = binuAppId;
        BinuProxy.settings = settings;
        initListener = initHandler;
        // The init task below has not ended yet
        isInitialised = false;

        System.out.printf("BinuProxy: version=%s %d\n", BuildConfig.VERSION_NAME, binuAppId);

        // Position 1 is the highest priority, so JCA lookups prefer Conscrypt over platform
        // providers. If a provider with the same name is already installed, the call returns -1
        // and changes nothing, so repeated construction does not stack providers.
        Security.insertProviderAt(Conscrypt.newProvider(), 1);

        // Setup a listener to detect events specified
        Activity app = (Activity) context;
        // The context must be an Activity, otherwise the cast throws ClassCastException. Each
        // construction registers another watcher, and a watcher removes itself only when its own
        // activity is destroyed.
        app.getApplication().registerActivityLifecycleCallbacks(new LifecycleWatcher(context));

        // Remove any prior instance
        Context appContext = context.getApplicationContext();
        if (networkReceiver != null) {
            // The receiver is static, so the one left by an earlier construction is unregistered
            // before a new one is registered on the same application context.
            appContext.unregisterReceiver(networkReceiver);
        }
        // Now create a receiver to detect events specified
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkReceiver = NetworkChangeReceiver.getInstance();
        appContext.registerReceiver(networkReceiver, filter);

        SharedPreferences prefs = context.getSharedPreferences(BinuProxy.BINU_PREF_NAME, Context.MODE_PRIVATE);
        // The "install_referrer" preference holds the remaining attempts and defaults to 3 on
        // first run. At 0 or below, the referrer client is not started at all.
        int retries = prefs.getInt("install_referrer", 3);
        // Only reconnect/retry if required
        if (retries > 0) {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new ReferrerListener(referrerClient, prefs, retries));
        }

        ImageOptimizer.initFromContext(context);

        String[] domains = context.getResources().getStringArray(R.array.datafree_domain);
        // If no domains configured, set an empty list, so follow-up calls don't
        // have to use "null" checks
        ArrayList<Pattern> pl = new ArrayList<>();
        if (domains.length > 0) {
            // Do a pattern escape to unstick matching for dot & asterisk chars
            for (String d : domains) {
                try {
                    Pattern p = Pattern.compile(d.replace(".", "\\.").replace("*", ".*"),
                                                Pattern.CASE_INSENSITIVE);
                    pl.add(p);
                } catch (PatternSyntaxException e) {
                    String msg = String.format("loadDatafreeDomains: Invalid regex [%s]", d);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
        // The list is published only once fully built, and it replaces any list from an earlier
        // construction.
        domainPatterns = pl;
        // Now perform any initialisation that may be time-consuming, async
        new InitTask().execute(context);
    }

    public static OnInitFinishedListener getInitListener() {
        return initListener;
    }

    /**
     * Returns the value just stored, so callers can chain the call.
     */
    public static BinuProxy setInstance(BinuProxy i) {
        return (instance = i);
    }

    public static int getBinuAppId() {
        return binuAppId;
    }

    /**
     * Get the singleton instance of BinuProxy
     *
     * After synchronously initialising some member fields,
     * a background task is started to init the Network module
     * @param context     The Activity Context
     * @param binuAppId   The unique Node Id obtained after successful registration
     * @param binuToken   The secret Signing Key used during the Registration request
     * @param settings    The application settings in the form of <code>ProxySettings</code>
     * @param initHandler Callback to perform any follow-up tasks on exit events
     */
    @Deprecated
    public synchronized static BinuProxy getInstance(@NonNull Context context, int binuAppId, @NonNull String binuToken,
                                                     @NonNull ProxySettings settings,
                                                     @NonNull OnInitFinishedListener initHandler) {

        // Add the properties to the bundle
        settings.mExtras.put("binuAppId", Integer.toString(binuAppId));
        settings.mExtras.put("binuToken", binuToken);
        // The extras are updated before the check, so the new token is kept even when the existing
        // instance is reused.
        if (instance == null || BinuProxy.binuAppId != binuAppId) {
            instance = new BinuProxy(context, binuAppId, settings, initHandler);
        } else {
            // Reflect the latest changes in the instance
            initListener = initHandler;
            // Also reset the listener
            Activity app = (Activity) context;
            app.getApplication().registerActivityLifecycleCallbacks(new LifecycleWatcher(context));
            // On reuse after the init has ended, onSuccess is called synchronously before
            // getInstance returns; while the init still runs, onPostExecute tells this listener.
            if (isInitialised) {
                initListener.onSuccess();
            }
            // Latest configs may have changed
            BinuProxy.binuAppId = binuAppId;
            BinuProxy.settings = settings;
        }
        return instance;
    }

    public synchronized static BinuProxy getInstance(@NonNull Context context, @NonNull ProxySettings settings,
            @NonNull OnInitFinishedListener initHandler) {
        // Falls back to -1 when the extras give no usable id. A -1 id differs from any real id and
        // forces a new instance.
        int appId = Util.getIntValue(settings.mExtras.get("binuAppId"), -1);
        String binuToken = Util.getOrDefault(settings.mExtras, "binuToken", "X");
        // Short-circuiting matters here. When instance is null on the first call,
        // BinuProxy.settings is never dereferenced. Deployments are compared by reference, not by
        // equals.
        if (instance == null || BinuProxy.binuAppId != appId || settings.mDeployment != BinuProxy.settings
                .mDeployment) {
            instance = new BinuProxy(context, appId, settings, initHandler);
        } else {
            // Reflect the latest changes in the instance
            initListener = initHandler;
            // Also reset the listener
            Activity app = (Activity) context;
            app.getApplication().registerActivityLifecycleCallbacks(new LifecycleWatcher(context));
            // While the init still runs, onPostExecute tells this listener
            if (isInitialised) {
                initListener.onSuccess();
            }
            // Latest configs may have changed
            BinuProxy.binuAppId = appId;
            BinuProxy.settings = settings;
        }
        return instance;
    }

    public static ProxySettings getSettings() {
        return settings;
    }

    /**
     * Return the Binuproxy API version
     *
     * @return the version name
     */
    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Check if the URL matches a Datafree server domain configured for this app
     * The domains that require <b>Directional Tunnelling</b> should be listed in the
     * @link R.array.datafree_domain. <br/>
     *
     * @param url The URL to check
     * @return <b>true</b> if the domain matches the configuration,
     *                <br/><b>false</b> otherwise
     */
    public static boolean isDatafreeSite(@NonNull String url) {
        // matches() must cover the whole host, not just part of it. domainPatterns is filled by
        // the constructor.
        String host = Util.getDomain(url);
        boolean r = false;
        // Run through the patterns
        for (Pattern p : domainPatterns) {
            if (p.matcher(host).matches()) {
                r = true;
                break;
            }
        }
        System.out.printf("isDatafreeSite: %s (%s)\n", r, host);
        return r;
    }

    /**
     * After a connectivity check, the app needs to publish events indicating the current
     * datafree status of the ISP
     * <br/><b>"FREE"</b> - Datafree connection is available
     * <br/><b>"PAID"</b> - The user will incur costs if they remain connected
     *
     * @param event The network event type.
     * @param value The new {@link NetStatus} or {@link FreeStatus}, depending on the event type
     */
    public static void onNetworkChange(int event, Object value) {
        // Call the registered listener
        switch (event) {
            case NETWORK_CONNECTIVITY_CHANGE:
                System.out.printf("net status change %s->%s\n", NET_STATUS, value);
                // Any value other than a NetStatus throws ClassCastException here.
                NET_STATUS = (NetStatus) value;
                final NetStatus netStatus = NET_STATUS;
                // Listeners touch views, so they hear of changes on the main looper
                onMainLooper(l -> l.onConnectivityChange(netStatus));
                break;

            case NETWORK_STATUS_CHANGE:
                // A null value re-publishes the current FREE_STATUS to the listener without
                // changing it. Event codes other than 1 and 2 are ignored.
                if (value != null) {
                    // Change status to reflect the value given
                    System.out.printf("datafree status change %s->%s\n", FREE_STATUS, value);
                    FREE_STATUS = (FreeStatus) value;
                }
                final FreeStatus freeStatus = FREE_STATUS;
                onMainLooper(l -> l.onFreeStatusChanged(freeStatus));
                break;
        }
    }

    public static void onMainLooper(final Consumer<OnNetworkChangeListener> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (networkListener != null) {
                call.accept(networkListener);
            }
        });
    }

    /**
     * Sets a callback that implements the two status events {@code onConnectivityChange} and {@code
     * onFreeStatusChanged} to receive callbacks when any connectivity changes occur.
     *
     * @param l The listener of network events.
     */
    public static void setOnNetworkChangeListener(OnNetworkChangeListener l) {
        networkListener = l;
    }

    /** Async initialisation of Network module */
    public static class InitTask extends AsyncTask {

        @Override
        public Object doInBackground(Object... obj) {
            // The first execute argument must be the Context.
            Context c = (Context) obj[0];
            try {
                // Initialise Network module
                SessionManager.init(c);
                // Initialise HTTP transport
                Http.init(c);

                // Send the context to the server to get connected & verified
                HttpUtil.sendBinuContext(true);
            } catch (Exception e) {
                Log.e(BinuProxy.BINU_PREF_NAME, "Initialisation failed", e);

                // Reset the instance, so the init can be retried
                BinuProxy.setInstance(null);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @Override
        public void onPostExecute(Object result) {
            // doInBackground always returns a Boolean. This method runs on the main thread, and it
            // notifies whichever listener is current by then, which may be one set by a later
            // getInstance call.
            isInitialised = (Boolean) result;
            // Notify the caller of the final result
            if (isInitialised) {
                BinuProxy.getInitListener().onSuccess();
            } else {
                BinuProxy.getInitListener().onFailure();
            }
        }
    }

    /**
     * Captures and reacts to key Activity life cycle events.
     * These events are generated by the standard <b>Activity</b> class,
     * and are consumed by <code>SessionManager</code> in its state transitions.
     * <p>
     * As <code>BinuProxy</code> is the initialisation class for this framework,
     * this is where the <code>SessionManager.onLifecycleEvent</code> is called
     * </p>
     */
    public static class LifecycleWatcher implements Application.ActivityLifecycleCallbacks {

        /**
         * Application callbacks fire for every activity. Start, stop and destroy are filtered to
         * this activity by identity, but resume is forwarded for any activity.
         */
        public Activity activity;

        public LifecycleWatcher(Context context) {
            this.activity = (Activity) context;
            lifecycleWatchers++;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity == this.activity) {
                SessionManager.onLifecycleEvent(activity, Event.ON_START);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            SessionManager.onLifecycleEvent(activity, Event.ON_RESUME);
        }

        @Override
        public void onActivityPaused(Activity activity) { }
        
        @Override
        public void onActivityStopped(Activity activity) {
            if (activity == this.activity) {
                SessionManager.onLifecycleEvent(activity, Event.ON_STOP);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == this.activity && --lifecycleWatchers > 0) {
                // Another activity still uses the instance, its receiver and its session
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            } else if (activity == this.activity) {
                SessionManager.onLifecycleEvent(activity, Event.ON_DESTROY);
                // Unregister the receiver
                if (networkReceiver != null) {
                    // Unregisters through the application context, the same context the receiver
                    // was registered on. The field is then nulled so the constructor does not
                    // unregister it twice.
                    activity.getApplicationContext().unregisterReceiver(networkReceiver);
                    networkReceiver = null;
                }
                // Unregister this listener
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                // Detach this instance from the singleton, so it can be re-created when necessary
                instance = null;
            }
        }
    }

    /** A single listener that is called on specific DataFree events */
    public interface OnNetworkChangeListener {
    
        /**
         * Called when the Datafree status of the ISP changes.
         * If the status is change to <b>"PAID"</b>, then the user could be warned.
         *
         * @param status The ISP's "paid" or "free" status.
         */
        void onFreeStatusChanged(FreeStatus status);
    
        /**
         * Called when the Internet connection changes.
         * If the connection status changes to <b>OFFLINE</b>, then the caller may wish to inform
         * the user they are not connected to the Internet.
         *
         * @param status The new connection status.
         */
        void onConnectivityChange(NetStatus status);
    }

    /**
     * A single listener that is called when {@link BinuProxy} is completed.
     */
    public interface OnInitFinishedListener {
        /** Called when the initialisation completes successfully. */
        void onSuccess();

        /** Called when the initialisation fails. */
        void onFailure();
    }
}
