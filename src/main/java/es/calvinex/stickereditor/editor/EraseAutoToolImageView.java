/*
 * Overlays a mask bitmap on the image and lets one finger paint on that mask. Each stroke segment
 * is drawn in view coordinates and mapped through the inverse of the image matrix onto the mask's
 * own canvas, and the mask is multiplied over the image when drawn. The draw mode decides whether
 * strokes clear mask pixels or paint them. With mode 0 or no mask, touches are swallowed without
 * drawing. While a stroke moves, the listener, cast to BackgroundEraserView.AutoToolListener,
 * hides its mask panel and receives each move, and the panel is shown again when the stroke ends.
 */
package es.calvinex.stickereditor.editor;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import unnamed.BackgroundEraserView;

public class EraseAutoToolImageView extends AppCompatImageView {
    public int activePointerId;
    public Paint edgePaint;
    public float edgeWidth;
    public Matrix inverseMatrix;
    public boolean isDrawing;
    public float lastX;
    public float lastY;
    public EraseAutoToolListener listener;
    public boolean listenerNotified;
    public Bitmap maskBitmap;
    public Canvas maskCanvas;
    public Paint overlayPaint;
    /**
     * Fraction of the view height, from 0 to 1, in which the overlay is drawn. Constructors start
     * it at 1, so the mask shows in full until startSweepAnimation runs.
     */
    public float progress;
    public Paint strokePaint;
    public int touchSlop;
    /**
     * 0 disables drawing; modes 1 and 2 are set up in setDrawMode.
     */
    public int drawMode;

    public interface EraseAutoToolListener {
    }

    public EraseAutoToolImageView(Context context) {
        super(context);
        this.progress = 1.0f;
        initPaints();
    }

