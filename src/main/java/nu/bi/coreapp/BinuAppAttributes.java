/*
 * Turns the launch bundle into an immutable set of app settings, falling back on app resources or
 * fixed defaults for each optional entry. The constructor throws IllegalArgumentException when the
 * bundle is null, the app id is absent or the app node URL is absent. Mode and deployment strings
 * are upper-cased before matching, so their case does not matter. Any unknown deployment falls
 * back to SANDBOX, and colour strings pass through parseColor, which returns the resource colour
 * when a string cannot be parsed. The public INTENT_ constants are the bundle keys read here.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import nu.bi.binuproxy.Deployment;

/**
 * Parse bundle attributes from supplied intent to create AppAttribute object
 */
public final class BinuAppAttributes {

  /***************************************************************************
   * Public finals
   **************************************************************************/

  public final Deployment deployment;
  public final String channel;
  public final String productCode;
  /**
   * Taken from the bundle, or otherwise from the buildId integer resource.
   */
  public final int buildId;
  public final int appId;
  public final String appNodeUrl;
  public final String configUrl;
  /**
   * Always empty in embedded mode, whatever the bundle holds.
   */
  public final String welcomeUrl;
  public final boolean actionBarDarkIcon;
  public final int actionBarColor;
  public final int statusBarColor;
  public final String gaid;
  public final String did;
  /**
   * Banner.init reads this flag to decide whether the banner is kept in the app bar.
   */
  public final boolean showBanner;
  public final boolean showSplash;
  public final boolean showVideoAd;
  public final boolean fullscreen;
  /**
   * Defaults to true only in standalone mode.
   */
  public final boolean overrideTitle;
  /**
   * Comes only from resources, so the bundle cannot change it.
   */
  public final boolean includeDevMenu;
  public final boolean useGaid;
  public final boolean useDid;

  /**
   * indicates that we are running in device. Either this is activity contained in another
   * android application or separate standalone activity
   */
  public final DeployMode deployMode;

  /***************************************************************************
   * Intent keys
   **************************************************************************/

  public static final String INTENT_MODE = "mode";
  public static final String INTENT_BINU_APPID = "binuAppId";
  public static final String INTENT_APP_URL = "appNodeUrl";
  public static final String INTENT_CONFIG_URL = "configUrl";
  public static final String INTENT_DEPLOYMENT = "deployment";
  public static final String INTENT_PRODUCT_CODE = "productCode";
  public static final String INTENT_CHANNEL = "channel";
  public static final String INTENT_BUILD_ID = "buildId";
  public static final String INTENT_WELCOME_URL = "welcomeUrl";
  public static final String INTENT_ACTIONBAR_ICON_DARK = "abDarkIcon";
  public static final String INTENT_ACTIONBAR_COLOR = "abColor";
  public static final String INTENT_STATUSBAR_COLOR = "sbColor";
  public static final String INTENT_USE_GAID = "useGaid";
  public static final String INTENT_GAID = "gaid";
  public static final String INTENT_USE_DID = "useDid";
  public static final String INTENT_DID = "did";
  public static final String INTENT_GAID_OPTOUT = "gaidOptOut";
  public static final String INTENT_USE_LOCATION = "useLocation";
  public static final String INTENT_USE_STORAGE = "useStorage";
  public static final String INTENT_SHOW_BANNER = "showBanner";
  public static final String INTENT_SHOW_SPLASH = "showSplash";
  public static final String INTENT_SHOW_VIDEOAD = "showVideoAd";
  public static final String INTENT_FULLSCREEN = "fullscreen";
  public static final String INTENT_OVERRIDE_TITLE = "overrideTitle";

  // common constants
  public static final String DEFAULT_CONFIG_URL = "https://proxyconfig.example";
  public static final String QUERY_PARAM_GAID = "x-binu-gaid";
  public static final String QUERY_PARAM_DID = "x-binu-did";

  /**
   * Any mode string other than "standalone", in any case, gives EMBEDDED, and EMBEDDED is also the
   * default when the key is absent.
   */
  public enum DeployMode {
    STANDALONE,
    EMBEDDED // when the sdk is included in an application
  }


