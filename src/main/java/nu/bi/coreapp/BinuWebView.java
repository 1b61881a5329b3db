/*
 * Extends the platform WebView so that each load is routed by a proxy mode and the free status.
 * loadUrl either loads at once with the standard headers, opens the url in a custom tab, or first
 * shows a confirmation dialog whose buttons perform the load or reset the guard. setData sets the
 * view up from a WebviewNode and then calls setProxyMode, which writes the JVM proxy properties
 * and pushes a proxy change into the WebView through reflection, recording success in
 * proxyApplied. The loadAllowed flag is shared between loadUrl and the dialog listeners and
 * decides whether a later load is prompted again.
 */
package nu.bi.coreapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.http.BinuHeaders;
import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.session.AppConfig;
import nu.bi.binuproxy.session.SessionManager;
import nu.bi.coreapp.layoutnodes.WebviewNode;

/**
 * Custom WebView that decides per url whether it is loaded directly, after a confirmation dialog or externally,
 * depending on the proxy mode and the FREE status.
 */
public class BinuWebView extends WebView {
  /**
   * Static, so every instance shares it; setData sets it to whether its url load happens in
   * EXTERNAL mode.
   */
  public static boolean externalMode;

  public Context mContext;

  public boolean mIsBinuInternal = false;
  /**
   * Tells a never-set internal flag apart from one set to false; setBinuInternal always sets both
   * together.
   */
  public boolean mIsBinuInternalDefined = false;

  public enum ProxyMode {
    NATIVE, URLPROXY, DIRECT, INAPP, EXTERNAL
  }

  /**
   * Starts as NATIVE in initSettings; setData and setProxyMode replace it.
   */
  public ProxyMode mProxyMode; // Current state of proxy
  public String exitText;
  public String blockedText;
  public AppConfig mAppConfig; // The application configuration object

  public ContentMode mContentMode;

  public enum ContentMode {
    FULL, LIMITED
  }

  /**
   * Null until setACL or setData assigns it.
   */
  public ArrayList<Pattern> mACL;    // The access control list
  public ArrayList<Pattern> mExtDomains;     // List of external domains

  public String mTargetUrl;
  public String mUrl;              // Current loaded url
  public boolean mReload = false;
  /**
   * Guard read by loadUrl: while true, loads that meet a prompt condition show the confirmation
   * dialog. showConfirmDialog sets it false once the dialog is shown and again on Continue, and
   * only Cancel sets it back to true, so after a confirmed load later loads go straight through.
   */
  public boolean loadAllowed = true;
  public boolean clearHistory = false;

  /**
   * Reset to false at the start of each setProxyMode call and set true only when the reflective
   * delivery succeeds; in NATIVE mode loadUrl prompts while it is false.
   */
  public boolean proxyApplied = false; // Whether the proxy change was delivered to the WebView


  /**
   * Extended class to provide proxy switching logic.
   *
   * @param context
   * @param attrs
   */
  public BinuWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    mACL = null;

