/*
 * Holds card-list styling: columns, orientation, card elevation and corner radius, read from style
 * attributes under a "cards." name. The constructor derives an item style by cloning itself,
 * parsing the item section and then overriding elevation and radius from item.-prefixed
 * attributes. apply styles whichever object it receives. A CardView gets the item style's colour,
 * padding, margins, elevation and radius, and a grid or staggered-grid layout manager gets the
 * span count and orientation.
 */
package nu.bi.coreapp.styles;

import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.collection.SimpleArrayMap;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.Locale;

import nu.bi.coreapp.Util;

public class CardStyle extends Style {

    public int spanCount = 1;
    public int orientation = LinearLayoutManager.VERTICAL;
    public float elevation = 4;
    public float cornerRadius = 4;
    public float maxElevation = 4;
    public SimpleArrayMap<String, Style> itemStyles;

    public CardStyle(String name) {

        super("cards." + name);

        // With no attributes the defaults stand, itemStyles stays null and cards take this style.
        if(styleAttrs == null)
            return;

        // columns sets the span count, defaulting to 1 for a single column.
        spanCount = getInt("columns", styleAttrs, 1);

        String layout = getString("orientation", styleAttrs, "vertical").toLowerCase(Locale.ROOT);
        // Only horizontal selects horizontal; any other or missing value gives vertical.
        switch (layout) {
            case "horizontal":
                orientation = LinearLayoutManager.HORIZONTAL;
                break;
            default:
                orientation = LinearLayoutManager.VERTICAL;
                break;
        }

        itemStyles = new SimpleArrayMap<>();
        try {
            // The clone starts with this style's already-parsed values, so the item section only
            // needs to list what differs.
            CardStyle s = (CardStyle) this.clone();
            s.parse("cards." + name + ".item");
            itemStyles.put("item", s);

            // Read from the outer style's attributes with an item. prefix, each falling back to
            // the outer style's own value when absent.
            s.cornerRadius = getFloat("item.corner-radius", styleAttrs, cornerRadius);
            s.elevation = getFloat("item.elevation", styleAttrs, elevation);
            s.maxElevation = getFloat("item.max-elevation", styleAttrs, maxElevation);

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

	@Override
	public void apply(Object view) {

        if(view instanceof CardView) {

            // All values applied below come from this item style, not from the outer card style.
            CardStyle itemStyle = itemStyles == null ? this : (CardStyle)itemStyles.get("item");

            CardView cardView = (CardView) view;
            cardView.setCardBackgroundColor(itemStyle.mBGColor);
            // Compat padding keeps room for the shadow inside the card's bounds on every platform
            // level.
            cardView.setUseCompatPadding(true);
            // Padding and margins are stored in dp and converted to pixels here.
            cardView.setPadding(   Util.dpToPixel(itemStyle.mPaddingLeft),
                                    Util.dpToPixel(itemStyle.mPaddingTop),
                                    Util.dpToPixel(itemStyle.mPaddingRight),
                                    Util.dpToPixel(itemStyle.mPaddingBottom));
            cardView.setCardElevation(itemStyle.elevation);
            cardView.setMaxCardElevation(itemStyle.maxElevation);
            cardView.setRadius(itemStyle.cornerRadius);

            // LinearLayout params carry the margins; the card matches its parent's width and wraps
            // its content height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(  Util.dpToPixel(itemStyle.mMarginLeft),
                            Util.dpToPixel(itemStyle.mMarginTop),
                            Util.dpToPixel(itemStyle.mMarginRight),
                            Util.dpToPixel(itemStyle.mMarginBottom));
            cardView.setLayoutParams(lp);
        } else if (view instanceof GridLayoutManager) {
            GridLayoutManager s = (GridLayoutManager)view;
            s.setSpanCount(spanCount);
            s.setOrientation(orientation);
        } else if (view instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager s = (StaggeredGridLayoutManager) view;
            s.setSpanCount(spanCount);
            s.setOrientation(orientation);
        }
    }
}
