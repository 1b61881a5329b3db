/*
 * Turns stylesheet settings into text spans and view settings for rendered markdown. The
 * constructor first fills a table of per-tag ElementStyle defaults scaled from the base text size.
 * When a stylesheet is loaded, it then replaces each entry with values read through the inherited
 * Style lookups under keys such as "h1.font-size". apply(buf, element, ...) is called per markdown
 * element: it either picks one table entry by element type, which applyFontSpans lays over the
 * whole buffer, or adds a link or rule span instead. apply(Object) styles the MarkdownView itself
 * with the box settings read by Style.parse, plus maxLines, verticalAlign and lineSpace.
 */
package nu.bi.coreapp.styles;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;

import java.util.Arrays;
import java.util.regex.Pattern;

import nu.bi.binumarkdown.MarkdownElement;
import nu.bi.coreapp.MarkdownView;
import nu.bi.coreapp.Util;

public class MarkdownStyle extends Style {

    /**
     * Per-tag text settings. This is a non-static inner class, so it can only be made through a
     * MarkdownStyle instance. A background of -1 means no background span is added, and lineSpace
     * defaults to -1.
     */
    public class ElementStyle {

        public int size;
        public Object fontStyle;
        public String fontFamily;
        public int color;
        public int backgroundColor;
        public float lineSpace;

        public ElementStyle() {
            this(-1, Style.ftMap.get("normal"), null, -1, -1);
            this.lineSpace = -1;
        }
        public ElementStyle(int size, Object fontStyle) {
            this(size, fontStyle, null, -1, -1);
            this.lineSpace = -1;
        }
        /**
         * A size of -1 is replaced by Style.mBaseTextSize, so new ElementStyle() ends up with size
         * 8.
         */
        public ElementStyle(int size, Object fontStyle, String fontFamily, int color, int backgroundColor) {
            this.size = (size == -1) ? Style.mBaseTextSize : size;
            this.fontStyle = fontStyle;
            this.fontFamily = fontFamily;
            this.color = color;
            this.backgroundColor = backgroundColor;
            this.lineSpace = -1;
        }
        public ElementStyle(int size, Object fontStyle, String fontFamily, int color, int backgroundColor, float lineSpace) {
            this(size, fontStyle, fontFamily, color, backgroundColor);
            this.lineSpace = lineSpace;
        }
    }

    /**
     * Each name is both a key of styles and the prefix of the stylesheet keys read for it in the
     * constructor. A name listed here needs a default entry in styles, because the loop reads
     * styles.get(tag) fields.
     */
    public static final String[] tagNames = { "h1", "h2", "h3", "h4", "h5", "h6", "p", "code", "em", "em2", "em3", "strike-through" };
    public static final Pattern linkPattern = Pattern.compile("^http[s]?://[^/]+/(binu-http[s]?:/)(.+)$");

    public SimpleArrayMap<String, ElementStyle> styles;

    /**
     * Field initializers run after the Style constructor, and so after parse, but before the body
     * below. This means baseStyle.size is already 8 when the heading sizes are scaled from it.
     */
    public ElementStyle baseStyle = new ElementStyle();

    public int maxLines = 0;
    public String verticalAlign = "top";

    public float lineSpace = 1;

