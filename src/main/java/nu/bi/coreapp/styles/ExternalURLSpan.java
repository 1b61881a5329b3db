package nu.bi.coreapp.styles;

import android.text.style.ClickableSpan;
import android.view.View;

import nu.bi.coreapp.Util;

/**
 * A link to a page outside the app: a tap opens it outside the app.
 */
public class ExternalURLSpan extends ClickableSpan {
    public final String url;

    public ExternalURLSpan(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        Util.openCustomTab(widget.getContext(), url);
    }
}
