/*
 * The constructor reads the divider colour and height, defaulting to light grey and 1, and builds
 * an item style by cloning itself and parsing the item section. apply is called with the
 * RecyclerView, an item's view group or the layout manager. It sets, in turn, background, padding
 * and a divider decoration, item background, padding and height, or orientation. The nested
 * decoration draws a divider strip below each visible child.
 */
package nu.bi.coreapp.styles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.SimpleArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import nu.bi.coreapp.Util;

/**
 * ListStyle 
 * 
 * Contains styling for a list view and optionally for each item inside
 * the list.
 */
public class ListStyle extends Style {

	/**
	 * Draws a fixed-height divider under each visible child across the parent's width inside its
	 * padding; it paints over the items and reserves no space for the divider.
	 */
	public static class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
	    
	    public Drawable divider;
	    public int dividerHeight;
	 
	    public SimpleDividerItemDecoration(Context context, int h) {
	        // This constructor always uses light grey.
	        divider = new ColorDrawable(Color.LTGRAY);
	        dividerHeight = h;
	    }
	 
	    public SimpleDividerItemDecoration(Context ctx, int orientation, Drawable dr, int h) {
	        divider = dr;
	        dividerHeight = h;
	    }
	 
	    @Override
	    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
	        int left = parent.getPaddingLeft();
	        int right = parent.getWidth() - parent.getPaddingRight();
	 
	        int childCount = parent.getChildCount();
	        for (int i = 0; i < childCount; i++) {
	            View child = parent.getChildAt(i);
	            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
	 
	            // The strip starts just below the child's bottom margin, e.g. a bottom of 100 with
	            // margin 8 and height 1 covers 108 to 109.
	            int top = child.getBottom() + params.bottomMargin;
	            int bottom = top + dividerHeight;
	 
	            divider.setBounds(left, top, right, bottom);
	            divider.draw(c);
	        }
	    }
	}

    public SimpleDividerItemDecoration mItemDecoration;
    public int dividerColor;
    public int dividerHeight;
    public int orientation = LinearLayoutManager.VERTICAL;

    public SimpleArrayMap<String, Style> itemStyles;

	public ListStyle(String name) {
        super("list." + name);
        // These defaults are kept when the style has no attributes.
        this.dividerColor = Color.parseColor("lightgray");
        this.dividerHeight = 1;
        
        if(styleAttrs == null)
	        return;

        this.dividerColor = getColor("divider", styleAttrs, this.dividerColor);
        // divider-height goes to the decoration unconverted, so it is in pixels, not dp.
        this.dividerHeight = getInt("divider-height", styleAttrs, this.dividerHeight);

        this.itemStyles = new SimpleArrayMap<>();
        try {
            // The clone starts from this style's parsed values, so the item section overrides only
            // what it names.
            ListStyle s = (ListStyle) this.clone();
            s.parse("list." + name + ".item");
            this.itemStyles.put("item", s);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
	}

    @Override
    public void apply(Object view) {

        // RecyclerView is itself a ViewGroup, so it must be tested before the item branch.
        if(view instanceof RecyclerView) {

            RecyclerView rv = (RecyclerView)view;
            rv.setBackgroundColor(this.mBGColor);
            rv.setPadding(  Util.dpToPixel(mPaddingLeft),
                            Util.dpToPixel(mPaddingTop),
                            Util.dpToPixel(mPaddingRight),
                            Util.dpToPixel(mPaddingBottom));
            // Each call creates and adds a new decoration to the view; the field only holds the
            // latest one.
            this.mItemDecoration = new SimpleDividerItemDecoration(rv.getContext(), this.orientation, new ColorDrawable(this.dividerColor), this.dividerHeight);
            rv.addItemDecoration(this.mItemDecoration);
            rv.getLayoutParams();
        } else if (view instanceof ViewGroup) {
            // itemStyles is only built when the list style had attributes; else items take this style.
            ListStyle s = this.itemStyles == null ? this : (ListStyle) this.itemStyles.get("item");
            ViewGroup v = (ViewGroup) view;
            v.setBackgroundColor(s.mBGColor);
            v.setPadding(   Util.dpToPixel(s.mPaddingLeft),
                            Util.dpToPixel(s.mPaddingTop),
                            Util.dpToPixel(s.mPaddingRight),
                            Util.dpToPixel(s.mPaddingBottom));
            // Negative heights are layout constants and pass through; others are dp scaled to
            // pixels.
            if(s.mHeight < 0)
                v.getLayoutParams().height = s.mHeight;
            else
                v.getLayoutParams().height = Util.dpToPixel(s.mHeight);
        } else if (view instanceof LinearLayoutManager) {
            // A GridLayoutManager is a LinearLayoutManager, so it also takes this branch.
            LinearLayoutManager s = (LinearLayoutManager)view;
            s.setOrientation(this.orientation);
        }
    }
}