    // Skips all setup when the view is rendered by the layout editor preview.
    if (!isInEditMode()) {
      initSettings(context);
    }
  }

  public BinuWebView(Context context) {
    super(context);
    mContext = context;
    mACL = null;

    if (!isInEditMode()) {
      initSettings(context);
    }
  }


  /**
   * Checks whether loading the url needs the user's confirmation: the proxy mode is direct or external, the
   * application is data-free and the site is not a data-free site.
   * <p/>
   * <b>Warning:</b> uses static calls
   *
   * @param proxyMode the proxy mode
   * @return true if the url is outside the data-free sites and loading is allowed, false otherwise
   */
  public static boolean shouldUseProxy(ProxyMode proxyMode, boolean loadAllowed, String url) {
    // True only when all four hold: mode DIRECT or EXTERNAL, the app FREE or set always free, the
    // url not a data-free site, and loadAllowed. For example, DIRECT, FREE, a non data-free url
    // and loadAllowed true give true, while NATIVE or URLPROXY mode always gives false.
    return (proxyMode == ProxyMode.DIRECT || proxyMode == ProxyMode.EXTERNAL)
        && (BinuProxy.FREE_STATUS == BinuProxy.FreeStatus.FREE || BinuProxy.getSettings().isAlwaysFree())
        && !BinuProxy.isDatafreeSite(url) && loadAllowed;
  }

  public static void resetProxy() {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
  }

  @SuppressLint("SetJavaScriptEnabled")
  public final void initSettings(Context context) {
    // Defaults applied before any node is set; mAppConfig must be present here because the exit
    // and blocked texts below are read from it.
    mProxyMode = ProxyMode.NATIVE;
    mContentMode = ContentMode.LIMITED;
    mAppConfig = SessionManager.getAppConfig();

    // Set webview settings
    WebSettings settings = getSettings();

    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDefaultTextEncodingName("utf-8");
    // Appends the app id and device id to the platform agent, e.g. "<default agent> binu/42
    // (abc)".
    settings.setUserAgentString(String.format(Locale.US, "%s binu/%d (%s)", settings.getUserAgentString(), BinuProxy.getBinuAppId(), SessionManager.getDeviceId()));
    settings.setDatabaseEnabled(true);
    settings.setAllowContentAccess(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    // Disable access to local files
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
      settings.setAllowFileAccess(false);
    }
    // Exposes a WebBridge to page scripts under the name "binu"; JavaScript is enabled above, but
    // setData may switch it off per node.
    addJavascriptInterface(new WebBridge(this, mContext), "binu");
    setWebViewClient(new BinuWebViewClient());

    // The raw resource messages are passed to the config getters; exitText becomes the message of
    // the confirmation dialog.
    exitText = mAppConfig.getCCLExitText(Util.readRawFile(context, R.raw.ccl_exit_msg));
    blockedText = mAppConfig.getCCLBlockedText(Util.readRawFile(context, R.raw.ccl_blocked_msg));
    mAppConfig.getErrorText("");
  }

  /**
   * Shows a dialog with exitText rendered as HTML; Continue performs the load and Cancel only
   * restores loadAllowed.
   */
  public void showConfirmDialog(final String url, final Map<String, String> extraHeaders, final boolean overrideProxymode) {
    final Context context = getContext();

    DialogInterface.OnClickListener proceed = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {

        // Cleared before loading so that this load and later ones are not prompted again by
        // loadUrl.
        loadAllowed = false;
        dialog.dismiss();

        // EXTERNAL mode, or a caller passing overrideProxymode, hands the url to a custom tab
        // instead of this view.
        if (mProxyMode == ProxyMode.EXTERNAL || overrideProxymode) {
          Util.openCustomTab(context, url);
        } else if (mProxyMode == ProxyMode.INAPP) {
          Map<String, String> headers = BinuHeaders.getHeaders(true);
          if (extraHeaders != null) {
            headers.putAll(extraHeaders);
          }
          // Calls the WebView implementation directly, bypassing this class's loadUrl so the
          // dialog does not reappear; extraHeaders are put after the standard headers, so they win
          // on the same key.
          BinuWebView.super.loadUrl(url, headers);
        } else { // ProxyMode.NATIVE
          Map<String, String> headers = BinuHeaders.getHeaders(true);
          if (extraHeaders != null) {
            headers.putAll(extraHeaders);
          }
          BinuWebView.super.loadUrl(url, headers);
        }
      }
    };

    DialogInterface.OnClickListener dontProceed = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {

        loadAllowed = true;
      }
    };

    String text = exitText;

    // Not cancelable, so the dialog closes only through a button and one of the two listeners
    // always runs.
    AlertDialog.Builder builder = new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon).setCancelable(false).setPositiveButton(context.getString(R.string.button_continue), proceed).setNegativeButton(context.getString(R.string.button_cancel), dontProceed);

    AlertDialog alert = builder.create();
    alert.setIcon(android.R.drawable.ic_dialog_alert);

    // The fromHtml overload that takes flags exists only from N on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      alert.setMessage(Html.fromHtml(text));
    } else {
      alert.setMessage(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
    }
    alert.show();
    // Set after show so that loads requested while the dialog is open are not prompted again.
    loadAllowed = false;
  }


  public void clearHistoryOnLoad(boolean flag) {
    clearHistory = flag;
  }

  public ProxyMode getProxyMode() {
    return mProxyMode;
  }

  /**
   * Swaps a ContentFragment for the url into main_content; popping one back stack entry first
   * means repeated calls replace the top entry instead of adding one each time. The context must
   * be an AppCompatActivity for the cast.
   */
  public void loadBinu(String url) {
    ContentFragment frag = ContentFragment.newInstance(url);
    FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();

    if (fm.getBackStackEntryCount() > 0) {
      fm.popBackStack();
    }
    fm.beginTransaction().replace(R.id.main_content, frag).addToBackStack(null).commit();
  }

  @Override
  public void loadUrl(String url) {
    // Routes through the two-argument overload so every load gets the same checks and headers.
    loadUrl(url, null);
  }

  @Override
  public void loadUrl(String url, Map<String, String> extraHeaders) {
    // In NATIVE mode with loadAllowed false the load is forced past both prompt checks: e.g. after
    // Continue, override is true, shouldUseProxy gets false, and the second check fails on
    // loadAllowed, so the url loads directly.
    boolean overrideProxymode = false;

    if (!loadAllowed && mProxyMode == ProxyMode.NATIVE) {
      overrideProxymode = true;
    }

    // Determine if url/domain should use proxy
    boolean useProxy = shouldUseProxy(mProxyMode, !overrideProxymode && loadAllowed, url);
    // Second prompt case: NATIVE mode whose proxy change was not delivered to the WebView, while
    // the app is FREE and loads are allowed.
    if (useProxy || (mProxyMode == ProxyMode.NATIVE && !proxyApplied && loadAllowed
        && BinuProxy.FREE_STATUS == BinuProxy.FreeStatus.FREE)) {
      showConfirmDialog(url, extraHeaders, false);
      return;
    }
    // EXTERNAL urls that were not prompted open in a custom tab and never in this view.
    if (mProxyMode == ProxyMode.EXTERNAL) {
      Util.openCustomTab(getContext(), url);
      return;
    }
    Map<String, String> headers = BinuHeaders.getHeaders(true);
    if (extraHeaders != null) {
      headers.putAll(extraHeaders);
    }
    super.loadUrl(url, headers);
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back walks the page history first and falls through to the default handling only when
        // there is none.
        if (canGoBack()) {
          goBack();
          return true;
        }
        break;
    }

    // If it wasn't the Back key or there's no web page history, bubble up to the default
    // system behavior (probably exit the activity)
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Sets the access control list
   *
   * @param acl
   */
  public void setACL(@NonNull ArrayList<Pattern> acl) {
    mACL = acl;
  }


  /**
   * Set internalness of view in terms of determining if view should use proxy to be loaded
   *
   * @param enabled
   */
  public void setBinuInternal(boolean enabled) {
    mIsBinuInternal = enabled;
    mIsBinuInternalDefined = true;
  }

  public void setContentMode(@NonNull ContentMode mode) {
    mContentMode = mode;
  }

  /**
   * Applies a layout node: takes its lists, JavaScript switch and proxy mode, builds the click
   * url, applies the proxy, then loads either the node's inline HTML or the url.
   */
  public void setData(WebviewNode node) {
    WebviewNode.TargetView target = node.getTargetView();
    String text = node.getText();
    mACL = node.getACL();
    mExtDomains = node.getExtDomains();

    getSettings().setJavaScriptEnabled(node.IsEnableJS());

    /**
     * Set datafree browser
     */
    mProxyMode = target == WebviewNode.TargetView.BROWSER ? ProxyMode.EXTERNAL : node.getProxyMode();

    Uri uri = Uri.parse(node.getClickUrl());
    BinuAppAttributes attr = BinuActivity.getAppAttributes();

    if (attr != null && (attr.useGaid || attr.useDid)) {
      Uri.Builder builder = uri.buildUpon();

      if (attr.useGaid && !attr.gaid.isEmpty()) {
        builder.appendQueryParameter("x-binu-gaid", attr.gaid);
      }

      if (attr.useDid && !attr.did.isEmpty()) {
        builder.appendQueryParameter("x-binu-did", attr.did);
      }

      uri = builder.build();
    }

    mTargetUrl = mUrl = uri.toString();
    // In URLPROXY mode the page url itself is the base for inline HTML; other modes use the node's
    // base url.
    String baseUrl = mProxyMode == ProxyMode.URLPROXY ? mUrl : node.getBaseUrl();

    setContentMode(node.getContentMode());

    // A failed delivery only prints a message and loading goes on; in NATIVE mode loadUrl will
    // then prompt, since proxyApplied stays false.
    if (!setProxyMode(mProxyMode, null)) {
      System.out.println("Failed to set proxy to mode " + node.getProxyMode());
    }

    String systemProxyHost = System.getProperty("http.proxyHost");
    String systemProxyPort = System.getProperty("http.proxyPort");
    String.format("setData: System proxy host=%s port=%s", systemProxyHost, systemProxyPort);

    // Mark whether the site is internal
    setBinuInternal(node.isInternalSite());

    String.format("setData: base=%s url=%s\nACL=%s", baseUrl, mUrl, mACL);

    if (text != null && !text.isEmpty()) {
      String.format("setData: loading html data with baseUrl=[%s]", baseUrl);
      // Inline HTML uses the base url as both base and history url and does not pass through the
      // loadUrl prompts.
      this.loadDataWithBaseURL(baseUrl, text, "text/html", null, baseUrl);
    } else {
      externalMode = (mProxyMode == ProxyMode.EXTERNAL);
      mReload = true;
      // Goes through this class's loadUrl, so the dialog, custom tab or direct load rules apply.
      this.loadUrl(mUrl, null);
    }
  }


  public void setProgressBar(@NonNull ProgressBar bar) {

  }


  /**
   * Sets the proxy system properties for the given mode and passes the change to the WebView's
   * proxy change receiver through reflection.
   *
   * @param proxyMode the proxy mode
   * @return true if the proxy change was delivered to the WebView, false otherwise
   */
  public boolean setProxyMode(@NonNull ProxyMode proxyMode, @Nullable String nonproxyHosts) {
    mProxyMode = proxyMode;
    // NATIVE sets only the http host and port, plus both non-proxy lists when given; every other
    // mode clears the http and https host and port.
    if (mProxyMode == ProxyMode.NATIVE) {
      // Set system wide proxy
      InetSocketAddress iaddr = Http.getProxySocketAddress();
      // The app id is prefixed to the proxy socket address host name with a fixed port 80, e.g. id
      // 42 and host "h" give "42.h:80"; the socket address's own port is not used.
      String host = BinuProxy.getBinuAppId() + "." + iaddr.getHostName();
      int port = 80;
      String.format("setProxyMode: host=%s port=%d", host, port);
      System.setProperty("http.proxyHost", host);
      System.setProperty("http.proxyPort", Integer.toString(port));
      if (nonproxyHosts != null) {
        System.setProperty("http.nonProxyHosts", nonproxyHosts);
        System.setProperty("https.nonProxyHosts", nonproxyHosts);
      }
    } else {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");
    }

    // Deliver a proxy change intent straight to the registered ProxyChangeListener receiver

    String host = System.getProperty("http.proxyHost");
    // Reads the properties back so the intent matches what was just set; after the clearing branch
    // the host is null and the port falls back to 80.
    int port = nu.bi.binuproxy.Util.getIntValue(System.getProperty("http.proxyPort"), 80);

    proxyApplied = false;

    // Reaches the application's LoadedApk by reflection and walks its receiver maps, one per
    // registrant and keyed by receiver, looking for the WebView proxy receiver by class name
    // suffix.
    Context appContext = getContext().getApplicationContext();
    try {
      Field loadedApkField = Class.forName("android.app.Application")
          .getField("mLoadedApk");
      loadedApkField.setAccessible(true);
      Object loadedApk = loadedApkField.get(appContext);

      Field receiversField = Class.forName("android.app.LoadedApk")
          .getDeclaredField("mReceivers");
      receiversField.setAccessible(true);
      ArrayMap<?, ?> receivers = (ArrayMap<?, ?>) receiversField.get(loadedApk);

      for (Object receiverMap : receivers.values()) {
        for (Object rec : ((ArrayMap<?, ?>) receiverMap).keySet()) {
          Class<?> clazz = rec.getClass();
          if (clazz.getName().endsWith("ProxyChangeListener$ProxyReceiver")) {
            Method m = clazz
                .getDeclaredMethod("onReceive", new Class[]{Context.class, Intent.class});

            // Builds a PROXY_CHANGE intent carrying a direct ProxyInfo whose only exclusion entry
            // is the nonproxyHosts string, if given.
            Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

            Bundle bundle = new Bundle();
            ArrayList<String> exclusions = new ArrayList<String>();
            if (nonproxyHosts != null) {
              exclusions.add(nonproxyHosts);
            }

            ProxyInfo info = ProxyInfo.buildDirectProxy(host, port, exclusions);
            bundle.putParcelable("android.intent.extra.PROXY_INFO", info);

            intent.putExtras(bundle);

            // Only the first matching receiver is invoked; the method returns true right after it.
            m.invoke(rec, appContext, intent);
            proxyApplied = true;
            return true;
          }
        }
      }
    } catch (Exception e) {
      // Any reflection failure, such as a missing field or method, is logged and leads to false
      // with proxyApplied still false.
      Log.e("BinuWebView", "setWebviewProxy: ", e);
    }
    // Also reached when no matching receiver is registered.
    return false;
  }

}
