/*
 * Sets up the marker brush on the Brush base class. The paint is an anti-aliased stroke with
 * square caps and bevel joins, and every colour is forced to half alpha.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;

/**
 * The marker: a half-transparent, flat-ended stroke, 6 to 48 dp wide.
 */
public class MarkerBrush extends Brush {

    public MarkerBrush(Context context) {
        super(context, 6, 48);
    }

    @Override
    protected Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeJoin(Paint.Join.BEVEL);
        return paint;
    }

    @Override
    public void setColor(int color) {
        // This keeps the RGB bits and replaces alpha with 0x80, so opaque red 0xFFFF0000 becomes
        // 0x80FF0000.
        super.setColor((color & 0x00FFFFFF) | 0x80000000);
    }
}
