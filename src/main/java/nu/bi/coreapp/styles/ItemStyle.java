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
            ViewGroup v2 = (ViewGroup) v;
            // Negative heights are layout constants such as MATCH_PARENT (-1) and WRAP_CONTENT
            // (-2). They pass through unconverted, and only positive values are dp.
            if (this.mHeight < 0)
                v2.getLayoutParams().height = this.mHeight;
            else
                v2.getLayoutParams().height = Util.dpToPixel(this.mHeight);
            // A card keeps its rounded background and takes the colour into it
            if (v2 instanceof CardView)
                ((CardView) v2).setCardBackgroundColor(this.mBGColor);
            else
                v2.setBackgroundColor(this.mBGColor);
        }
    }
}
