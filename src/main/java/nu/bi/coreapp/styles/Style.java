/*
 * Holds the box and text settings shared by every style kind and reads them from the parsed
 * stylesheet. The constructor calls parse, which strips the name and looks up each property
 * through getString and the typed getters, using the current field value as the fallback.
 * getString asks Stylesheet for "<name>.<key>" and then "default.<key>". getInt, getFloat and
 * getColor parse that text and, on failure, log and return the default. Subclasses supply
 * apply(Object) to push the result onto their views, and the static maps turn stylesheet names
 * into span and gravity values.
 */
package nu.bi.coreapp.styles;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;

import androidx.collection.SimpleArrayMap;

import org.json.JSONObject;

import static java.lang.String.format;

/**
 * Field initializers here run before the constructor body calls parse, so the values below are the
 * fallbacks parse starts from. Subclass field initializers run only after parse returns.
 */
public abstract class Style implements Cloneable {
    /**
     * Text size used wherever an ElementStyle is given size -1.
     */
    public static final int mBaseTextSize = 8;
    public JSONObject styleAttrs;

    /**
     * Shared span instances, one per font-style name. MarkdownStyle matches them by identity, so
     * entries must stay the same objects.
     */
    public static final SimpleArrayMap<String, Object> ftMap = new SimpleArrayMap<>();
    static {
        ftMap.put("normal", new android.text.style.StyleSpan(Typeface.NORMAL));
        ftMap.put("bold", new android.text.style.StyleSpan(Typeface.BOLD));
        ftMap.put("italic", new android.text.style.StyleSpan(Typeface.ITALIC));
        ftMap.put("bold-italic", new android.text.style.StyleSpan(Typeface.BOLD_ITALIC));
        ftMap.put("strike-through", new android.text.style.StrikethroughSpan());
    }

    public static final SimpleArrayMap<String, Integer> taMap = new SimpleArrayMap<>();
    static {
        taMap.put("left", Gravity.LEFT);
        taMap.put("center", Gravity.CENTER_HORIZONTAL);
        taMap.put("right", Gravity.RIGHT);
    }

    public static final SimpleArrayMap<String, Integer> gravityMap = new SimpleArrayMap<>();
    static {
        gravityMap.put("top", Gravity.TOP);
        gravityMap.put("center", Gravity.CENTER);
        gravityMap.put("center-vertical", Gravity.CENTER_VERTICAL);
        gravityMap.put("middle", Gravity.CENTER_VERTICAL);
        gravityMap.put("center-horizontal", Gravity.CENTER_HORIZONTAL);
        gravityMap.put("bottom", Gravity.BOTTOM);
    }

    public String mName;

    public int mColor = android.graphics.Color.parseColor("black");
    public int mBGColor = android.graphics.Color.parseColor("lightgray");

    public String mTextAlign = "left";

    public int mMarginLeft = 8;
    public int mMarginRight = 8;
    public int mMarginTop = 8;
    public int mMarginBottom = 8;

    public int mPaddingLeft = 8;
    public int mPaddingRight = 16;
    public int mPaddingTop = 8;
    public int mPaddingBottom = 8;

    public int mFontSize = Style.mBaseTextSize;

    public int mWidth;
    public int mHeight;

    public Object mStyleSpan = null;

    public String mFontFamily = "sans-serif";

    public String imgOpt = "c_limit,q_60";

    public Style(String name) {
        this.parse(name);
    }

    /**
     * The default is formatted as "#RRGGBB" so it can pass through getString as text. Only the low
     * 24 bits are kept and alpha is dropped: 0xFF000000 becomes "#000000" and parses back to
     * opaque black. An unparsable value is logged, and the default is returned with its original
     * alpha.
     */
    public int getColor(String key, JSONObject styleAttrs, int _default) {
        try {
            String htmlcol = format("#%06X", (0xFFFFFF & _default));
            return Color.parseColor(getString(key, styleAttrs, htmlcol));
        } catch(Exception e) {
            Log.e("Style", format("getColor: %s\n%s", key, e.toString()));
        }
        return _default;
    }

