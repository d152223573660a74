/*
 * An image view that shows a ProgressDrawable ring, either spinning (indeterminate) or filled to a
 * percentage. show() waits 500 ms before the bar appears, and hide() keeps an already visible bar
 * on screen until 500 ms have passed since it appeared, so short tasks never flash it. The two
 * runnables hold the pending state changes, and each show or hide call cancels both before
 * scheduling anything new. onVisibilityChanged attaches the drawable and starts or stops its
 * animation to follow visibility.
 */
package es.calvinex.stickereditor.editor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Date;

import es.calvinex.stickereditor.R;
import unnamed.ProgressDrawable;

@SuppressWarnings("all")
public class ProgressBar extends AppCompatImageView {

    public ProgressDrawable drawable;

    public boolean indeterminate;

    public int progress;

    /**
     * Wall-clock time in milliseconds at which showRunnable made the bar visible. hide() uses it.
     */
    public long startTime;
    /**
     * Records the last request made by show() or hide(), not whether the bar is currently visible.
     */
    public boolean requested;

    public Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(VISIBLE);
            startTime = new Date().getTime();
        }
    };

    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public ProgressBar(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ProgressBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initAttributes(context, attrs, style);
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        drawable = new ProgressDrawable(getContext());

        // This is 2.5 dp rounded to whole pixels. For example, a density of 3 gives 7.5, which
        // rounds to 8 px.
        float strokeWidth = Math.round(2.5f * getResources().getDisplayMetrics().density);
        int color = Color.WHITE;

        if (null != attrs) {
            // Indices are positions in R.styleable.ProgressBar and must follow that array's
            // order. Without attrs, indeterminate keeps its field default of false.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyleAttr, 0);
            color = ta.getColor(2, color);
            strokeWidth = ta.getDimension(3, strokeWidth);
            // When attrs are present but this attribute is missing, the bar defaults to
            // indeterminate.
            indeterminate = ta.getBoolean(0, true);
            progress = ta.getInteger(1, 0);
            ta.recycle();
        }

        ProgressDrawable.Ring ring = drawable.ring;
        // A single-color ring.
        ring.colors = new int[]{color};
        ring.setColorIndex(0);
        ring.setColorIndex(0);
        drawable.invalidateSelf();

        // Both the ring's stored width and its paint are updated.
        ring.strokeWidth = strokeWidth;
        ring.paint.setStrokeWidth(strokeWidth);
        drawable.invalidateSelf();
    }

    /**
     * Converts a percentage to a fraction, so 40 becomes 0.4. In indeterminate mode the value is
     * only stored, and setIndeterminate(false) applies it later.
     */
    public void setProgress(int progress) {
        this.progress = progress;

        if (!indeterminate) {
            drawable.ring.progress = this.progress / 100f;
            drawable.invalidateSelf();
        }
    }

    /**
     * If a show is still pending, cancelling it means the bar never appears.
     */
    public void hide() {
        removeCallbacks(showRunnable);
        removeCallbacks(hideRunnable);

        requested = false;

        if (getVisibility() == VISIBLE) {
            // keeps the bar on screen for at least 500 ms once shown
            long diff = 500 - (new Date().getTime() - startTime);
            if(diff > 0) {
                postDelayed(hideRunnable, diff);
            } else {
                setVisibility(GONE);
            }
        }
    }

    public boolean isShowing() {
        return requested;
    }

    /**
     * If the bar is already visible, this only cancels a pending hide.
     */
    public void show() {
        removeCallbacks(showRunnable);
        removeCallbacks(hideRunnable);

        requested = true;

        if (getVisibility() != VISIBLE) {
            postDelayed(showRunnable, 500);
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;

        if (this.indeterminate) {
            drawable.start();
        } else {
            drawable.stop();
        }

        // Reapplies the stored progress, which has an effect when switching to determinate mode.
        setProgress(progress);
    }

    public ProgressDrawable getProgressDrawable() {
        return drawable;
    }

    /**
     * The drawable is only attached here once the bar first becomes visible. Its animation runs
     * only while the bar is visible and indeterminate.
     */
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == VISIBLE) {
            setImageDrawable(drawable);

            if (indeterminate) {
                drawable.start();
            }

            drawable.setVisible(true, false);

        } else if(drawable != null) {
            drawable.stop();
            drawable.setVisible(false, false);
        }
    }
}
