/*
 * Freehand drawing surface. Touches drive the selected brush, each finished stroke is pushed onto
 * a history stack, and onDraw paints every stored stroke and then the stroke in progress. Two
 * brushes are built up front and chosen by index; color and stroke width are copied into the brush
 * at each touch-down. While a stroke is drawn, the listener's controls are hidden through
 * DrawingPanel, and they are updated and shown again when the stroke ends.
 */
package es.calvinex.stickereditor.editor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Stack;

import unnamed.Brush;
import unnamed.DrawnStroke;
import unnamed.DrawingPanel;
import unnamed.DrawingPanel.DrawingControllerListener;
import unnamed.MarkerBrush;
import unnamed.PenBrush;

public class DrawingView extends View {

    /**
     * Oldest stroke at the bottom; onDraw iterates in that order, so later strokes cover earlier
     * ones.
     */
    public Stack<DrawnStroke> history = new Stack<>();
    public Brush currentBrush;
    /**
     * Index 0 is the pen and index 1 the marker; getCurrentBrush and setCurrentBrush use these
     * indices.
     */
    public Brush brushes[];
    public int color;
    public float strokeWidth;
    public DrawingListener listener;

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    public DrawingView(Context context) {
        super(context);
        this.init(context);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public final void init(Context context) {
        brushes = new Brush[2];
        brushes[0] = new PenBrush(context);
        brushes[1] = new MarkerBrush(context);

        // Uses a hardware layer on KitKat and later, and a software layer below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            this.setLayerType(LAYER_TYPE_HARDWARE, null);
        else
            this.setLayerType(LAYER_TYPE_SOFTWARE, null);

    }

    public boolean canUndo() {
        return !history.isEmpty();
    }

    /**
     * Callers should check canUndo first, because popping an empty stack throws
     * EmptyStackException.
     */
    public void undo() {
        history.pop();
        invalidate();
    }

    public int getColor() {
        return color;
    }

    /**
     * Finds the brush's index by identity, or returns 255 when no brush is selected.
     */
    public int getCurrentBrush() {
        if (currentBrush != null)
            for (int i = 0; i < brushes.length; i++) {
                if (brushes[i] == currentBrush) return i;
            }
        return 255;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (history != null)
            for (DrawnStroke stroke : history) stroke.draw(canvas);
        if (currentBrush != null) currentBrush.draw(canvas);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Any index outside 0 to 1 deselects the brush, after which touches draw nothing.
     */
    public void setCurrentBrush(int index) {
            Brush brush = null;
            if (index >= 0 && index < brushes.length) brush = brushes[index];
            currentBrush = brush;
    }

    public void setListener(DrawingListener listener) {
        this.listener = listener;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (currentBrush != null) {
                    currentBrush.start();
                    currentBrush.touchStart(event.getX(), event.getY());
                    // Color and width are copied at every touch-down, so changing them affects
                    // only the next stroke.
                    currentBrush.setColor(color);
                    currentBrush.setStrokeWidth(strokeWidth);
                    // The listener must also implement DrawingControllerListener, or this cast
                    // throws.
                    if (listener != null) DrawingPanel.animateVisibility((DrawingControllerListener) listener, false);
                }
            }
            break;
            case MotionEvent.ACTION_MOVE:
                // Moves without a brush are still consumed, so the gesture stays with this view.
                if (currentBrush == null) {
                    invalidate();
                    return true;
                }
                currentBrush.touchMove(event.getX(), event.getY());
                invalidate();
                return true;
            // Cancel falls through to the up handling, so an interrupted stroke is still kept in
            // history.
            case MotionEvent.ACTION_CANCEL:

            case MotionEvent.ACTION_UP: {

                if (currentBrush != null) {
                    currentBrush.touchEnd(event.getX(), event.getY());
                    // finishStroke turns the stroke in progress into a stored one that undo can
                    // pop.
                    history.push(currentBrush.finishStroke());
                    if (listener != null) {
                        final DrawingControllerListener l = (DrawingControllerListener) listener;
                        DrawingPanel.updateControls(l);
                        DrawingPanel.animateVisibility(l, true);
                    }
                }
            }
            break;
            default:
                // Other actions, such as extra pointers, get View's default handling.
                return super.onTouchEvent(event);
        }
        // Down, up and cancel all end here: the view redraws and claims the event.
        invalidate();
        return true;
    }

    public interface DrawingListener {

    }
}
