/*
 * A Drawable that strokes a single arc inside its bounds using the Ring's paint. A repeating
 * linear ValueAnimator runs from 0 to 1 every 1332 ms, stores its value in fraction and
 * invalidates. draw checks whether the animator is running to choose between the spinning arc and
 * the fixed progress sweep. start and stop only drive the animator; colours, width and progress
 * are set through the public ring.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A circular progress ring. While running (indeterminate) an arc spins and grows; otherwise a
 * sweep of ring.progress x 360 degrees is drawn from the top.
 */
public class ProgressDrawable extends Drawable implements Animatable {

    public static class Ring {
        public int[] colors;
        /**
         * draw uses this value to inset the arc bounds by half of it.
         */
        public float strokeWidth;
        /** 0..1 */
        public float progress;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Ring() {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * This reads colors[index], so colors must be assigned and index must lie within its
         * length.
         */
        public void setColorIndex(int index) {
            paint.setColor(colors[index]);
        }
    }

    public final Ring ring = new Ring();
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private final RectF arcBounds = new RectF();
    private float fraction;

    public ProgressDrawable(Context context) {
        animator.setDuration(1332);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            fraction = (float) a.getAnimatedValue();
            invalidateSelf();
        });
    }

    @Override
    public void draw(Canvas canvas) {
        // Insetting by half the stroke keeps the stroke's outer edge inside the bounds; width 4 on
        // 0..100 bounds gives an arc rect of 2..98.
        float inset = ring.strokeWidth / 2f;
        arcBounds.set(getBounds());
        arcBounds.inset(inset, inset);
        float start, sweep;
        if (animator.isRunning()) {
            // The start angle turns 720 degrees per cycle, beginning at the top (-90).
            start = fraction * 720f - 90f;
            // The sweep grows from 20 degrees to 270 at fraction 0.5 and shrinks back to 20, so
            // each cycle joins the next smoothly; at fraction 0.25 it is 20 + 250 x 0.707, about
            // 197.
            sweep = 20f + 250f * (float) Math.abs(Math.sin(Math.PI * fraction));
        } else {
            start = -90f;
            // For example, a progress of 0.5 sweeps 180 degrees clockwise from the top.
            sweep = ring.progress * 360f;
        }
        canvas.drawArc(arcBounds, start, sweep, false, ring.paint);
    }

    @Override
    public void start() {
        // The guard stops a repeated call from restarting a running cycle.
        if (!animator.isStarted()) animator.start();
    }

    @Override
    public void stop() {
        if (animator.isStarted()) animator.cancel();
        // Invalidating makes the next draw fall back to the static progress arc.
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        ring.paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ring.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
