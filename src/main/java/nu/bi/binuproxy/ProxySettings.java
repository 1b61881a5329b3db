/*
 * Holds the proxy library's configuration: the chosen Deployment, a map of identifier extras, and
 * mutable network, cache, logging and tracking values with defaults. Callers construct it, which
 * checks for the required extras, then adjust values through setters; the cache setters raise
 * values below the *_MIN floors up to those floors. Other classes read it through
 * BinuProxy.getSettings(): ImageOptimizer checks isEnabled, and TrackAttributes reads the
 * referral, buildId and channel extras.
 */
package nu.bi.binuproxy;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class ProxySettings {

    /** Creates settings for a deployment configured with extra values.
     * Requires that mandatory extra fields (BINU_KEY_APP_ID, BINU_KEY_TOKEN and BINU_KEY_CONFIG_URL) are present.
     */
    public ProxySettings(@NonNull Deployment depl, @NonNull Map<String, String> extras)
    throws IllegalArgumentException {
        // Only the presence of the keys is checked, so a key mapped to null or "" passes. If any
        // one key is missing, the exception message includes the whole map.
        if (!(extras.containsKey(BINU_KEY_APP_ID) && extras.containsKey(BINU_KEY_TOKEN) && extras.containsKey(BINU_KEY_CONFIG_URL))) {
            throw new IllegalArgumentException("BINU_APP_ID, BINU_TOKEN and BINU_CONFIG_URL must be specified in" +
                    " extras.\nExtras=" + extras);
        }
        this.mDeployment = depl;
        // The map is kept as the same reference, not copied, so later changes the caller makes to
        // it show here.
        this.mExtras = extras;
    }

    public static final String BINU_KEY_APP_ID = "binuAppId";
    public static final String BINU_KEY_TOKEN  = "binuToken";
    public static final String BINU_KEY_CONFIG_URL = "binuConfigUrl";
    /**
     * The remaining keys are optional; TrackAttributes looks up "referral", "buildId" and
     * "channel" by literal strings that match these values.
     */
    public static final String BINU_KEY_BUILD_ID = "buildId";
    public static final String BINU_KEY_CHANNEL  = "channel";
    public static final String BINU_KEY_VERSION_TAG  = "versionTag";
    public static final String BINU_KEY_REFERRAL = "referral";
    public static final String BINU_KEY_PRODUCT_CODE = "productCode";

    /**
     * 10485760 = 10 * 1024 * 1024 bytes.
     */
    public long cacheSize = 10485760L;
    public final Deployment mDeployment;
    public final Map<String, String> mExtras;
    /**
     * One minute in milliseconds (60000); logInterval uses it as a unit, so its default is 120000
     * ms.
     */
    public static final int LOG_PERIOD_MIN = 1 * 60 * 1000;
    public static final int CONNECT_TIMEOUT_SECS_MIN = 3;
    public static final int READ_TIMEOUT_SECS_MIN = 3;
    /**
     * These three floors are applied by the matching cache setters below.
     */
    public static final int CACHE_MAX_STALE_HOURS_MIN = 2;
    public static final int CACHE_MAX_AGE_SECONDS_MIN = 10;
    public static final int CACHE_SIZE_BYTE_MIN = 1024;

    public int connectTimeout = 10; // In seconds
    public int readTimeout    = 10; // In seconds
    public boolean useHttpInterceptor = false;
    /**
     * 120 seconds.
     */
    public int cacheMaxAgeSeconds = 2 * 60;
    public int cacheMaxStaleHours = 48;
    public BinuTracker tracker;
    public long logInterval = 2 * LOG_PERIOD_MIN;
    public long piwikDispatchInterval = 10 * 1000; // default 10 seconds
    public boolean showImageCacheIndicator = false;
    public boolean useOptTrace = false;
    /**
     * When false, ImageOptimizer.optimize returns null instead of a URL.
     */
    public boolean enabled = true;
    public boolean alwaysFree = false;
    public boolean retryOnConnectionFailure = true;

    @Deprecated
    public static ProxySettings getInstance(Deployment depl) {
        return null;
    }

    /**
     * @deprecated
     * Does nothing, returns null.
     */
    @Deprecated
    public static ProxySettings getInstance(@NonNull Deployment depl, @NonNull Map<String, String> extras)
    throws IllegalArgumentException {
        return null;
    }

    /**
     * @deprecated
     * Does nothing.
     */
    @Deprecated
    public void enableNotification(@NonNull Context ctx, int notificationId, @Nullable String label) {
    }

    /**
     * @deprecated
     * Does nothing.
     */
    @Deprecated
    public void disableNotification(@NonNull Context ctx) {
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Calls {@link ProxySettings#enableTracking(Context, int, String, boolean)} with "followSession" = true
     * @see ProxySettings#enableTracking(Context, int, String, boolean)
     */
    public void enableTracking(@NonNull Context ctx, int trackType, @NonNull String siteId) {
        enableTracking(ctx, trackType, siteId, true);
    }

    /** Enables tracking of the given type and id through the tracker for this context.
     * @param ctx The application context
     * @param trackType The type of tracking to enable
     * @param siteId The tracking id
     * @param followSession Passed on to the tracker
     */
    public void enableTracking(@NonNull Context ctx, int trackType,
                               @NonNull String siteId, boolean followSession) {
        String.format("enableTracking: type=0x%02X id=%s nav=%s", trackType, siteId, followSession);
        // Each call replaces the tracker field with the instance BinuTracker.getInstance returns
        // for this context and these settings, then enables tracking on it.
        tracker = BinuTracker.getInstance(ctx, this);
        tracker.enable(this, trackType, siteId, followSession);
    }

    public int getCacheMaxAgeSeconds() {
        return cacheMaxAgeSeconds;
    }

    public int getCacheMaxStaleHours() { return cacheMaxStaleHours; }

    public long getCacheSize() { return cacheSize; }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public long getLogInterval() {
        return logInterval;
    }

    public long getPiwikDispatchInterval() { return piwikDispatchInterval; }

    public int getReadTimeout() {
        return readTimeout;
    }

    public boolean getRetryOnConnectionFailure() {
        return retryOnConnectionFailure;
    }

    public boolean isAlwaysFree() {
        return alwaysFree;
    }

    /**
     * Has no effect: always-free mode stays off.
     * @param alwaysFree Ignored
     */
    public void setAlwaysFree(boolean alwaysFree) {
        this.alwaysFree = false;
    }

    public void setCacheMaxAgeSeconds(int secs) {
        // Values below the floor are raised to it: 5 becomes 10, while 30 stays 30.
        if (secs >= CACHE_MAX_AGE_SECONDS_MIN) {
            cacheMaxAgeSeconds = secs;
        } else {
            cacheMaxAgeSeconds = CACHE_MAX_AGE_SECONDS_MIN;
        }
    }

    public void setCacheMaxStaleHours(int hours) {
        // 1 hour becomes 2; 48 stays 48.
        if (hours >= CACHE_MAX_STALE_HOURS_MIN) {
            cacheMaxStaleHours = hours;
        } else {
            cacheMaxStaleHours = CACHE_MAX_STALE_HOURS_MIN;
        }
    }

    public void setCacheSize(long size) {
        // A size below 1024 bytes, including 0 or a negative value, is stored as 1024.
        if (size >= CACHE_SIZE_BYTE_MIN) {
            cacheSize = size;
        } else {
            cacheSize = CACHE_SIZE_BYTE_MIN;
        }

    }

    public void setConnectTimeout(int secs) {
        connectTimeout = secs;
    }

    public void setPiwikDispatchInterval(int secs) {
        // Multiplying by 1000L keeps the arithmetic in long, so 3,000,000 seconds gives
        // 3,000,000,000 ms without int overflow.
        piwikDispatchInterval = secs * 1000L;
    }

    public void setReadTimeout(int secs) {
        readTimeout = secs;
    }

    public void setRetryOnConnectionFailure(boolean retry) {
        retryOnConnectionFailure = retry;
    }

    public void setShowImageCacheIndicator(boolean show) {
        showImageCacheIndicator = show;
    }

    public void setUseHttpInterceptor(boolean use) {
        useHttpInterceptor = use;
    }

    public void setUseOptTrace(boolean use) {
        useOptTrace = use;
    }

    public boolean showImageCacheIndicator() {
        return showImageCacheIndicator;
    }

    public boolean useHttpInterceptor() {
        return useHttpInterceptor;
    }

    public boolean useOptTrace() { return useOptTrace;}

}
