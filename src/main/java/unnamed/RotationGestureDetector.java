/*
 * Turns two-finger movement into rotation of the sticker container's selected view. A pointer-down
 * with exactly two fingers records the starting angle, and moves begin rotating only once the
 * finger line has turned 5 degrees from it. At that moment the selected view's lock flags decide
 * whether this gesture may rotate at all. Later moves add the change since the last applied angle
 * to the view's rotation. Up, cancel or lifting the second finger ends the gesture, and the
 * listener is told only if rotation was allowed. The listener must be a
 * StickerContainer.RotationListener, because its container is read through a cast.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import es.calvinex.stickereditor.editor.ui.StickerContainer;

/**
 * Detects a two finger rotation and applies it to the selected view of the sticker container.
 */
public class RotationGestureDetector {
    /**
     * Angles are in degrees as returned by angleOf, between -180 and 180.
     */
    public float startAngle;
    public float lastAngle;
    public float currentAngle;

    public final Listener listener;
    /**
     * rotating becomes true once the 5-degree threshold is crossed; canRotate records whether that
     * gesture may change the view.
     */
    public boolean rotating;
    public boolean canRotate;

    public interface Listener {
        void onRotationEnd(RotationGestureDetector detector);
    }

    public RotationGestureDetector(Listener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // When a third finger comes down, the count is 3, so the angles are left alone.
                if (event.getPointerCount() == 2) {
                    startAngle = lastAngle = currentAngle = angleOf(event);
                }

                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the finger being lifted, so 2 means the gesture drops
                // to one finger.
                if (event.getPointerCount() == 2) {
                    reset();
                }

                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2 || rotating && !canRotate) {
                    return true;
                }

                currentAngle = angleOf(event);
                boolean rotationAllowed = true;
                boolean wasRotating = rotating;
                // The move that crosses the threshold only starts the gesture and changes no
                // rotation. lastAngle then jumps to currentAngle below, so the first 5 or more
                // degrees are never applied.
                if (!wasRotating && !(Math.abs(startAngle - currentAngle) < 5.f)) {
                    rotating = true;

                    // Rotation only starts for a selected view that is not held in place
                    View selected = ((StickerContainer.RotationListener) listener).container.selectedView;
                    if (selected != null) {
                        StickerContainer.StickerLayoutParams params =
                                (StickerContainer.StickerLayoutParams) selected.getLayoutParams();
                        // Rotation is blocked only when the view's position and size are both locked.
                        canRotate = !params.lockedPosition || !params.lockedSize;
                    } else {
                        canRotate = false;
                    }
                }

                // rotationAllowed stays false unless the view is turned. In that case lastAngle
                // keeps its old value, and the missed change is applied later in one step.
                if (wasRotating) {
                    rotationAllowed = false;
                    if (rotating && canRotate) {
                        StickerContainer container = ((StickerContainer.RotationListener) listener).container;
                        View selected = container.selectedView;
                        if (selected != null) {
                            StickerContainer.StickerLayoutParams params =
                                    (StickerContainer.StickerLayoutParams) selected.getLayoutParams();
                            if (!params.lockedPosition || !params.lockedSize) {
                                float rotation = container.selectedView.getRotation();
                                // Example: a view at 350 degrees, with the fingers turned from 10
                                // to 25 degrees, gives 365, which wraps to 5.
                                float angle = currentAngle - lastAngle + rotation;
                                if (angle < 0.f) {
                                    angle += 360.f;
                                } else if (angle > 360.f) {
                                    angle -= 360.f;
                                }
                                container.selectedView.setRotation(angle);
                                rotationAllowed = true;
                            }
                        }
                    }
                }

                if (rotationAllowed) {
                    lastAngle = currentAngle;
                }
                return true;
        }

        return true;
    }

    public final float angleOf(MotionEvent event) {
        // Direction from pointer 0 to pointer 1; for example, dx = 10 and dy = 10 gives 45
        // degrees.
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    public final void reset() {
        // Without a started rotation there is nothing to end, so taps and small turns never call
        // the listener.
        if (!rotating) {
            return;
        }

        rotating = false;
        if (canRotate) {
            listener.onRotationEnd(this);
            canRotate = false;
        }
    }
}