    public MarkdownStyle(String name){
        super("md." + name);

        styles = new SimpleArrayMap<String, ElementStyle>();

        // Base paragraph style
        styles.put("p", new ElementStyle());
        // Sizes truncate toward zero. With a base of 8, h1 is (int)12.8 = 12, h2 is 11, h3 is 10,
        // h4 is 9, h5 is (int)8.8 = 8, and code below is (int)6.4 = 6.
        styles.put("h1", new ElementStyle((int)(1.6f * baseStyle.size), Style.ftMap.get("bold"), null, android.graphics.Color.parseColor("blue"), -1));
        styles.put("h2", new ElementStyle((int)(1.4f * baseStyle.size), Style.ftMap.get("bold") ));
        styles.put("h3", new ElementStyle((int)(1.3f * baseStyle.size), Style.ftMap.get("bold") ));
        styles.put("h4", new ElementStyle((int)(1.2f * baseStyle.size), Style.ftMap.get("bold") ));
        styles.put("h5", new ElementStyle((int)(1.1f * baseStyle.size), Style.ftMap.get("bold") ));
        styles.put("h6", new ElementStyle(baseStyle.size, Style.ftMap.get("bold-italic")));
        styles.put("code", new ElementStyle((int)(0.8f * baseStyle.size), Style.ftMap.get("normal"), "monospace", android.graphics.Color.parseColor("black"), android.graphics.Color.parseColor("lightgray")));
        styles.put("em", new ElementStyle(baseStyle.size, Style.ftMap.get("italic")));
        styles.put("em2", new ElementStyle(baseStyle.size, Style.ftMap.get("bold")));
        styles.put("em3", new ElementStyle(baseStyle.size, Style.ftMap.get("bold-italic")));
        styles.put("strike-through", new ElementStyle(baseStyle.size, Style.ftMap.get("strike-through")));

        // parse leaves styleAttrs null only when no stylesheet tree is loaded. The lookups below
        // go to Stylesheet directly and do not read styleAttrs.
        if(styleAttrs == null) {
            // Markdown style attributes are null, we'll use the defaults
            return;
        }

        for(String tag : Arrays.asList(MarkdownStyle.tagNames)) {

            // getString prefixes each key with the style name. For the style "md.message" this
            // reads "md.message.h1.font-size", then "default.h1.font-size", and otherwise keeps
            // the table default.
            int size = getInt(tag + ".font-size", styleAttrs, styles.get(tag).size);
            String fontStyle = "normal";

            // Turns the default's span object back into its name by identity. This works because
            // every entry shares the single instances held in ftMap; with no match the name stays
            // "normal".
            for(int j = 0; j < Style.ftMap.size(); j++) {
                if(Style.ftMap.valueAt(j) == styles.get(tag).fontStyle) {
                    fontStyle = Style.ftMap.keyAt(j);
                    break;
                }
            }

            fontStyle = getString(tag + ".font-style", styleAttrs, fontStyle);
            String fontFamily = getString(tag + ".font-family", styleAttrs, styles.get(tag).fontFamily);
            int color = getColor(tag + ".color", styleAttrs, styles.get(tag).color);
            int backgroundColor = getColor(tag + ".background-color", styleAttrs, styles.get(tag).backgroundColor);
            float lineSpace = getFloat(tag + ".line-space", styleAttrs, styles.get(tag).lineSpace);

            // An unknown font-style name makes ftMap return null, and applyFontSpans then adds no
            // style span for that tag.
            styles.put(tag, new ElementStyle(size, Style.ftMap.get(fontStyle), fontFamily, color, backgroundColor, lineSpace));
        }

        // These read keys on the style itself, such as "md.message.max-lines", rather than per-tag
        // keys.
        maxLines = getInt("max-lines", styleAttrs, maxLines);
        verticalAlign = getString("vertical-align", styleAttrs, verticalAlign);

        lineSpace = getFloat("line-space", styleAttrs, lineSpace);
    }

