/*
 * Starts downloads that the web view requests, choosing a route by URL scheme. A blob URL can only
 * be read inside the page, so a script is loaded into the web view. The script fetches the blob
 * and passes the base64 data URL and the guessed file name to the page-side binu.saveBlobData. An
 * http or https URL goes to the fragment's startDownloadManager with the cookies and user agent.
 * If storage permissions are missing on Android M or later, the same arguments are stored in
 * fragment.downloadArgs and permissions are requested with code 2004 instead. Any other scheme
 * only shows a short snackbar.
 */
package nu.bi.coreapp;

import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.google.android.material.snackbar.Snackbar;

/**
 * Uses the fragment for permission checks, downloads and messages, and uses the web view to run
 * the blob script.
 */
public final class DownloadHandler implements DownloadListener {

    public final ContentFragment fragment;
    public final BinuWebView webView;

    public DownloadHandler(final ContentFragment fragment, final BinuWebView webView) {
        super();
        this.fragment = fragment;
        this.webView = webView;
    }

    @Override
    public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long length) {
        String.format("onDownloadStart: url=[%s]\nua=[%s]\ncontentDisposition=[%s]\nmimeType=[%s] length=[%d]", url, userAgent, contentDisposition, mimeType, length);
        final Uri source = Uri.parse(url);
        // Cookies for this URL are read before branching so a download manager request can carry
        // the web view's session; CookieManager returns null when none are set.
        final String cookies = CookieManager.getInstance().getCookie(url);
        final String scheme = source.getScheme();
        // Passing null as the MIME type makes the name come only from the Content-Disposition
        // header or the URL path; blob and http downloads both use this name.
        final String fileName = URLUtil.guessFileName(url, contentDisposition, null);
        // The scheme comparison is case-sensitive, and a URL without a scheme gives null, which
        // falls through to the unsupported message.
        if (scheme != null && scheme.equals("blob")) {
            String.format("blobJS: url=[%s] mimeType=[%s] filename=[%s]", url, mimeType, fileName);
            // Blob URLs can only be read inside the page, so fetch it there and hand it back as base64
            webView.loadUrl("javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', " + jsString(url) + ");" +
                    "xhr.setRequestHeader('Content-type', " + jsString(mimeType) + ");" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function() {" +
                    "    var blobData = this.response;" +
                    "    var reader = new FileReader();" +
                    "    reader.onloadend = function() {" +
                    "        var base64data = reader.result;" +
                    "        binu.saveBlobData(base64data, " + jsString(fileName) + ");" +
                    "    };" +
                    "    reader.readAsDataURL(blobData);" +
                    "};" +
                    "xhr.send();");
        } else if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
            // From Android Q on, only the read set is required; earlier releases need the full
            // storage set.
            final String[] requiredPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ContentFragment.READ_STORAGE_PERMISSIONS : ContentFragment.STORAGE_PERMISSIONS;
            final String[] ungranted = fragment.ungrantedPermissions(requiredPermissions).toArray(new String[0]);
            // Runtime permission requests exist only from Android M, so on older releases the
            // download starts at once even when the list is not empty.
            if (ungranted.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fragment.downloadArgs = new ContentFragment.DownloadArgs(source, mimeType, cookies, userAgent, fileName);
                fragment.requestPermissions(ungranted, 2004);
            } else {
                fragment.startDownloadManager(source, mimeType, cookies, userAgent, fileName);
            }
        } else {
            Snackbar.make(fragment.contentView, String.format("Unsupported download scheme [%s]", scheme), Snackbar.LENGTH_SHORT).show();
        }
    }

    // Builds a single-quoted JavaScript string literal; characters other than letters, digits and a few
    // URL punctuation marks are written as \\uXXXX escapes so they survive javascript: URL decoding.
    private static String jsString(final String value) {
        // String.valueOf turns a null value into the four letters null, so a missing MIME type or
        // file name is sent as that text instead of failing.
        final String text = String.valueOf(value);
        final StringBuilder sb = new StringBuilder(text.length() + 2).append('\'');
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_' || c == ':' || c == '/' || c == ' ') {
                sb.append(c);
            } else {
                // Each escaped char becomes six characters: a backslash, u and four lowercase hex
                // digits of its UTF-16 unit, so '?' (0x3f) gives u003f after the backslash. Quotes
                // and backslashes are escaped too, so a value cannot close the literal early.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
    }
}
