/*
 * Draws a horizontal rule in place of the spanned text. getSize claims the rest of the line and
 * sets the line height from thickness and offset. draw paints a filled bar of that thickness
 * centred vertically in the line, using the span's own paint built from the given colour.
 */
package nu.bi.coreapp.styles;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class HorizontalLineSpan extends ReplacementSpan {

    public int thickness;
    public int offset;
    public Paint paint;

    public HorizontalLineSpan(int color, int lineWidth, int lineOffset) {
        paint = new Paint();
        paint.setColor(color);
        thickness = lineWidth;
        offset = lineOffset;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if(fm != null) {
            // Height above the baseline is thickness plus offset, e.g. 2 and 4 give an ascent of
            // -6, with nothing below the baseline.
            fm.ascent = -this.thickness-offset;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        // Claims the widest possible width so the rule runs across the rest of the line.
        return Integer.MAX_VALUE;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // ignore the text and just draw the line through the vertical middle
        int centerY = (bottom + top) / 2;

        // Integer halving: a thickness of 3 gives 1 either side of centre, a bar 2 pixels tall;
        // even thicknesses come out exact.
        int halfWay = this.thickness / 2;
        canvas.drawRect(x, centerY - halfWay, Integer.MAX_VALUE, centerY + halfWay, this.paint);
    }
}
