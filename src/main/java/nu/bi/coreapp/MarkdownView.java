/*
 * A TextView that shows Markdown. setText(String) tidies the source, parses it with BinuMarkdown
 * against the configured base URL, renders it through MarkdownRenderer, links e-mail addresses and
 * shows the result. It then starts the image loaders the renderer collected. Loading runs as a
 * chain from the first loader, and the last one refreshes the text.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

import nu.bi.binumarkdown.BinuMarkdown;
import nu.bi.binumarkdown.MarkdownElement;
import nu.bi.coreapp.styles.MarkdownStyle;

public class MarkdownView extends TextView {
    public ArrayList<MarkdownImageLoader> imageLoaders;
    public SpannableStringBuilder renderedText;
    public MarkdownStyle style;
    public String source;

    public MarkdownView(Context context) {
        super(context);
        if (!isInEditMode()) {
            imageLoaders = new ArrayList<>();
            style = new MarkdownStyle("default");
        }
    }

    /**
     * This constructor and the next leave style unset, so setStyle() must come before setText(),
     * which hands the style to the renderer.
     */
    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            imageLoaders = new ArrayList<>();
        }
    }

    public MarkdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            imageLoaders = new ArrayList<>();
        }
    }

    public MarkdownStyle getStyle() {
        return style;
    }

    public void setStyle(MarkdownStyle style) {
        this.style = style;
    }

    public void setText(String source) {
        this.source = source;
        // Spaces before '!' are dropped, then spaces and tabs at line ends: "see  ![a](b)  \n"
        // becomes "see![a](b)\n".
        this.source = this.source.replaceAll(" +!", "!");
        this.source = this.source.replaceAll("[ \t]*\n","\n");
        MarkdownElement[] elements = BinuMarkdown.parseMarkdown(Constants.mConfig.mBaseUrl, this.source);
        MarkdownRenderer renderer= new MarkdownRenderer(this, style, imageLoaders, Constants.mConfig.mBaseUrl);
        renderedText = renderer.render(elements);
        Linkify.addLinks(renderedText, Linkify.EMAIL_ADDRESSES);
        super.setText(renderedText, TextView.BufferType.SPANNABLE);
        // Images load only when the developer setting allows them; the first loader gets index 0
        // and passes the chain on.
        if (!imageLoaders.isEmpty() && Util.showImage) {
            imageLoaders.get(0).loadInto(this, renderedText, imageLoaders, 0);
        }

    }
}
