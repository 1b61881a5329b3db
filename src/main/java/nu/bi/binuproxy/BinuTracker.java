/*
 * Keeps all tracking state in static fields shared by every instance. enable switches on Google
 * and Piwik tracking as bit flags in trackingMode, and track then sends view and event hits
 * through the enabled paths. getInstance must run before Piwik is enabled, because the Piwik
 * tracker is built from the appContext the constructor stores. Until enable sets a flag, track
 * does nothing.
 */
package nu.bi.binuproxy;

import app.referrer.support.AnalyticsRequest;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.session.SessionManager;

import org.piwik.sdk.TrackMe;

import timber.log.Timber;

/**
 *  A singleton class for tracking using the Piwik library and Google Analytics.
 */

public class BinuTracker {
    
    public static BinuTracker instance;

    public static boolean analyticsEnabled;
    /**
     * Holds a bit set of PIWIK_TRACKING and GOOGLE_TRACKING. Bits are only ever added, so enabling
     * both gives 0x03.
     */
    public static int trackingMode;
    public static final int PIWIK_TRACKING = 0x01;
    public static final int GOOGLE_TRACKING = 0x02;
    public static org.piwik.sdk.Tracker piwikTracker;
    public static Uri googleUrl;
    public static Context appContext;

    public BinuTracker(Context context) {
        // appContext is static, so each new instance overwrites the context used by later enable
        // calls.
        appContext = ( context instanceof Application)
                    ? context
                    : context.getApplicationContext();
    }

    public static enum TrackType {VIEW, EVENT, AB_TESTING, UNKNOWN};

    /**
     * After the first call, the existing instance is returned and the context argument is ignored.
     */
    public synchronized static BinuTracker getInstance(Context context, ProxySettings settings) {
        if (instance != null) {
            return instance;
        }
        instance = new BinuTracker(context);
        return instance;
    }

    /**
     * VIEW hits can go to both Google and Piwik, while EVENT hits go only to Piwik. Any other type
     * leaves track null, so nothing is sent.
     */
    public static void track(TrackType type, TrackAttributes args) {
        if (trackingMode == 0) return;
        TrackMe track = null;

        switch (type) {
            case VIEW:
                // The analyticsEnabled flag only gates views. Events are still sent whenever any
                // mode bit is set.
                if (! analyticsEnabled) return;
                if (args.url == null || args.url.isEmpty()) return;
                // Google Analytics tracking is done with a basic request to the configured URL
                if ((trackingMode & GOOGLE_TRACKING) == GOOGLE_TRACKING) {
                    String q_uip = "uip";
                    String q_cind = "BINUANL";
                            
                    String url = args.url;
                    // Substitute the URI token with real query parameters
                    String newUrl  = null;
                    // googleUrl is non-null here because the GOOGLE_TRACKING bit is set only after
                    // a successful parse in enable.
                    String uriStr = googleUrl.toString();
                    // Only substitute if static string is present
                    if (googleUrl.getQueryParameterNames().contains(q_cind)) {
                        // We have the device&client id to forward as well
                        String gaArgs = String.format("cid=%s&%s=%s&dl=%s", 
                                                      SessionManager.getDeviceId(),
                                                      q_uip, Http.getClientIpAddr(),
                                                      Uri.encode(url));
                        // Every literal occurrence of the token is replaced. For example,
                        // "?v=1&BINUANL" becomes "?v=1&cid=<device>&uip=<ip>&dl=<url>". The page
                        // url is inserted encoded, so its own query stays in dl.
                        newUrl = uriStr.replace(q_cind, gaArgs);
                    } else {
                        // Without the token, the configured URL is requested unchanged and carries
                        // no device, IP or page values.
                        newUrl = uriStr;
                    }
                    new AnalyticsRequest(newUrl, null, null);
                }

                // Piwik tracking
                track = org.piwik.sdk.extra.TrackHelper.track().screen(args.url).title(args.title)
                                                               .build();
                break;

            case EVENT:
                track = org.piwik.sdk.extra.TrackHelper.track()
                                                       .event(args.category, args.action)
                                                       .name(args.name)
                                                       .build();
                break;
        }

        // A view with only Google enabled still builds a TrackMe, but it is dropped here because
        // piwikTracker is null.
        if (track != null && piwikTracker != null) {
            String msg = String.format("track: PIWIK type=%s %s", type.toString(), args.toString());
            // For example, two dimension values are set as custom dimensions 1 and 2.
            for (int i=0; i < args.dimensions.size(); i++) {
                // Custom dimensions use indexing starting from 1
                org.piwik.sdk.extra.CustomDimension.setDimension(track, i + 1, args.dimensions.get(i));
            }
            piwikTracker.track(track);
        }
    }

    /**
     * The mode must be a single flag. Passing 0x03 matches neither case and only updates
     * analyticsEnabled.
     */
    public void enable(ProxySettings settings, int mode, String trackerUrl, boolean enabled) {
        analyticsEnabled = enabled;
        switch (mode) {
            case GOOGLE_TRACKING:
                try {
                    // An invalid URL is logged and leaves the Google bit unset, so track skips the
                    // Google branch.
                    URI googleTrackingURI = new URI(trackerUrl);
                    googleUrl = Uri.parse(googleTrackingURI.toString()).normalizeScheme();
                    trackingMode |= GOOGLE_TRACKING;
                } catch (URISyntaxException e) {
                    Log.e("BinuTracker", "enable: Invalid Google Analytics URL - " + trackerUrl, e);
                }
                break;

            case PIWIK_TRACKING:
                trackingMode |= PIWIK_TRACKING;
                // The tracker is built only once. Later calls with a different site id keep the
                // first tracker, but they still set the bit.
                if (piwikTracker == null) {
                    // For Piwik, the tracker argument holds the site id
                    int siteId = Util.getIntValue(trackerUrl, -1);
                    Timber.plant(new Timber.DebugTree());
                    // The dispatch interval and server both come from the settings passed on the
                    // first Piwik call.
                    piwikTracker = org.piwik.sdk.Piwik.getInstance(appContext).newTracker(
                            org.piwik.sdk.TrackerConfig.createDefault(
                                    settings.mDeployment.mPiwikServer, siteId
                            )
                    ).setDispatchInterval(settings.getPiwikDispatchInterval());
                }
                break;
        }

    }
}