    /**
     * Every span covers the whole buffer with SPAN_EXCLUSIVE_EXCLUSIVE, so text later inserted at
     * either end is not covered. The size is in dip because the second argument is true. The
     * foreground span is added for whatever color is set, while the background span is skipped for
     * -1.
     */
    public static void applyFontSpans(SpannableStringBuilder buf, ElementStyle s) {
        buf.setSpan(new AbsoluteSizeSpan(s.size, true), 0, buf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(s.fontStyle != null) {
            // A fresh StyleSpan is made from the shared one's style, because setting one span
            // object again on the same text only moves it. fontStyle must be a StyleSpan for this
            // cast.
            buf.setSpan(new StyleSpan(((StyleSpan)s.fontStyle).getStyle()), 0, buf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if(s.fontFamily != null) {
            buf.setSpan(new TypefaceSpan(s.fontFamily), 0, buf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        buf.setSpan(new ForegroundColorSpan(s.color), 0, buf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(s.backgroundColor != -1) {
            buf.setSpan(new BackgroundColorSpan(s.backgroundColor), 0, buf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Chooses a style by element type. Only the branches that break out of the switch get font
     * spans. Link and rule branches add their own span and return, and any other type is left
     * untouched.
     */
    public void apply(SpannableStringBuilder buf, MarkdownElement e, ImageSpan img, String base_url) {
        ElementStyle s = null;

        switch(e.getType()) {
            case HEADER:
                // The level attribute must parse as an integer, and only levels 1 to 6 have
                // entries in styles.
                int level = Integer.parseInt(e.getAttr("level"));
                s = this.styles.get(new StringBuilder().append("h").append(Integer.toString(level)).toString());
                break;
            case PARAGRAPH:
            case LIST_ITEM:
                // A paragraph or list item whose text already holds an image span gets no
                // paragraph spans at all.
                if(buf.getSpans(0, buf.length(), ImageSpan.class).length > 0) {
                    return;
                }
                s = this.styles.get("p");
                break;
            case CODE_SPAN:
                s = this.styles.get("code");
                break;
            case EMPHASIS:
                s = this.styles.get("em");
                break;
            case DOUBLE_EMPHASIS:
                s = this.styles.get("em2");
                break;
            case TRIPLE_EMPHASIS:
                s = this.styles.get("em3");
                break;
            case STRIKETHROUGH:
                s = this.styles.get("strike-through");
                break;
            case LINK:
                String link = linkPattern.matcher(e.getAttr("link")).replaceAll("$1/$2");

                String.format("apply: orig=[%s] base=[%s] url=[%s]", e.getAttr("link"), base_url, link);

                // Links that neither start with the base url nor
                // with the prefix "binu-" are external
                boolean ext = !(link.startsWith(base_url) || link.startsWith("binu-"));

                // Links rewritten above start with "binu-", so they always get an InternalURLSpan.
                buf.setSpan(ext ? new ExternalURLSpan(link) : new InternalURLSpan(link), 0, buf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return;
            case HRULE:
                buf.setSpan(new HorizontalLineSpan(android.graphics.Color.GRAY, Util.dpToPixel(1), Util.dpToPixel(8)), 0, buf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return;
            default:
                return;
        }

        MarkdownStyle.applyFontSpans(buf, s);
    }

    /**
     * Only a MarkdownView is styled, and any other object is ignored. Margins are set only when
     * the view's layout params are RelativeLayout or LinearLayout params.
     */
    public void apply(Object v) {
        if(v instanceof MarkdownView) {
            TextView elem = (MarkdownView) v;
            elem.setTextColor(this.mColor);
            elem.setBackgroundColor(this.mBGColor);
            elem.setPadding(Util.dpToPixel(this.mPaddingLeft), Util.dpToPixel(this.mPaddingTop), Util.dpToPixel(this.mPaddingRight), Util.dpToPixel(this.mPaddingBottom));
            if(elem.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) elem.getLayoutParams()).setMargins(Util.dpToPixel(this.mMarginLeft), Util.dpToPixel(this.mMarginTop), Util.dpToPixel(this.mMarginRight), Util.dpToPixel(this.mMarginBottom));
            }else if(elem.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) elem.getLayoutParams()).setMargins(Util.dpToPixel(this.mMarginLeft), Util.dpToPixel(this.mMarginTop), Util.dpToPixel(this.mMarginRight), Util.dpToPixel(this.mMarginBottom));
            }
            // A maxLines of 0 leaves the view's own line limit in place.
            if(this.maxLines != 0) {
                elem.setMaxLines(this.maxLines);
            }
            // Both names must be keys of their maps, because a missing key gives null and the
            // operands are unboxed. For example, text-align "center" with vertical-align "middle"
            // gives CENTER_HORIZONTAL | CENTER_VERTICAL.
            elem.setGravity(Style.taMap.get(this.mTextAlign) | Style.gravityMap.get(this.verticalAlign));
            // Adds no extra spacing and multiplies the line height by lineSpace, so 1.5 gives one
            // and a half times the normal height.
            elem.setLineSpacing(0.0f, lineSpace);
        }
    }
}