    public EraseAutoToolImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.progress = 1.0f;
        initPaints();
    }

    public EraseAutoToolImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.progress = 1.0f;
        initPaints();
    }


    /**
     * Resets progress to 0, then animates it linearly to 1 over 1500 ms and invalidates on each
     * frame, so onDraw clips the overlay to a growing top band. Example: at 750 ms progress is
     * 0.5, so on a 1000 px tall canvas only the top 500 px of overlay show, with the edge bar just
     * above y = 500.
     */
    public void startSweepAnimation() {
        final ValueAnimator sweepAnim = ValueAnimator.ofFloat(0f, 1f);
        progress = 0f;
        sweepAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                EraseAutoToolImageView.this.progress = (Float) animation.getAnimatedValue();
                EraseAutoToolImageView.this.postInvalidate();
            }
        });
        sweepAnim.setInterpolator(new LinearInterpolator());
        sweepAnim.setDuration(1500);
        sweepAnim.start();
    }

    public final void initPaints() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(false);
        this.strokePaint.setStyle(Paint.Style.FILL);
        // Color 0 keeps strokes transparent until setDrawMode picks a mode, and setStrokeWidth can
        // replace the width of 10.
        this.strokePaint.setColor(0);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeWidth(10.0f);
        this.edgePaint = new Paint();
        this.edgePaint.setStyle(Paint.Style.FILL);
        this.edgePaint.setColor(-4080);
        this.overlayPaint = new Paint();
        // MULTIPLY blends the mask with the image drawn beneath it instead of covering it.
        this.overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        this.inverseMatrix = new Matrix();
        // Edge bar height of 5 dp converted to pixels, for example 10 px at density 2.
        this.edgeWidth = 5.0f * getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    public final void refresh() {
        invalidate();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Returning true even when idle keeps later events of the gesture coming to this view.
        if (this.maskBitmap == null || this.drawMode == 0) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.lastX = event.getX();
                this.lastY = event.getY();
                this.activePointerId = event.getPointerId(0);
                // A new gesture begins not drawing; drawing starts only once movement passes the
                // touch slop.
                this.isDrawing = false;
                this.listenerNotified = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.activePointerId = -1;
                // Falls through: pointer changes also finish the current stroke
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // If a stroke was active, the last segment up to this event's point is drawn and
                // the panel is shown again. A pointer change leaves activePointerId set but clears
                // isDrawing, so the same finger must pass the slop again before drawing resumes.
                if (this.isDrawing) {
                    float x = event.getX();
                    float y = event.getY();
                    // The matrix is inverted again on each event so strokes follow any zoom or pan
                    // since the last one.
                    if (getImageMatrix() != null) {
                        getImageMatrix().invert(this.inverseMatrix);
                    } else {
                        this.inverseMatrix.reset();
                    }
                    // Both endpoints are mapped in one call from view to bitmap coordinates.
                    // Example: with an image matrix that scales by 2, the view point (100, 60)
                    // lands at (50, 30) on the mask.
                    float[] pts = new float[]{this.lastX, this.lastY, x, y};
                    this.inverseMatrix.mapPoints(pts);
                    this.maskCanvas.drawLine(pts[0], pts[1], pts[2], pts[3], this.strokePaint);
                    invalidate();
                    if (this.listener != null) {
                        ((BackgroundEraserView.AutoToolListener) this.listener).eraser.setMaskPanelVisible(true, true);
                    }
                    this.isDrawing = false;
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the finger that went down draws; after UP or CANCEL the id is -1 and moves
                // are ignored.
                if (this.activePointerId != -1 && this.activePointerId == event.getPointerId(0)) {
                    float dx;
                    float dy;
                    if (!this.isDrawing) {
                        float currentX = event.getX();
                        float currentY = event.getY();
                        dx = currentX - this.lastX;
                        dy = currentY - this.lastY;
                        // Drawing starts only after moving at least touchSlop pixels from the down
                        // point. lastX and lastY stay at the down point, so the first drawn
                        // segment starts there. Example: with a slop of 8, a move of (6, 6) gives
                        // about 8.49 and starts the stroke, but this event itself draws nothing.
                        if (Math.hypot(dx, dy) >= this.touchSlop) {
                            refresh();
                            this.isDrawing = true;
                            break;
                        }
                        return true;
                    }
                    float x = event.getX();
                    float y = event.getY();
                    if (getImageMatrix() != null) {
                        getImageMatrix().invert(this.inverseMatrix);
                    } else {
                        this.inverseMatrix.reset();
                    }
                    float[] pts = new float[]{this.lastX, this.lastY, x, y};
                    this.inverseMatrix.mapPoints(pts);
                    this.maskCanvas.drawLine(pts[0], pts[1], pts[2], pts[3], this.strokePaint);
                    // The end point becomes the start of the next segment, so consecutive moves
                    // form one continuous line.
                    this.lastX = x;
                    this.lastY = y;
                    invalidate();
                    // The panel is hidden once per stroke, on its first drawn move.
                    if (!(this.listenerNotified || this.listener == null)) {
                        this.listenerNotified = true;
                        ((BackgroundEraserView.AutoToolListener) this.listener).eraser.setMaskPanelVisible(false, true);
                    }
                    // Each drawn move is also forwarded to the listener.
                    if (this.listener != null) {
                        ((BackgroundEraserView.AutoToolListener) this.listener).handleTouch(event);
                        break;
                    }
                    return true;
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }



    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.maskBitmap != null) {
            // The overlay is clipped to the top progress fraction and drawn through the image
            // matrix so mask pixels line up with image pixels. The canvas is then restored so the
            // edge bar is drawn in view coordinates.
            int restoreCount = canvas.getSaveCount();
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            canvas.save();
            canvas.clipRect(0.0f, 0.0f, (float) width, ((float) height) * this.progress);
            canvas.concat(getImageMatrix());
            canvas.drawBitmap(this.maskBitmap, 0.0f, 0.0f, this.overlayPaint);
            canvas.restoreToCount(restoreCount);
            // While sweeping, a bar edgeWidth tall sits just above the reveal line.
            if (this.progress < 1.0f) {
                float ypos = ((float) height) * this.progress;
                canvas.drawRect(0.0f, ypos - this.edgeWidth, (float) width, ypos, this.edgePaint);
            }
        }
    }

    /**
     * Mode 1 uses CLEAR to erase mask pixels under the stroke, and mode 2 paints them with an
     * opaque color and normal blending. Other values leave the paint unchanged, but they still
     * update drawMode, so any non-zero value enables touch drawing.
     */
    public void setDrawMode(int toolMode) {
        if (this.drawMode == toolMode) {
            return;
        }
        this.drawMode = toolMode;
        switch (this.drawMode) {
            case 1:
                this.strokePaint.setColor(-1);
                this.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                return;
            case 2:
                this.strokePaint.setColor(-1);
                this.strokePaint.setXfermode(null);
                return;
            default:
                return;
        }
    }

    public void setListener(EraseAutoToolListener eraseAutoToolListener) {
        this.listener = eraseAutoToolListener;
    }

    /**
     * Strokes go straight into the given bitmap through maskCanvas, so it must be mutable and the
     * caller's bitmap is changed in place.
     */
    public void setMaskBitmap(Bitmap maskBitmap) {
        this.maskBitmap = maskBitmap;
        this.maskCanvas = new Canvas(this.maskBitmap);
        invalidate();
    }

    /**
     * The width is in mask bitmap pixels, because strokes are drawn after mapping to bitmap
     * coordinates.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokePaint.setStrokeWidth(strokeWidth);
    }

    public float getStrokeWidth() {
        return this.strokePaint.getStrokeWidth();
    }
}
