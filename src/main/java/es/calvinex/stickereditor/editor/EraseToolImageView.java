/*
 * Collects touch input for several background-erasing tools and passes the results to the owner
 * reached through its listener. In lasso mode a drag traces a path that is closed on release and
 * kept only if it encloses enough area. It is then pushed to the owner's history, rasterized into
 * the owner's mask by renderLassoMask and applied. In flood-fill mode a tap is mapped to a bitmap
 * pixel and handed to the native FloodFillBackgroundEraser with the owner's tolerance. In magic
 * mode drags extend foreground or background paths, which renderEraseMask turns into a mask
 * bitmap.
 */
package es.calvinex.stickereditor.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

import es.transfinite.bge.BackgroundEraserUtils;
import es.transfinite.bge.FloodFillBackgroundEraser;

import java.util.Locale;

import unnamed.ErrorReporter;
import unnamed.FloodFillState;
import unnamed.ManualBackgroundEraserView;
import unnamed.ManualBackgroundEraserView.HistoryEntry;
import unnamed.ManualBackgroundEraserView.HistoryEntry.ActionType;
import unnamed.ManualBackgroundEraserView.ToolListener;
import unnamed.MessageBuilder;

public class EraseToolImageView extends AppCompatImageView {
    public int activePointerId;
    public Path backgroundPath;
    public Paint outlinePaint;
    public Paint magicPaint;
    public float downX;
    public float downY;
    public Path foregroundPath;
    /**
     * hasLassoMask is true only when the lasso path should limit the mask; hasMoved marks that the
     * current gesture passed the touch slop.
     */
    public boolean hasLassoMask, hasMoved;
    /**
     * Decides which path a drag extends. Each work mode change resets it to NONE, so it must be
     * set again after setWorkMode.
     */
    public InputMode inputMode;
    public Path lassoPath;
    /**
     * Start of the lasso, used on release to close the path back to where it began.
     */
    public float lassoStartX;
    public float lassoStartY;
    public EraseToolListener listener;
    public boolean listenerNotified;
    /**
     * Whether the active path has a starting point. Release resets it, so the next drag begins a
     * new subpath.
     */
    public boolean pathStarted;
    public Bitmap sourceBitmap;
    public int touchSlop;
    public WorkMode workMode;

    /**
     * Only LASSO, FOREGROUND and BACKGROUND extend a path in this view.
     */
    public enum InputMode {
        NONE,
        LASSO,
        DELETE,
        RESTORE,
        BACKGROUND,
        FOREGROUND;
    }

    public interface EraseToolListener {
    }

    /**
     * NONE ignores touches, LASSO and MAGIC choose what onDraw shows, and FLOOD_FILL makes a
     * release act as a tap fill.
     */
    public enum WorkMode {
        NONE,
        LASSO,
        MAGIC,
        MANUAL,
        FLOOD_FILL
    }

    public EraseToolImageView(Context context) {
        super(context);
        initView();
    }

    public EraseToolImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EraseToolImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public final void initView() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.lassoPath = new Path();
        this.backgroundPath = new Path();
        this.foregroundPath = new Path();

        this.outlinePaint = new Paint();
        this.outlinePaint.setDither(true);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setStrokeWidth(2.5f * getResources().getDisplayMetrics().density);
        this.outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        this.outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        // Dash and gap are both 9 dp, for example 27 px each at density 3.
        float on = 9.0f * getResources().getDisplayMetrics().density;
        this.outlinePaint.setPathEffect(new DashPathEffect(new float[]{on, on}, 0.0f));
        this.outlinePaint.setColor(-1513472);

