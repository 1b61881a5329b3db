/*
 * Reads the "webview." style entry for a name into a JavaScript switch and an internal-only flag,
 * and applies the JavaScript switch to a WebView.
 */
package nu.bi.coreapp.styles;

import android.webkit.WebView;

public class WebviewStyle extends Style {
    public int javaScriptEnabled = 0;
    public int internalOnly = 0;

    public WebviewStyle(String name) {
        super("webview." + name);

        if (styleAttrs == null)
            return;
        // "disable-js" of 0 gives 1 (enabled) and 1 gives 0. A value such as 2 gives -1, which
        // apply treats as disabled because only 1 enables JavaScript.
        javaScriptEnabled = 1-getInt("disable-js", styleAttrs, 0);
        internalOnly = getInt("internal-only", styleAttrs, internalOnly);
    }

    @Override
    public void apply(Object o) {
        if(o instanceof WebView) {
            WebView webView = (WebView)o;
            webView.getSettings().setJavaScriptEnabled(javaScriptEnabled==1);
        }
    }

    public boolean isInternalOnly() { return internalOnly==1;}
}
