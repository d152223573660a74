/*
 * A vertical slider drawn as a downward-pointing triangle with a round thumb, where min sits at
 * the bottom of the track and max at the top. onMeasure derives the thumb radius and the track
 * ends from the measured size, and both drawing and touch handling map between progress and y
 * through those fields. Touches move the thumb and report the change with fromUser true; the
 * setters report with fromUser false, and only when the value changes. The listener also receives
 * start and stop callbacks for each touch gesture.
 */
package es.calvinex.stickereditor.editor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import es.calvinex.stickereditor.R;

@SuppressWarnings("all")
public class SeekBar extends View {

    public Paint strokePaint;
    public Paint fillPaint;
    public Path path;

    @ColorInt
    public int trackColor;
    @ColorInt
    public int thumbColor;

    public OnSeekBarChangeListener listener;

    public float trackTop, trackBottom;
    public float thumbRadius;
    public int min, max, progress;
    public boolean tracking;

    public SeekBar(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public SeekBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initAttributes(context, attrs, style);
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // The shadow layer on strokePaint applies to a path, not text. Hardware-accelerated
        // canvases on older platform versions don't draw such shadows, so the view uses a software
        // layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        path = new Path();

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.0f * getResources().getDisplayMetrics().density);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xffc0c0c0);
        // The shadow is 1.5 dp, capped at 25 px. For example, a density of 2 gives 3 px.
        float shadowRadius = Math.min(25, 1.5f * getResources().getDisplayMetrics().density);
        strokePaint.setShadowLayer(shadowRadius, 1, 1, Color.BLACK);


        if (null != attrs) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SeekBar, defStyleAttr, 0);
            // Indices 0, 4, 2, 1 and 3 of R.styleable.SeekBar hold the track color, thumb color,
            // min, max and progress. Without attrs, all of these keep their Java default of 0.
            trackColor = ta.getColor(0, 0xFFFCFCFC);
            thumbColor = ta.getColor(4, Color.WHITE);
            min = ta.getColor(2, 0);
            max = ta.getColor(1, 100);
            progress = ta.getColor(3, 0);
            ta.recycle();
        }
    }

    public final void notifyProgressChanged(boolean fromUser) {
        if (null != listener) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    /**
     * Maps progress linearly from trackBottom (at min) up to trackTop (at max) and rounds to a
     * whole pixel. For example, with track 20 to 220, min 0, max 100 and progress 25, the result
     * is 220 - 200 * 25 / 100 = 170.
     */
    private float getThumbPosition() {
        return Math.round(trackBottom - (trackBottom - trackTop) * (progress - min) / (max - min));
    }

    public int getMax() {
        return this.max;
    }

    public int getMin() {
        return this.min;
    }

    public int getProgress() {
        return this.progress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + thumbRadius;
        float bottom = getHeight() - thumbRadius - getPaddingBottom();

        path.reset();
        // The triangle has its base across the top between the paddings and its point at the
        // bottom center.
        path.moveTo((left + right) / 2.0f, bottom);
        path.lineTo(left, top);
        path.lineTo(right, top);
        path.lineTo((left + right) / 2.0f, bottom);

        fillPaint.setColor(trackColor);
        // The outline is drawn first with its shadow, then filled over with the same path, so only
        // the shadowed edge shows around the fill.
        canvas.drawPath(path, strokePaint);
        path.reset();
        path.moveTo((left + right) / 2.0f, bottom);
        path.lineTo(left, top);
        path.lineTo(right, top);
        path.lineTo((left + right) / 2.0f, bottom);
        fillPaint.setColor(trackColor);
        canvas.drawPath(path, fillPaint);

        // The thumb is three circles: a translucent halo 1.5 dp larger, a gray copy shifted 0.8 dp
        // right and down, and then the thumb color on top.
        fillPaint.setColor(0x60D0D0D0);
        canvas.drawCircle(
                getWidth() / 2, getThumbPosition(), thumbRadius + 1.5f * getResources().getDisplayMetrics().density, fillPaint);
        fillPaint.setColor(0xFFC0C0C0);
        canvas.drawCircle(
                getWidth() / 2 + 0.8f * getResources().getDisplayMetrics().density, getThumbPosition() + 0.8f * getResources().getDisplayMetrics().density, thumbRadius, fillPaint);
        fillPaint.setColor(thumbColor);
        canvas.drawCircle(
                getWidth() / 2, getThumbPosition(), thumbRadius, fillPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any width that is not exact becomes the default width plus horizontal padding, forced to
        // EXACTLY.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            int size = 0;
            size += getResources().getDimensionPixelSize(R.dimen.default_seekbar_width);
            size += getPaddingLeft();
            size += getPaddingRight();
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(size), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The thumb's diameter is about 87% of the content width. For example, a 46 px content
        // width gives a radius of 20 px.
        thumbRadius = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 2.3f;

        // The track ends are inset by the thumb radius, so the thumb stays inside the view at both
        // extremes.
        trackTop = getPaddingTop() + thumbRadius;
        trackBottom = getMeasuredHeight() - getPaddingBottom() - thumbRadius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float y = ev.getY();

                // a touch away from the thumb jumps straight to that position
                if (Math.abs(y - getThumbPosition()) > (thumbRadius * 1.5f)) {
                    // A touch within 1.5 thumb radii of the thumb's center leaves progress
                    // unchanged but still starts tracking. y is clamped to the track, then
                    // inverted, because a smaller y means more progress. For example, with track
                    // 20 to 220 and a range of 0 to 100, y = 70 gives 100 * (1 - 50 / 200) = 75.
                    y = Math.min(Math.max(trackTop, y), trackBottom);
                    progress = Math.round(min + (max - min) * (1 - (y - trackTop) / (trackBottom - trackTop)));
                    invalidate();
                    notifyProgressChanged(true);
                }

                // Stops a scrolling parent from taking over the rest of the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);

                tracking = true;

                if (null != listener) {
                    listener.onStartTrackingTouch(this);
                }

                // Returning true from the down event keeps the later move and up events coming to
                // this view.
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Ensures the stop callback pairs with a start callback and fires at most once per
                // gesture.
                if (tracking) {
                    tracking = false;

                    if (null != listener) {
                        listener.onStopTrackingTouch(this);
                    }
                }

                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Recomputes progress with the same mapping used for the down event. The listener
                // is notified on every move, even when the value has not changed.
                if (tracking) {
                    float y = ev.getY();
                    y = Math.min(Math.max(trackTop, y), trackBottom);
                    progress = Math.round(min + (max - min) * (1 - (y - trackTop) / (trackBottom - trackTop)));
                    invalidate();
                    notifyProgressChanged(true);
                }

                return true;
            }
            default: {
                // Any other action goes to the default View handling.
                return super.onTouchEvent(ev);
            }
        }
    }

    public void setMax(int max) {
        // Lowers progress to the new max if needed. The change is reported with fromUser false
        // only when progress actually changes.
        if (max != this.max) {
            this.max = max;
            setProgress(Math.min(this.max, this.progress));
        }
    }

    public void setMin(int min) {
        // Raises progress to the new min if needed, and reports it the same way setMax does.
        if (min != this.min) {
            this.min = min;
            setProgress(Math.max(this.min, this.progress));
        }
    }

    public void setOnSeekBarChangeListener(@Nullable OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // The value is stored as given, without clamping to the min and max range.
        if (progress != this.progress) {
            this.progress = progress;
            invalidate();
            notifyProgressChanged(false);
        }
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }
}
