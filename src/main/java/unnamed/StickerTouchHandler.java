/*
 * Turns touch events into dragging the container's selected sticker. Position is tracked as the
 * single pointer or the midpoint of the first two pointers, and each move adds the change to the
 * sticker's translation. On the first move of a gesture it checks that the sticker may move, fades
 * out the done button and shows the delete area, which is then hit-tested on each move. The
 * callback must be a StickerContainer.ContainerTouchCallback, since moves cast it, and onTouchEnd
 * fires when a drag ends.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import es.calvinex.stickereditor.editor.ui.StickerContainer;

public class StickerTouchHandler {

    public interface TouchCallback {
        void onTouchEnd(StickerTouchHandler detector);
    }

    public final TouchCallback callback;

    public int pointerCount;
    public float lastX;
    public float lastY;
    public float deltaX;
    public float deltaY;
    public boolean pressed;
    public boolean moved;

    public StickerTouchHandler(TouchCallback callback)
    {
        this.callback = callback;
    }

    public float getLastX() {
        return lastX;
    }

    public float getLastY() {
        return lastY;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN: {
                pressed = true;
                moved = false;
                lastX = event.getX();
                lastY = event.getY();

                pointerCount = 1;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!pressed)
                    break;

                // First move of the gesture: a sticker counts as movable unless both position and
                // size are locked. If nothing is movable, pressed is cleared and later moves are
                // ignored until the next ACTION_DOWN.
                if (!moved) {
                    StickerContainer.ContainerTouchCallback cb = (StickerContainer.ContainerTouchCallback)callback;
                    boolean isMovable = false;
                    View selectedSticker = cb.container.selectedView;
                    if (selectedSticker != null) {
                        StickerContainer.StickerLayoutParams params = (StickerContainer.StickerLayoutParams) selectedSticker.getLayoutParams();
                        if (!params.lockedPosition || !params.lockedSize) {
                            isMovable = true;
                            if (cb.container.listener instanceof StickerEditFragment.StickerEditListener) {
                                StickerEditFragment.StickerEditListener listener = (StickerEditFragment.StickerEditListener) cb.container.listener;
                                listener.getFragment().doneButton.setVisibility(View.VISIBLE);
                                listener.getFragment().doneButton.setAlpha(1.0f);
                                // The done button is faded from fully visible to transparent over
                                // 150 ms, and the listener is told when the fade ends.
                                listener.getFragment().doneButton.animate()
                                        .alpha(0.0f)
                                        .setDuration(150)
                                        .withEndAction(() -> listener.onFadeComplete())
                                        .start();
                            }
                            if (cb.container.deleteEnabled && params.deletable) {
                                // The delete container is brought to the front so it draws above
                                // the stickers during the drag.
                                StickerContainer.getDeleteContainer(cb.container).setVisibility(View.VISIBLE);
                                cb.container.bringChildToFront(StickerContainer.getDeleteContainer(cb.container));
                            }
                        }
                    }
                    if (!isMovable) {
                        pressed = false;
                        break;
                    }
                }

                float x, y;
                if (event.getPointerCount() >= 2) {
                    // Midpoint of the first two pointers, e.g. x at 100 and 300 gives 200.
                    x = (event.getX(0) + event.getX(1)) * 0.5f;
                    y = (event.getY(0) + event.getY(1)) * 0.5f;
                } else {
                    x = event.getX();
                    y = event.getY();
                }
                // Delta from the previous point, e.g. lastX 200 and x 215 give deltaX 15, added to
                // the sticker's translation below.
                deltaX = x - lastX;
                deltaY = y - lastY;
                lastX = x;
                lastY = y;
                moved = true;
                StickerContainer.ContainerTouchCallback cb = (StickerContainer.ContainerTouchCallback)callback;
                boolean isMovable = false;
                View selectedSticker = cb.container.selectedView;
                if (selectedSticker != null) {
                    StickerContainer.StickerLayoutParams params = (StickerContainer.StickerLayoutParams) selectedSticker.getLayoutParams();
                    if (!params.lockedPosition || !params.lockedSize) {
                        isMovable = true;
                        float posX = cb.container.selectedView.getTranslationX();
                        float posY = cb.container.selectedView.getTranslationY();
                        posX += deltaX;
                        posY += deltaY;
                        cb.container.selectedView.setTranslationX(posX);
                        cb.container.selectedView.setTranslationY(posY);
                        if (cb.container.deleteEnabled && params.deletable) {
                            // Tests the touch point, not the sticker's bounds, against the delete
                            // area, and sets delete focus on or off to match.
                            if (cb.container.deleteArea.contains(Math.round(getLastX()), Math.round(getLastY()))) {
                                StickerContainer.setDeleteFocus(cb.container, true);
                            } else {
                                StickerContainer.setDeleteFocus(cb.container, false);
                            }
                        }
                    }
                }
                if (!isMovable)
                    pressed = false;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // When a second pointer lands, the tracked point jumps to the midpoint and the
                // deltas reset, so the switch from finger to midpoint does not move the sticker.
                if (pointerCount < 2 && event.getPointerCount() >= 2) {
                    lastX = (event.getX(0) + event.getX(1)) * 0.5f;
                    lastY = (event.getY(0) + event.getY(1)) * 0.5f;
                    deltaX = 0.0f;
                    deltaY = 0.0f;
                }
                pointerCount = event.getPointerCount();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Going from two pointers to one ends the drag: the callback fires, the remaining
                // pointer becomes the last point, and pressed is cleared so moves are ignored
                // until a new gesture.
                if (event.getPointerCount() == 2) {
                    // If the lifted pointer has index 0, the other one is 1, and the reverse.
                    int otherPointer = event.getActionIndex() == 0 ? 1 : 0;

                    callback.onTouchEnd(this);

                    lastX = event.getX(otherPointer);
                    lastY = event.getY(otherPointer);
                    pressed = false;
                    moved = false;
                }
                // getPointerCount still includes the pointer being lifted, hence the minus one.
                pointerCount = event.getPointerCount() - 1;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A cancel ends the gesture like a release. onTouchEnd is called only when an
                // actual drag took place.
                if (moved) {
                    callback.onTouchEnd(this);
                    moved = false;
                }
                pressed = false;
                break;
            }
            default:
                // Other actions are not consumed and leave the state as it is.
                return false;

        }

        // Returns whether the gesture is still being tracked, so a cleared pressed flag stops
        // consuming the rest of it.
        return pressed;
    }
}
