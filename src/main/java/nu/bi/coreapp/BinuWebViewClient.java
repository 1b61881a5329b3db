/*
 * Filters what a BinuWebView may load and where it may navigate. Each subresource request goes
 * through interceptResource, which combines resolveAction (proxy mode, datafree sites and the
 * view's ACL patterns) with the domain's RESOURCE action from the view's AppConfig. A resource
 * loads only when both allow it; otherwise it gets an empty 205 "Content Blocked" page. Top-level
 * navigation in shouldOverrideUrlLoading first hands non-http(s) schemes to other apps, then
 * records the navigation, routes binuxml pages to loadBinu, and finally applies the same
 * resolveAction verdict plus the domain's NAVIGATION action. The error callbacks retry a page
 * once, driven by the view's mReload flag, which onPageFinished clears.
 */
package nu.bi.coreapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Pattern;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.http.HttpUtil;
import nu.bi.binuproxy.session.AppConfig;
import nu.bi.binuproxy.session.SessionManager;

public class BinuWebViewClient extends WebViewClient {
    /**
     * Tested with matches(), so the whole scheme must fit: "http" and "https" pass, while "ftp" or
     * "intent" do not.
     */
    public static final Pattern httpPattern;

    static {
        Pattern.compile(".+\\.(jpg|jpeg|png|webp|svg).*");
        httpPattern = Pattern.compile("^http[s]*");
    }

    /**
     * The verdict for a URL. PASSTHRU and ALLOWED let it through, subject to the later checks in
     * shouldOverrideUrlLoading. BLOCKED shows the view's blocked text. EXIT returns false, which
     * leaves the load to the WebView.
     */
    public enum RequestAction {
        PASSTHRU, ALLOWED, EXIT, BLOCKED;
    }

    /**
     * Returning null lets the WebView fetch the resource itself, which happens only when
     * resolveAction gives PASSTHRU and the domain's RESOURCE action is ALLOW. Every other
     * combination, including ALLOWED verdicts, gets an empty text/html body with status 205, so
     * the page receives no content for that URL.
     */
    @SuppressLint("NewApi")
    public final WebResourceResponse interceptResource(@NonNull BinuWebView view, @NonNull String url) {
        // Only the RESOURCE entry of the domain's action map is read here;
        // shouldOverrideUrlLoading reads NAVIGATION for the same domain. A missing entry gives
        // null, which fails the ALLOW test below and blocks the resource.
        AppConfig.DomainAction domainAction = view.mAppConfig.getCCLDomainActions(
                nu.bi.binuproxy.Util.getDomain(url)).get(AppConfig.DomainActionType.RESOURCE);
        RequestAction requestAction = BinuWebViewClient.resolveAction(
                url, view.mProxyMode, view.mACL);
        if (requestAction==RequestAction.PASSTHRU && domainAction==AppConfig.DomainAction.ALLOW) {
            // As on the pass-through paths of shouldOverrideUrlLoading, sendBinuContext is called
            // before the request is handed back to the WebView.
            HttpUtil.sendBinuContext();
            return null;
        }
        return new WebResourceResponse("text/html", "utf-8", 205, "Content Blocked", null, null);
    }

    /**
     * Checks in order. It returns PASSTHRU in NATIVE, EXTERNAL or DIRECT mode, for a datafree
     * site, or in URLPROXY mode for a URL that already starts with the deployment's URL encoder.
     * Otherwise it returns BLOCKED when an ACL is given and is either empty or has no pattern
     * matching the URL's domain. Otherwise it returns ALLOWED. A null ACL therefore never blocks.
     * Example: INAPP mode with an ACL matching only example.com, and a URL on other.org, gives
     * BLOCKED.
     */
    public static RequestAction resolveAction(String url,
                                              BinuWebView.ProxyMode proxyMode,
                                              ArrayList<Pattern> acl) {
        RequestAction action;
        // A plain prefix test. In URLPROXY mode, URLs that do not start with the encoder string go
        // on to the ACL test.
        if ((proxyMode==BinuWebView.ProxyMode.URLPROXY
                    && url.startsWith(BinuProxy.getSettings().mDeployment.mUrlEncoder))
                || proxyMode== BinuWebView.ProxyMode.NATIVE
                || BinuProxy.isDatafreeSite(url))
            action = RequestAction.PASSTHRU;

        else if (proxyMode== BinuWebView.ProxyMode.EXTERNAL
                || proxyMode== BinuWebView.ProxyMode.DIRECT)
            action = RequestAction.PASSTHRU;

        else if ((proxyMode!= BinuWebView.ProxyMode.URLPROXY
                    && proxyMode!= BinuWebView.ProxyMode.INAPP || acl!=null)
                && (acl!=null && acl.isEmpty()
                    || acl!=null && !matchesDomain(acl, url)))
            action = RequestAction.BLOCKED;

        else
            action = RequestAction.ALLOWED;

        String.format("getAction: %s %s", action.toString(), url);
        return action;
    }