    public float getFloat(String key, JSONObject styleAttrs, float _default) {
        try {
            // The default makes a round trip through its string form, so a missing key returns the
            // same value; for example, 1.0f goes through "1.0".
            return Float.parseFloat(getString(key, styleAttrs, Float.toString(_default)));
        } catch(Exception e) {
            Log.e("Style", format("getFloat: %s\n%s", key, e.toString()));
        }
        return _default;
    }

    /**
     * Applies the style to a view or layout manager; each style knows the objects it styles.
     */
    public abstract void apply(Object o);

    public String getImgOpt() { return imgOpt; }

    public int getInt(String key, JSONObject styleAttrs, int _default) {
        try {
            return Integer.parseInt(getString(key, styleAttrs, Integer.toString(_default)));
        } catch(Exception e) {
            Log.e("Style", format("getInt: %s\n%s", key, e.toString()));
        }
        return _default;
    }

    /**
     * styleAttrs is not read here. The value comes only from Stylesheet, first under this style's
     * name and then under "default", and each lookup can inherit from higher levels of the tree.
     */
    public String getString(String key, JSONObject styleAttrs, String _default) {
        String value = Stylesheet.getString(mName + "." + key);

        if(value == null) {
            value = Stylesheet.getString("default." + key);
        }
        return value != null ? value : _default;
    }

    public void parse(String styleName) {
        // replaceAll takes a regex, so the dot matches any one character before "default". For
        // example, "md.default" becomes "md".
        mName = styleName.replaceAll(".default", "");

        styleAttrs = Stylesheet.getJSONObject(this.mName);

        // mWidth and mHeight have no initializer, so their fallback is 0.
        mWidth = getInt("width", styleAttrs, mWidth);
        mHeight = getInt("height", styleAttrs, mHeight);

        mColor = getColor("color", styleAttrs, mColor);
        mBGColor = getColor("background-color", styleAttrs, mBGColor);

        // The fallback here is always "left", not the field value.
        mTextAlign = getString("text-align", styleAttrs, "left");

        // The "margin" shorthand sets all four sides first, and then each side key can override
        // it. With margin 4 and margin-top 12, the left, right, top and bottom margins are 4, 4,
        // 12 and 4.
        mMarginLeft = getInt("margin", styleAttrs, 8);
        mMarginRight = mMarginLeft;
        mMarginTop = mMarginLeft;
        mMarginBottom = mMarginLeft;

        mMarginLeft = getInt("margin-left", styleAttrs, mMarginLeft);
        mMarginRight = getInt("margin-right", styleAttrs, mMarginRight);
        mMarginTop = getInt("margin-top", styleAttrs, mMarginTop);
        mMarginBottom = getInt("margin-bottom", styleAttrs, mMarginBottom);

        // Padding follows the same two steps. This replaces the field default of 16 for the right
        // side with the shorthand value, which is 8 when unset.
        mPaddingLeft = getInt("padding", styleAttrs, 8);
        mPaddingRight = mPaddingLeft;
        mPaddingTop = mPaddingLeft;
        mPaddingBottom = mPaddingLeft;

        mPaddingLeft = getInt("padding-left", styleAttrs, mPaddingLeft);
        mPaddingRight = getInt("padding-right", styleAttrs, mPaddingRight);
        mPaddingTop = getInt("padding-top", styleAttrs, mPaddingTop);
        mPaddingBottom = getInt("padding-bottom", styleAttrs, mPaddingBottom);

        mFontSize = getInt("font-size", styleAttrs, mFontSize);
        // An unknown font-style name gives null from ftMap.
        mStyleSpan = ftMap.get(getString("font-style", styleAttrs, "normal"));
        mFontFamily = getString("font-family", styleAttrs, mFontFamily);

        imgOpt = getString("binuImgOpt", styleAttrs, imgOpt);
    }
}
