/*
 * Paints each text line's glyphs again with two wider paints, behind the real text: first a
 * blurred, filled shadow, then a stroked outline. Each paint copies the line paint's size,
 * typeface, scale and letter spacing at draw time. The x position recentres the line by measuring
 * it with trailing whitespace removed.
 */
package unnamed;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

/**
 * Draws an outline (and a blurred shadow of it) around each line's glyphs, behind the text. The
 * line is drawn centred, as the stickers' text is.
 */
public class OutlineSpan implements LineBackgroundSpan {
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OutlineSpan(int color, float outlineThickness, float shadowRadius) {
        outlinePaint.setColor(color);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // The stroke straddles the glyph edge, so twice the thickness leaves outlineThickness
        // showing outside each glyph.
        outlinePaint.setStrokeWidth(2 * outlineThickness);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        shadowPaint.setColor(color);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setStrokeWidth(2 * outlineThickness);
        shadowPaint.setStrokeJoin(Paint.Join.ROUND);
        // With a radius of zero or less the shadow gets no mask filter and draws as a sharp,
        // filled copy.
        if (shadowRadius > 0) shadowPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int start, int end, int lineNumber) {
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        // A line that is empty or holds only whitespace draws nothing.
        if (end <= start) return;
        // For example, left 0, right 300 and a measured width of 100 give x = 100.
        float x = left + (right - left - paint.measureText(text, start, end)) / 2f;
        // The shadow is drawn first so the outline lands on top of it.
        for (Paint p : new Paint[]{shadowPaint, outlinePaint}) {
            p.setTextSize(paint.getTextSize());
            p.setTypeface(paint.getTypeface());
            p.setTextScaleX(paint.getTextScaleX());
            p.setLetterSpacing(paint.getLetterSpacing());
            canvas.drawText(text, start, end, x, baseline, p);
        }
    }
}
