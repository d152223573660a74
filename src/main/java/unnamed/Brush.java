package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws one stroke at a time: start, touchStart, then colour and width (they apply to the stroke
 * just begun), touchMove, touchEnd, finishStroke. draw shows only the stroke in progress.
 */
public abstract class Brush {

    private final float density;
    private final float minWidthDp;
    private final float maxWidthDp;
    private Path path;
    private Paint paint;
    private float lastX;
    private float lastY;

    protected Brush(Context context, float minWidthDp, float maxWidthDp) {
        density = context.getResources().getDisplayMetrics().density;
        this.minWidthDp = minWidthDp;
        this.maxWidthDp = maxWidthDp;
    }

    /** The paint of a new stroke of this brush. */
    protected abstract Paint newPaint();

    public void start() {
        path = new Path();
        paint = newPaint();
    }

    public void touchStart(float x, float y) {
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /** 0 gives the brush's thinnest stroke, 1 its widest. */
    public void setStrokeWidth(float fraction) {
        paint.setStrokeWidth((minWidthDp + (maxWidthDp - minWidthDp) * fraction) * density);
    }

    public void touchMove(float x, float y) {
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
    }

    public void touchEnd(float x, float y) {
        path.lineTo(x, y);
    }

    public DrawnStroke finishStroke() {
        DrawnStroke stroke = new DrawnStroke(path, paint);
        path = null;
        paint = null;
        return stroke;
    }

    public void draw(Canvas canvas) {
        if (path != null) {
            canvas.drawPath(path, paint);
        }
    }
}
