package unnamed;

import android.content.Context;
import android.graphics.Paint;

/**
 * The normal brush: a solid round stroke, 1 to 24 dp wide.
 */
public class PenBrush extends Brush {

    public PenBrush(Context context) {
        super(context, 1, 24);
    }

    @Override
    protected Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }
}