        this.magicPaint = new Paint();
        this.magicPaint.setStyle(Paint.Style.STROKE);
        this.magicPaint.setStrokeWidth(2.5f * getResources().getDisplayMetrics().density);
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public boolean onTouchEvent(MotionEvent event) {
        float dx;
        float dy;
        Path currentPath = null;
        // Touches are consumed but ignored while no tool is active.
        if (this.workMode == WorkMode.NONE) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                this.downY = event.getY();
                this.activePointerId = event.getPointerId(0);
                // Each gesture begins unmoved, with the owner's controls not yet hidden.
                this.listenerNotified = false;
                this.hasMoved = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float endX = event.getX();
                float endY = event.getY();
                // Ending the subpath means the next drag starts with a moveTo.
                this.pathStarted = false;
                // A tap without a drag starts no new lasso, so the old one is left as it is.
                if (this.inputMode == InputMode.LASSO && this.hasMoved) {
                    // Closes the lasso back to its start point before its area is measured.
                    this.lassoPath.lineTo(this.lassoStartX, this.lassoStartY);
                    Region maskRegion = new Region();
                    RectF rect = new RectF();
                    this.lassoPath.computeBounds(rect, true);
                    // The clip region is the path's bounds rounded to whole pixels, and setPath
                    // fills the inside of the path within that clip.
                    Region rgn = new Region(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
                    maskRegion.setPath(this.lassoPath, rgn);
                    RegionIterator regionIterator = new RegionIterator(maskRegion);
                    Rect r = new Rect();
                    // Area is summed over the region's rectangles, in view pixels. Example: a
                    // lasso covering a 100 by 80 rectangle gives 8000 and is kept, while a 60 by
                    // 60 square gives 3600 and is dropped.
                    int area = 0;
                    while (regionIterator.next(r)) {
                        area += r.width() * r.height();
                    }
                    // Lassos enclosing too small an area are discarded
                    if (area < 5625) {
                        this.lassoPath.reset();
                    } else {
                        this.hasLassoMask = true;
                    }
                    // Even a dropped lasso goes to the owner: the old path is pushed to history,
                    // the owner takes the current, possibly empty, lasso, and the mask is rebuilt.
                    // With no lasso mask, the rebuild fills the whole mask.
                    ToolListener toolListener = (ToolListener) this.listener;
                    // The mask is created lazily at the source bitmap's size, with an alpha-only
                    // config.
                    if (toolListener.owner.initialMask == null) {
                        toolListener.owner.initialMask = Bitmap.createBitmap(toolListener.owner.sourceBitmap.getWidth(), toolListener.owner.sourceBitmap.getHeight(), Bitmap.Config.ALPHA_8);
                    }
                    // The previous lasso is saved before it is replaced, so history holds the
                    // state to return to.
                    toolListener.owner.history.push(new HistoryEntry(toolListener.owner.lassoPath));
                    // A copy, so later edits to this view's path do not change the owner's path.
                    toolListener.owner.lassoPath = new Path(toolListener.owner.eraseView.getLassoPath());
                    toolListener.owner.eraseView.renderLassoMask(toolListener.owner.initialMask);
                    toolListener.owner.applyMask();
                    toolListener.owner.eraseView.invalidate();
                }
                // Runs on every release in this mode, separately from the lasso branch.
                if (this.workMode == WorkMode.FLOOD_FILL) {
                    Matrix mtx = new Matrix();
                    // The inverse image matrix maps the release point from view to bitmap pixels.
                    // Example: with the image scaled by 2 and shifted 40 px right, a tap at (240,
                    // 100) maps to (100, 50).
                    getImageMatrix().invert(mtx);
                    float[] mapped = {endX, endY};
                    mtx.mapPoints(mapped);
                    int mx = Math.round(mapped[0]);
                    int my = Math.round(mapped[1]);
                    // Counts as a tap only if the finger stayed within the touch slop of the down
                    // point and the mapped pixel lies inside the source bitmap; otherwise nothing
                    // is filled.
                    if (Math.hypot(endX - this.downX, endY - this.downY) < this.touchSlop && mx >= 0 && mx < this.sourceBitmap.getWidth() && my >= 0 && my < this.sourceBitmap.getHeight()) {
                        ToolListener toolListener = (ToolListener) this.listener;
                        // The native state is created lazily on the owner's first fill.
                        if (toolListener.owner.floodFillState == null) {
                            toolListener.owner.floodFillState = new FloodFillState(toolListener.owner.sourceBitmap);
                        }
                        // The state is taken before the erase so a history entry can record it.
                        int beforeState = FloodFillBackgroundEraser.saveState(toolListener.owner.floodFillState.handle);
                        // A true return from erase takes the reporting path: the native error
                        // text, the tap pixel and the bitmap size are reported, and no history
                        // entry is pushed. In both cases the mask is applied and redrawn.
                        if (FloodFillBackgroundEraser.erase(toolListener.owner.floodFillState.handle, toolListener.owner.sourceBitmap, mx, my, toolListener.owner.tolerance)) {
                            Bundle bundle = MessageBuilder.bundleOf("activity", "EraseToolView", "method", "onApplyFloodFill");
                            bundle.putString("message", String.format(Locale.US, "NativeError: %s", BackgroundEraserUtils.getLastNativeError()));
                            bundle.putString("dimensions", String.format(Locale.US, "(%d, %d), (%d, %d)", mx, my, toolListener.owner.sourceBitmap.getWidth(), toolListener.owner.sourceBitmap.getHeight()));
                            ErrorReporter.getInstance(toolListener.owner.getContext()).report(bundle);
                        } else {
                            toolListener.owner.history.push(new HistoryEntry(ActionType.FLOOD_FILL, beforeState));
                        }
                        toolListener.owner.applyMask();
                        toolListener.owner.eraseView.invalidate();
                    }
                }
                invalidate();
                // Controls hidden during a drag come back only if this gesture actually moved.
                if (this.hasMoved) {
                    if (!(this.inputMode == InputMode.NONE || this.listener == null)) {
                        ManualBackgroundEraserView.animateControls(((ToolListener) this.listener).owner, true);
                    }
                    this.hasMoved = false;
                }
                this.activePointerId = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored after a second pointer, after release, or when they come from
                // a pointer other than the one that went down.
                if (this.activePointerId == -1 || this.activePointerId != event.getPointerId(0)) {
                    return true;
                } else if (!this.hasMoved) {
                    float curX = event.getX();
                    float curY = event.getY();
                    dx = curX - this.downX;
                    dy = curY - this.downY;
                    // Once past the slop, the path starts at the down point rather than here, so
                    // the slop distance still belongs to the stroke. Starting a lasso clears the
                    // old one and drops its mask flag until release decides whether to keep it.
                    if (Math.hypot(dx, dy) >= this.touchSlop) {
                        float startX = this.downX;
                        float startY = this.downY;
                        if (this.inputMode == InputMode.LASSO) {
                            this.lassoPath.reset();
                            this.lassoStartX = startX;
                            this.lassoStartY = startY;
                            this.lassoPath.moveTo(startX, startY);
                            this.pathStarted = true;
                            this.hasLassoMask = false;
                        } else if (this.inputMode == InputMode.FOREGROUND) {
                            this.foregroundPath.moveTo(startX, startY);
                            this.pathStarted = true;
                        } else if (this.inputMode == InputMode.BACKGROUND) {
                            this.backgroundPath.moveTo(startX, startY);
                            this.pathStarted = true;
                        }
                        invalidate();
                    } else {
                        return true;
                    }
                }
                this.hasMoved = true;
                float x = event.getX();
                float y = event.getY();
                if (this.inputMode == InputMode.LASSO) {
                    currentPath = this.lassoPath;
                } else if (this.inputMode == InputMode.FOREGROUND) {
                    currentPath = this.foregroundPath;
                } else if (this.inputMode == InputMode.BACKGROUND) {
                    currentPath = this.backgroundPath;
                }
                // Each move extends the active path with a straight segment; moveTo covers a path
                // that has no start yet.
                if (currentPath != null) {
                    if (this.pathStarted) {
                        currentPath.lineTo(x, y);
                    } else {
                        currentPath.moveTo(x, y);
                        this.pathStarted = true;
                    }
                }
                invalidate();
                // Controls are hidden once per gesture, on the first move past the slop.
                if (!(this.listenerNotified || this.inputMode == InputMode.NONE || this.listener == null)) {
                    this.listenerNotified = true;
                    ManualBackgroundEraserView.animateControls(((ToolListener) this.listener).owner, false);
                }
                if (this.inputMode != InputMode.NONE && this.listener != null) {
                    break;
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // A second finger stops later moves from extending the path, while the final up
                // still runs the release handling.
                this.activePointerId = -1;
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    public void clearBackground() {
        this.backgroundPath.reset();
        invalidate();
    }

    public void clearForeground() {
        this.foregroundPath.reset();
        invalidate();
    }

    public void clearLasso() {
        this.hasLassoMask = false;
        this.lassoPath.reset();
        invalidate();
    }

    public InputMode getInputMode() {
        return this.inputMode;
    }

    public Path getLassoPath() {
        return this.lassoPath;
    }

    public WorkMode getWorkMode() {
        return this.workMode;
    }

    /**
     * Lasso mode draws the dashed outline. Magic mode draws the foreground path and then the
     * background path with the same paint in two colors. Other modes show only the image.
     */
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint;
        Path path;
        if (this.workMode == WorkMode.LASSO) {
            path = this.lassoPath;
            paint = this.outlinePaint;
        } else if (this.workMode == WorkMode.MAGIC) {
            this.magicPaint.setColor(-16719872);
            canvas.drawPath(this.foregroundPath, this.magicPaint);
            this.magicPaint.setColor(-2097152);
            path = this.backgroundPath;
            paint = this.magicPaint;
        } else {
            return;
        }
        canvas.drawPath(path, paint);
    }


    /**
     * The bitmap is kept for flood-fill bounds checks and native fills.
     */
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        this.sourceBitmap = bm;
    }

    public void setInputMode(InputMode inputMode) {
        this.inputMode = inputMode;
    }

    /**
     * Rasterizes the lasso in bitmap coordinates by drawing through the inverse image matrix. The
     * mask is cleared to transparent first; with a lasso only its filled inside becomes opaque,
     * and without one the whole mask does.
     */
    public void renderLassoMask(Bitmap mask) {
        Canvas maskCanvas = new Canvas(mask);
        if (getImageMatrix() != null) {
            Matrix mtx = new Matrix();
            getImageMatrix().invert(mtx);
            maskCanvas.concat(mtx);
        }
        mask.eraseColor(0);
        if (this.hasLassoMask) {
            Paint paint = new Paint();
            paint.setDither(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-1);
            maskCanvas.drawPath(this.lassoPath, paint);
        } else {
            maskCanvas.drawColor(-1);
        }
    }

    /**
     * Copies the given path instead of keeping it, so a path taken from history stays unchanged.
     * The mask flag then follows whether the result has any content.
     */
    public void setLassoPath(Path path) {
        if (path != null) {
            this.lassoPath.set(path);
        } else {
            this.lassoPath.reset();
        }
        this.hasLassoMask = !this.lassoPath.isEmpty();
        invalidate();
    }

    public void setListener(EraseToolListener eraseToolListener) {
        this.listener = eraseToolListener;
    }

    /**
     * Switching tools clears the input mode, while setting the same mode keeps it.
     */
    public void setWorkMode(WorkMode workMode) {
        if (workMode != this.workMode) {
            this.workMode = workMode;
            this.inputMode = InputMode.NONE;
            invalidate();
        }
    }

    public boolean hasBackgroundStrokes() {
        return !this.backgroundPath.isEmpty();
    }

    public boolean hasForegroundStrokes() {
        return !this.foregroundPath.isEmpty();
    }

    /**
     * Builds a mask from the magic-mode strokes in bitmap coordinates. The bitmap is first filled
     * with one color, then foreground and background strokes are drawn over it with SRC, which
     * replaces pixels rather than blending. The 2.5 dp width is in view pixels and is scaled by
     * the inverse matrix, and background strokes are drawn last, so they win where the two paths
     * cross.
     */
    public void renderEraseMask(Bitmap mask) {
        Canvas maskCanvas = new Canvas(mask);
        if (getImageMatrix() != null) {
            Matrix mtx = new Matrix();
            getImageMatrix().invert(mtx);
            maskCanvas.concat(mtx);
        }
        mask.eraseColor(-16777216);
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setStrokeWidth(2.5f * getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(16777216);
        maskCanvas.drawPath(this.foregroundPath, paint);
        paint.setColor(0);
        maskCanvas.drawPath(this.backgroundPath, paint);
    }
}
