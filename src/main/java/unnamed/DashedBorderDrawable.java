/*
 * Draws a grey dashed rectangle inset within its bounds, with dash and gap lengths scaled from the
 * stroke width.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A dashed rectangle along the bounds, as the frame of the editing area.
 */
public class DashedBorderDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float strokeWidth;

    public DashedBorderDrawable(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xFF9E9E9E);
        // Dashes are three stroke widths long with gaps of two, e.g. a width of 4 gives 12 on and
        // 8 off.
        paint.setPathEffect(new DashPathEffect(new float[]{strokeWidth * 3f, strokeWidth * 2f}, 0));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // A stroke is centred on its line, so insetting by half the width keeps the whole stroke
        // inside the bounds.
        float half = strokeWidth / 2f;
        canvas.drawRect(b.left + half, b.top + half, b.right - half, b.bottom - half, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the gaps and the interior show what lies beneath.
        return PixelFormat.TRANSLUCENT;
    }
}