    public static boolean matchesDomain(ArrayList<Pattern> domains, String url) {
        String domain = nu.bi.binuproxy.Util.getDomain(url);
        boolean retVal = false;
        if (domains!=null) {
            for (Pattern pat : domains) {
                retVal = pat.matcher(domain).matches();
                if (retVal)
                    break;
            }
        }

        return retVal;
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String.format("shouldInterceptRequest: %s URL=%s", request.getMethod(), url);
        // Both intercept overloads funnel into interceptResource. The cast throws
        // ClassCastException if this client is attached to a plain WebView.
        return interceptResource((BinuWebView) view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return interceptResource((BinuWebView) view, url);
    }

    /**
     * Only the URL is passed on, so the request's method and headers play no part in the decision.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String.format("shouldOverrideUrlLoading: API %d url=%s", Build.VERSION.SDK_INT, url);
        return shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the URL, because it was handled here or
        // refused. Returning false lets the WebView load it.
        boolean retVal = false;
        Context context;
        Uri uri;

        String.format("shouldOverrideUrlLoading: API %d url=%s", Build.VERSION.SDK_INT, url);
        context = view.getContext();
        // Normalize so that the scheme is lower case.
        try {
            uri = Uri.parse(url).normalizeScheme();
            String scheme = uri.getScheme();
            PackageManager pmgr = context.getPackageManager();
            Intent appIntent;
            // Any scheme other than http(s) is handled outside the WebView and returns here,
            // before the navigation is recorded with SessionManager.
            if (!BinuWebViewClient.httpPattern.matcher(scheme).matches()) {
                try {
                    // The upper-cased scheme must name a ShareTarget constant. An unknown scheme
                    // makes valueOf throw IllegalArgumentException, which is caught by the inner
                    // handler below and not by the outer one.
                    ShareTarget target = ShareTarget.valueOf(scheme.toUpperCase());
                    appIntent = new Intent(target.action);
                    try {
                        // getPackageInfo acts as an install check: it throws NameNotFoundException
                        // when the target app is missing, which skips the targeted launch.
                        pmgr.getPackageInfo(target.packageName, 0);
                        appIntent.setPackage(target.packageName);
                        appIntent.setData(target.rewriteUri(uri));
                        context.startActivity(appIntent);
                        retVal = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(context.getApplicationContext(),
                                target.packageName + " not installed", Toast.LENGTH_SHORT).show();
                        // Fallback: the same action with the original, unrewritten URI and no
                        // package, launched only if some activity resolves it. Either branch
                        // returns true, so the WebView never tries to load the non-web URL itself.
                        appIntent.setData(uri);
                        if (appIntent.resolveActivity(pmgr)!=null) {
                            context.startActivity(appIntent);
                            retVal = true;
                        } else {
                            Toast.makeText(context.getApplicationContext(),
                                    "cannot handle " + uri.toString(), Toast.LENGTH_SHORT).show();
                            retVal = true;
                        }
                    }

                } catch (IllegalArgumentException e) {
                    // Generic handoff for unknown schemes. The BROWSABLE category limits
                    // resolution to activities that accept links from a browser, and clearing the
                    // component and selector keeps the intent from naming a specific target.
                    appIntent = new Intent(Intent.ACTION_VIEW, uri);
                    appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    appIntent.setComponent(null);
                    appIntent.setSelector(null);
                    if (appIntent.resolveActivity(pmgr)!=null) {
                        context.startActivity(appIntent);
                    } else {
                        Toast.makeText(context.getApplicationContext(),
                                "cannot handle " + uri.toString(), Toast.LENGTH_SHORT).show();
                    }
                    retVal = true;
                }

                return retVal;
            }
        } catch (IllegalArgumentException e) {
            // Reached when parsing or normalizing the URI throws IllegalArgumentException, or when
            // code inside the inner catch throws it. retVal is still false at that point, so the
            // WebView loads the URL itself.
            Log.e("BinuWebViewClient", "shouldOverrideUrlLoading: ", e);
            HttpUtil.sendBinuContext();
            return retVal;
        }

        BinuWebView bView = (BinuWebView) view;
        // Only http(s) navigations reach this point and are reported, together with the view's
        // current title.
        SessionManager.onNavigate(view.getContext(), url, bView.getTitle());

        boolean intercept;
        if (bView.mIsBinuInternalDefined) {
            intercept = bView.mIsBinuInternal;
        } else {
            if (!BinuWebViewClient.httpPattern.matcher(uri.getScheme().toLowerCase()).matches()) {
                HttpUtil.sendBinuContext();
                return false;
            } else {
                Set<String> parameters = uri.getQueryParameterNames();
                intercept = parameters.contains("binuxml");
            }
        }

        if (intercept) {
            // Binu content goes through the view's own loader, and the WebView's load is
            // cancelled.
            bView.loadBinu(url);
            return true;
        }

        BinuWebView.ProxyMode proxyMode = bView.mProxyMode;
        RequestAction action = resolveAction(url, proxyMode, bView.mACL);
        AppConfig.DomainAction domainAction;
        String.format("shouldOverrideUrlLoading: mode=%s action=%s url=%s", proxyMode, action, url);
        switch (action) {
            // Pass-through URLs still face further checks. The confirm dialog is shown instead of
            // loading when shouldUseProxy says so, when in NATIVE mode the URL is on one of the
            // view's external domains, or when the domain's NAVIGATION action is EXIT. A BLOCKED
            // action shows the blocked text. Anything else loads in the WebView.
            case PASSTHRU -> {
                HttpUtil.sendBinuContext();
                domainAction =  bView.mAppConfig.getCCLDomainActions(
                        nu.bi.binuproxy.Util.getDomain(url)).get(AppConfig.DomainActionType.NAVIGATION);
                String.format("shouldOverrideUrlLoading: Domain=%s Action=%s",
                        nu.bi.binuproxy.Util.getDomain(url), domainAction);
                if (BinuWebView.shouldUseProxy(proxyMode, bView.loadAllowed, url)
                        || (proxyMode== BinuWebView.ProxyMode.NATIVE)
                                && matchesDomain(bView.mExtDomains, url)
                        || domainAction== AppConfig.DomainAction.EXIT) {
                    bView.showConfirmDialog(url, null, true);
                    retVal = true;
                } else if (domainAction== AppConfig.DomainAction.BLOCKED) {
                    Util.showAlertDialog(bView.getContext(), null, bView.blockedText,
                            null, null);
                    retVal = true;
                } else {
                    // Outside DIRECT mode, each load let through here sets loadAllowed, which is
                    // passed to shouldUseProxy on the next pass-through navigation.
                    if (proxyMode != BinuWebView.ProxyMode.DIRECT) {
                        bView.loadAllowed = true;
                    }
                    retVal = false;
                }
            }

            case ALLOWED -> {
                HttpUtil.sendBinuContext();
                // In URLPROXY mode the view reloads the URL through its own loadUrl and the
                // original navigation is cancelled.
                if (proxyMode == BinuWebView.ProxyMode.URLPROXY) {
                    bView.loadUrl(url);
                    retVal = true;

                } else {
                    retVal = false; // pass it to the UrlProxy.
                }
            }

            case EXIT -> {
                retVal = false;
            }

            case BLOCKED -> {
                // Refused URLs show the view's blocked text and are not loaded.
                Util.showAlertDialog(bView.getContext(), null, bView.blockedText,
                        null, null);
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A finished page closes the one-shot retry window by clearing mReload. A pending history
        // clear is carried out now that the page has loaded, and its flag is reset so it runs only
        // once.
        super.onPageFinished(view, url);
        if (view instanceof BinuWebView v) {
            v.mReload = false;
            if (v.clearHistory) {
                v.clearHistory();
                v.clearHistory = false;
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        BinuWebView webView = (BinuWebView) view;
        String text = String.format("code=%d desc=%s reload=%s url=%s",
                errorCode, description, webView.mReload, failingUrl);
        Log.e("BinuWebViewClient", "onReceivedError: " + text);

        // Retry rule: an unknown or SSL-handshake error on the view's own URL while mReload is set
        // triggers one stopLoading and reload. mReload is cleared first, so a second failure falls
        // to the default handler, as do errors for any other URL.
        if ((errorCode == WebViewClient.ERROR_UNKNOWN
                    || errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) &&
                webView.mReload &&
                failingUrl.equals(webView.mUrl)) {
            webView.mReload = false;
            webView.stopLoading();
            webView.reload();
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        BinuWebView webView = (BinuWebView) view;
        int errorCode = error.getErrorCode();
        String url = request.getUrl().toString();

        String text = String.format("code=%d desc=%s %s reload=%s url=%s",
                    errorCode, error.getDescription(), request.getMethod(),
                    webView.mReload, url);
        Log.e("BinuWebViewClient", "onReceivedError: " + text);

        // Same retry rule as the legacy overload, keyed on the request URL. A subresource whose
        // URL differs from mUrl never triggers a reload.
        if ((errorCode == WebViewClient.ERROR_UNKNOWN
                    || errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) &&
                    webView.mReload &&
                    url.equals(webView.mUrl)) {
            webView.mReload = false;
            webView.stopLoading();
            webView.reload();
        } else {
            super.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // The app's credentials go to the data-free proxy that setProxyMode set, to no other host
        if (host.equals(System.getProperty("http.proxyHost"))) {
            // The credentials are the app id as a string and the device id. If http.proxyHost is
            // unset, the comparison is false and no credentials are sent. Other hosts get
            // WebViewClient's default behaviour, which cancels the request.
            handler.proceed(BinuProxy.getBinuAppId() + "", SessionManager.getDeviceId());
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP status errors are only logged with status, reason, method and URL, then passed to
        // the default handling; no retry applies here.
        String text = String.format("code=%d reason=%s %s url=%s", errorResponse.getStatusCode(),
                errorResponse.getReasonPhrase(), request.getMethod(), request.getUrl());
        Log.e("BinuWebViewClient", "onReceivedHttpError: " + text);
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.e("BinuWebViewClient", "onRenderProcessGone: " + "\n" + detail.toString());
        return false; // not handled: the system kills the app process
    }
}
