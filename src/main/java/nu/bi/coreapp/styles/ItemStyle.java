/*
 * Applies an item style, named under "item.", to a view group by setting its height and background
 * colour.
 */
package nu.bi.coreapp.styles;

import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import nu.bi.coreapp.Util;

public class ItemStyle extends Style {

	public ItemStyle(String name) {
        super("item." + name);
	}

	@Override
	public void apply(Object v) {
		
		if(v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            // Negative heights are layout constants such as MATCH_PARENT and WRAP_CONTENT and pass
            // through unconverted; other values are dp scaled to pixels. The view must already
            // have layout params.
            if (this.mHeight < 0)
                viewGroup.getLayoutParams().height = this.mHeight;
            else
                viewGroup.getLayoutParams().height = Util.dpToPixel(this.mHeight);
            // A card keeps its rounded background and takes the colour into it
            if (viewGroup instanceof CardView)
                ((CardView) viewGroup).setCardBackgroundColor(this.mBGColor);
            else
                viewGroup.setBackgroundColor(this.mBGColor);
        }
    }
}
