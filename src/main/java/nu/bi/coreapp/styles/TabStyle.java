/*
 * Reads tab-bar styling from the style entry named "tabs." plus the given name, keeping the field
 * defaults for attributes it does not find, and applies it to a Material TabLayout. The
 * constructor relies on styleAttrs having been filled by the Style superclass constructor before
 * reading colors and sizes. It then clones itself and has the clone parse the ".item" sub-entry,
 * storing it in items under the key "item". apply sets colors, indicator, padding and height on
 * the layout, then walks the tab views to set the font size on their TextViews.
 */
package nu.bi.coreapp.styles;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;

import com.google.android.material.tabs.TabLayout;

import nu.bi.coreapp.Util;

public class TabStyle extends Style {
    public int selectedColor = Color.parseColor("red");
    public int indicatorColor = Color.parseColor("green");
    public int indicatorHeight = 8;

    public int dividerColor = Color.parseColor("green");

    public int dividerThickness = 8;

    public SimpleArrayMap<String, Style> items;
    public TabStyle(String name) {
        super("tabs." + name);
        // With no attributes for this entry the constructor stops here, so the defaults stay in
        // place and items stays null.
        if (styleAttrs == null)
            return;
        selectedColor = getColor("selected-color", styleAttrs, selectedColor);
        // The "visible" attribute is read but not applied
        getString("visible", styleAttrs, "true").equalsIgnoreCase("true");
        indicatorColor = getColor("indicator-color", styleAttrs, indicatorColor);
        indicatorHeight = getInt("indicator-height", styleAttrs, indicatorHeight);

        dividerColor = getColor("divider-color", styleAttrs, dividerColor);
        dividerThickness = getInt("divider-thickness", styleAttrs, dividerThickness);

        items = new SimpleArrayMap<>();
        try {
            // Cloning gives the item style its own object, starting from the values already read
            // here, before parse reads the ".item" entry into it.
            TabStyle itemStyle = (TabStyle) this.clone();
            itemStyle.parse("tabs." + name + ".item");
            items.put("item", itemStyle);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void apply(Object o) {
        if (o instanceof TabLayout) {
            TabLayout tabLayout = (TabLayout)o;
            tabLayout.setTabTextColors(mColor, selectedColor);
            tabLayout.setBackgroundColor(mBGColor);
            tabLayout.setSelectedTabIndicatorColor(indicatorColor);
            tabLayout.setSelectedTabIndicatorHeight(Util.dpToPixel(indicatorHeight));
            tabLayout.setPadding(Util.dpToPixel(mPaddingLeft), Util.dpToPixel(mPaddingTop), Util.dpToPixel(mPaddingRight), Util.dpToPixel(mPaddingBottom));

            // Negative heights are the layout-param constants such as -1 (MATCH_PARENT) and -2
            // (WRAP_CONTENT), so they must be passed through unconverted; other values are treated
            // as dp, so 48 becomes 48 dp in pixels.
            if (mHeight < 0) {
                tabLayout.getLayoutParams().height = mHeight;
            } else {
                tabLayout.getLayoutParams().height = Util.dpToPixel(mHeight);
            }

            // Child 0 of the TabLayout is taken to be the strip holding one ViewGroup per tab.
            // Each TextView directly inside a tab gets mFontSize, which setTextSize(float) reads
            // as sp.
            ViewGroup tabs = (ViewGroup)tabLayout.getChildAt(0);
            for (int i = 0; i < tabs.getChildCount(); i++) {
                ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
                for (int k = 0; k < tab.getChildCount(); k++) {
                    View child = tab.getChildAt(k);
                    if (child instanceof TextView) {
                        TextView text = (TextView) child;
                        text.setTextSize(mFontSize);
                    }
                }
            }
        }
    }
}
