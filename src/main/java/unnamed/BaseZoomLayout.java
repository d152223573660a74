/*
 * Scales and pans all children together on multi-finger gestures and leaves single-finger touches
 * to the children. Once a second pointer appears, onInterceptTouchEvent takes over the gesture and
 * records the starting midpoint. onTouchEvent then feeds each event to the ScaleGestureDetector
 * and shifts the children by how far the midpoint of two pointers moved. The scale and last
 * midpoint are shared between the detector's listener and the touch handler.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Pinch-zoom (1..5) and two-finger pan of the children. Single-finger touches go through to the
 * children; a second finger takes the gesture over.
 */
public class BaseZoomLayout extends FrameLayout {
    private ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastMidX, lastMidY;

    public BaseZoomLayout(Context context) {
        super(context);
        init();
    }

    public BaseZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The running scale is multiplied and clamped, e.g. 4 times 1.5 gives 6, stored as
                // 5; pinching out below 1 stays at 1.
                scale = Math.max(1f, Math.min(5f, scale * detector.getScaleFactor()));
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.setScaleX(scale);
                    child.setScaleY(scale);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() >= 2) {
            // Seeding the midpoint here keeps the first move in onTouchEvent from jumping by a
            // stale offset.
            lastMidX = (ev.getX(0) + ev.getX(1)) / 2f;
            lastMidY = (ev.getY(0) + ev.getY(1)) / 2f;
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // Skipped on POINTER_UP because the lifting pointer is still counted in that event.
        if (ev.getPointerCount() >= 2 && action != MotionEvent.ACTION_POINTER_UP) {
            float midX = (ev.getX(0) + ev.getX(1)) / 2f;
            float midY = (ev.getY(0) + ev.getY(1)) / 2f;
            if (action == MotionEvent.ACTION_MOVE) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.setTranslationX(child.getTranslationX() + midX - lastMidX);
                    child.setTranslationY(child.getTranslationY() + midY - lastMidY);
                }
            }
            lastMidX = midX;
            lastMidY = midY;
        } else if (action == MotionEvent.ACTION_POINTER_UP && ev.getPointerCount() > 2) {
            // the pan follows the two fingers that stay down
            int a = ev.getActionIndex() == 0 ? 1 : 0, b = ev.getActionIndex() <= 1 ? 2 : 1;
            // a and b skip the lifting index: lifting 0 uses 1 and 2, lifting 1 uses 0 and 2, and
            // lifting 2 or higher uses 0 and 1.
            lastMidX = (ev.getX(a) + ev.getX(b)) / 2f;
            lastMidY = (ev.getY(a) + ev.getY(b)) / 2f;
        }
        // Returning true keeps the rest of the gesture coming here.
        return true;
    }
}