  /**
   * constructor
   *
   * @param context parameter
   * @param bundle  parameter
   * @throws
   *      IllegalArgumentException if the bundle, appId or appNodeUrl is missing
   */
  public BinuAppAttributes(Context context, @Nullable Bundle bundle) throws IllegalArgumentException {
    // Resources are fetched first because most of the optional fields below fall back on resource
    // values.
    final Resources r = context.getResources();

    if (bundle == null) {
      throw (new IllegalArgumentException(context.getString(R.string.invalid_app)));
    }
    // -1 marks a missing id, so a bundle that really carries -1 is rejected as well.
    this.appId = bundle.getInt(INTENT_BINU_APPID, -1);
    this.appNodeUrl = bundle.getString(INTENT_APP_URL);
    if (this.appId == -1 || this.appNodeUrl == null) {
      throw (new IllegalArgumentException(context.getString(R.string.invalid_app)));
    }
    // all others are options params
    this.deployMode = bundle.getString(INTENT_MODE, DeployMode.EMBEDDED.name()).toUpperCase()
        .equals(DeployMode.STANDALONE.name()) ? DeployMode.STANDALONE : DeployMode.EMBEDDED;

    // valueOf throws IllegalArgumentException for an unknown name. For example, "sandbox" becomes
    // SANDBOX after upper-casing, while "foo" throws and is caught, which also gives SANDBOX.
    Deployment deployment;
    try {
      deployment = Deployment.valueOf(
          bundle.getString(INTENT_DEPLOYMENT, Deployment.SANDBOX.name()).toUpperCase());
    } catch (IllegalArgumentException iae) {
      deployment = Deployment.SANDBOX;
    }
    this.deployment = deployment;

    this.channel = bundle.getString(INTENT_CHANNEL, r.getString(R.string.channel));
    this.productCode = bundle.getString(INTENT_PRODUCT_CODE, r.getString(R.string.productCode));
    this.buildId = bundle.getInt(INTENT_BUILD_ID, r.getInteger(R.integer.buildId));
    // The welcome URL is read from the bundle only in standalone mode.
    this.welcomeUrl = this.deployMode == DeployMode.EMBEDDED ? "" :
        bundle.getString(INTENT_WELCOME_URL, "");

    this.actionBarDarkIcon = bundle.getBoolean(INTENT_ACTIONBAR_ICON_DARK, r.getBoolean(R
        .bool.useDarkActionBarIcons));
    // When abColor is absent, getString returns null and parseColor returns the actionBarColor
    // resource. An unparsable string such as "red1" also falls back to that resource.
    this.actionBarColor = parseColor(bundle.getString(INTENT_ACTIONBAR_COLOR),
        r.getColor(R.color.actionBarColor));
    this.statusBarColor = parseColor(bundle.getString(INTENT_STATUSBAR_COLOR),
        r.getColor(R.color.statusBarColor));

    this.showBanner = bundle.getBoolean(INTENT_SHOW_BANNER, r.getBoolean(R.bool.showBanner));
    // Unlike the other display flags, this one has no resource default and is false unless the
    // bundle sets it.
    this.showVideoAd = bundle.getBoolean(INTENT_SHOW_VIDEOAD, false);
    this.showSplash = bundle.getBoolean(INTENT_SHOW_SPLASH, r.getBoolean(R.bool.useSplashScreen));
    this.fullscreen = bundle.getBoolean(INTENT_FULLSCREEN, r.getBoolean(R.bool.fullScreen));
    this.overrideTitle = bundle.getBoolean(INTENT_OVERRIDE_TITLE,
        deployMode == DeployMode.STANDALONE);

    // The advertising and device id flags default to false and their values to empty strings.
    this.useGaid = bundle.getBoolean(INTENT_USE_GAID, false);
    this.gaid = bundle.getString(INTENT_GAID, "");
    this.useDid = bundle.getBoolean(INTENT_USE_DID, false);
    this.did = bundle.getString(INTENT_DID, "");
    bundle.getBoolean(INTENT_USE_LOCATION, false);
    bundle.getBoolean(INTENT_USE_STORAGE, false);

    r.getColor(R.color.accentColor);
    this.includeDevMenu = r.getBoolean(R.bool.includeDevMenu);
    if (Util.isFastNetwork(context)) {
      r.getInteger(R.integer.splashScreenDelayMillis);
    }

    // A bundle entry overrides the built-in default configuration URL.
    this.configUrl = bundle.getString(INTENT_CONFIG_URL, DEFAULT_CONFIG_URL);

  }

  /**
   * Returns the parsed colour, or defaultColor for null, "" or any string Color.parseColor rejects.
   * For example "#FF0000" gives opaque red, while "red1" gives defaultColor.
   */
  public final int parseColor (String colorString, @ColorInt int defaultColor) {
    // A null string skips parsing and goes straight to the default.
    if (colorString != null) {
      try {
        return Color.parseColor(colorString);
      }
      catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
        // continue: an empty string fails on its first character
      }
    }
    return defaultColor;

  }

  public static final String TAG = "BinuAppAttributes";

}
