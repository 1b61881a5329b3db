/*
 * Holds shared preference keys and a Config snapshot built from resources, app attributes and the
 * "MainActivity" preferences, kept in the static mConfig field for other code to read.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

/**
 * Global constants.
 */
public class Constants {

  /**
   * Keys in the "MainActivity" preferences; Config reads first run, message node date and id in
   * every build, and the start url, cache size, image switch and cache indicator only when the dev
   * menu is included.
   */
  public static final String PREF_KEY_FIRST_RUN = "sc_firstrun";
  public static final String PREF_KEY_STARTURL = "sc_starturl";
  public static final String PREF_KEY_CACHE_SIZE = "sc_cachesize";
  public static final String PREF_KEY_SHOW_IMAGE = "sc_showimage";
  public static final String PREF_KEY_MSG_NODE_DATE = "msg_node_date";
  public static final String PREF_KEY_MSG_NODE_ID = "msg_node_id";
  public static final String PREF_KEY_IMAGE_CACHE_INDICATOR = "sc_imagecacheindicator";
  public static final String PREF_KEY_NAV_COUNT = "nav_count";
  public static final String PREF_KEY_ALWAYS_FREE = "always_free";
  public static final String PREF_KEY_DECLINED_RATE_APP = "declined_rate_app";
  public static final String PREF_KEY_DECLINED_SHARE_APP = "declined_share_app";
  public static final String PREF_KEY_RATED_APP = "rated_app";
  public static final String PREF_KEY_SHARED_APP = "shared_app";
  public static final String BOOKMARK_URL_TAG = "binuTag";


  /**
   * Values are fixed at construction; only mDisablePiwik can be changed afterwards.
   */
  public static class Config {
    public final String mStartUrl;
    public final int mCacheSize;
    public final int mCacheMaxAgeSeconds;
    public final int mCacheMaxStaleHours;
    public final int mConnectTimeout;
    public final int mReadTimeout;
    public final String mBaseUrl;
    public final int mAppIconTintColor;
    public final float mScreenDensity;
    public final int mScreenWidth;
    public final boolean mUseHttpInterceptor;
    public final boolean mUseOptTrace;
    public final boolean mFirstRun;
    public final boolean mImageCacheIndicator;
    public final int mMsgNodeDate;
    public final String mMsgNodeId;
    public final String mErrorTextTemplate;
    public final String mRestrictedTextTemplate;
    public final int mBookmarkLimit;
    public final boolean mUseDevMenu;
    public final boolean mDisableEMT;
    public final int mRateAtCount;
    public boolean mDisablePiwik;
    public final String mBuildId;

    public Config(Context context) {
      Resources res = context.getResources();

      // With the dev menu, stored preferences override the resource defaults for start url and
      // cache size, and the show-image switch is pushed into Util as a side effect; without it,
      // resources alone are used and the indicator is off.
      mUseDevMenu = res.getBoolean(R.bool.includeDevMenu);
      if (mUseDevMenu) {
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        mStartUrl = prefs.getString(PREF_KEY_STARTURL, context.getString(R.string.startUrl));
        // Lower bound of 10, e.g. a stored 4 becomes 10.
        mCacheSize = Math.max(prefs.getInt(PREF_KEY_CACHE_SIZE, res.getInteger(R.integer.cacheSizeBytes)), 10);
        mImageCacheIndicator = prefs.getBoolean(PREF_KEY_IMAGE_CACHE_INDICATOR, false);
        Util.setShowImage(prefs.getBoolean(PREF_KEY_SHOW_IMAGE, true));
      } else {
        mStartUrl = context.getString(R.string.startUrl);
        mCacheSize = Math.max(res.getInteger(R.integer.cacheSizeBytes), 10);
        mImageCacheIndicator = false;
      }
      // Floors keep cache ages and timeouts usable: max age at least 10 seconds, stale at least 2
      // hours, connect and read at least 3 seconds each; a read timeout resource of 1 gives 3.
      mCacheMaxAgeSeconds = Math.max(res.getInteger(R.integer.cacheMaxAgeSeconds), 10);
      mCacheMaxStaleHours = Math.max(res.getInteger(R.integer.cacheMaxStaleHours), 2);
      mConnectTimeout = Math.max(res.getInteger(R.integer.connectTimeoutSecs), 3);
      mReadTimeout = Math.max(res.getInteger(R.integer.readTimeoutSecs), 3);

      BinuAppAttributes attrs = BinuActivity.getAppAttributes();
      mBaseUrl = (attrs == null) ? "/" : attrs.appNodeUrl.replace(Uri.parse(mStartUrl).getPath(), "/");
      // White tint unless the attributes ask for a dark action bar icon.
      int resId = (attrs == null || !attrs.actionBarDarkIcon) ? android.R.color.white : android.R.color.black;
      mAppIconTintColor = res.getColor(resId);

      mScreenDensity = res.getDisplayMetrics().density;
      mScreenWidth = res.getDisplayMetrics().widthPixels;

      mUseHttpInterceptor = res.getBoolean(R.bool.useHttpInterceptor);
      mUseOptTrace = res.getBoolean(R.bool.useOptTrace);

      // Same preferences file as the dev menu settings; first run defaults to true, and missing
      // message node values give 0 and an empty id.
      SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
      mFirstRun = prefs.getBoolean(PREF_KEY_FIRST_RUN, true);
      mMsgNodeDate = prefs.getInt(PREF_KEY_MSG_NODE_DATE, 0);
      mMsgNodeId = prefs.getString(PREF_KEY_MSG_NODE_ID, "");

      mErrorTextTemplate = Util.readRawFile(context, R.raw.network_error_page);
      mRestrictedTextTemplate = Util.readRawFile(context, R.raw.restricted_error_page);
      mBookmarkLimit = res.getInteger(R.integer.bookmarkLimit);
      mDisableEMT = res.getBoolean(R.bool.disableEMT);
      mDisablePiwik = res.getBoolean(R.bool.disablePiwik);
      mRateAtCount = res.getInteger(R.integer.rateMsgAtCount);
      mBuildId = Integer.toString(res.getInteger(R.integer.build_id));
    }
  }

  /**
   * Static and null until some code assigns a Config to it.
   */
  public static Config mConfig;
}
