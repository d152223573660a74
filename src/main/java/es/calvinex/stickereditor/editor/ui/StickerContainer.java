/*
 * Lays out sticker views and turns touch input into selection, uniform scaling and deletion of
 * stickers, while also feeding it to rotation and move handlers. onTouchEvent picks the target
 * with findStickerAt when the first finger lands and when a second one does, and stores it in
 * selectedView. It then passes every event to the scale, rotation, move and tap detectors, whose
 * listeners act on selectedView and report to the StickerListener. selectView raises a sticker at
 * most once per touch through the tapPending flag, unless forced. onLayout finds the delete
 * container and derives deleteArea; a drag on a deletable sticker that ends inside it shrinks the
 * sticker and removes it.
 */
package es.calvinex.stickereditor.editor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.FancyTextSticker;
import es.calvinex.stickereditor.editor.TextSticker;
import unnamed.RotationGestureDetector;
import unnamed.StickerTouchHandler;

public class StickerContainer extends FrameLayout {

    // region inner classes

    public static class StickerLayoutParams extends LayoutParams {

        /**
         * Per-child flags read by findStickerAt, selectView and the gesture listeners; every child
         * needs these params, because the container casts each child's layout params to this type.
         */
        public boolean selectable = true;
        public boolean raiseOnSelect = true;
        public boolean deletable = true;
        public boolean lockedSize = false;
        /**
         * With both lockedPosition and lockedSize set, scaling refuses the sticker and
         * findStickerAt skips it; lockedPosition alone leaves it hittable. The default is true
         * here but false when the params are read from XML.
         */
        public boolean lockedPosition = true;

        public StickerLayoutParams(int width, int height) {
            super(width, height);
        }

        public StickerLayoutParams(Context c, AttributeSet attributes) {
            super(c, attributes);

            // The getBoolean indexes are positions within R.styleable.StickerContainer, not
            // attribute ids; an attribute missing from the XML keeps the default passed as the
            // second argument.
            TypedArray values = c.obtainStyledAttributes(attributes, R.styleable.StickerContainer);

            selectable = values.getBoolean(4, true);
            raiseOnSelect = values.getBoolean(0, true);
            deletable = values.getBoolean(1, true);
            lockedSize = values.getBoolean(3, false);
            lockedPosition = values.getBoolean(2, false);

            // The TypedArray is released once all five flags are read and is not touched
            // afterwards.
            values.recycle();
        }

        public StickerLayoutParams(ViewGroup.LayoutParams params) {
            super(params);

            // Only these three flags are copied from another StickerLayoutParams; lockedSize and
            // lockedPosition keep their field defaults, and plain params get all defaults.
            if (params instanceof StickerLayoutParams) {
                StickerLayoutParams lp = (StickerLayoutParams) params;
                this.selectable = lp.selectable;
                this.raiseOnSelect = lp.raiseOnSelect;
                this.deletable = lp.deletable;
            }
        }
    }

    /**
     * Callbacks for touch outcomes; every call site checks for a null listener first, so having no
     * listener is allowed.
     */
    public interface StickerListener {

        void onStickerSelected(StickerContainer container, View v);

        /**
         * Sent on a long press on any sticker, and on a double tap only for text stickers.
         */
        void onStickerTapped(StickerContainer container, View v);

        /**
         * Sent when a drag ends; for a deleted sticker it comes after the shrink animation, just
         * before the view is removed.
         */
        void onStickerMoved(StickerContainer container, View v);

        void onSelectionCleared();

    }

    // endregion

    // region fields
    public RectF tempRect = new RectF();
    /**
     * Child with id delete_container, looked up in onLayout; it stays null until a layout finds
     * it.
     */
    public ViewGroup deleteContainer;
    /**
     * Drop zone for deletion in this container's coordinates, rebuilt on each layout; null until
     * the delete container is found.
     */
    public Rect deleteArea;
    /**
     * Last focus state applied by setDeleteIconFocus, kept so that repeated calls with the same
     * value do nothing.
     */
    public boolean deleteIconFocused;
    /**
     * Sticker the current gesture acts on; set on ACTION_DOWN or a second finger down, cleared on
     * ACTION_UP or ACTION_CANCEL.
     */
    public View selectedView;
    /**
     * True from ACTION_DOWN until the first non-forced selectView call, so the touch path raises a
     * sticker at most once per touch.
     */
    public boolean tapPending;
    public boolean deleteEnabled = true;

    /**
     * Smallest side of a hit box in pixels, set in init from 56dp and the display density.
     */
    public float minTouchSize;
    public ScaleGestureDetector scaleDetector;
    public RotationGestureDetector rotateDetector;
    public StickerTouchHandler moveDetector;
    public GestureDetector gestureDetector;

    public StickerListener listener;

    // endregion

    // region listeners

    public final ScaleGestureDetector.OnScaleGestureListener scaleListener =
            new ScaleGestureDetector.OnScaleGestureListener() {

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Scaling acts only on selectedView, so a pinch with no sticker picked changes
                    // nothing.
                    if (selectedView == null) return false;

                    StickerLayoutParams lp =
                            (StickerLayoutParams) selectedView.getLayoutParams();

                    // A sticker locked in both position and size can't be scaled; either lock on
                    // its own still allows scaling.
                    if (lp.lockedPosition && lp.lockedSize)
                        return false;

                    // Only scaleX is read and both axes are set, so scaling stays uniform. The
                    // product is clamped to 0.5..8: at 6 with a factor of 1.5 it gives 9, which is
                    // stored as 8.
                    final float oldFactor = selectedView.getScaleX();
                    final float newFactor =
                            Math.max(
                                    0.5f,
                                    Math.min(oldFactor * detector.getScaleFactor(), 8f)
                            );

                    selectedView.setScaleX(newFactor);
                    selectedView.setScaleY(newFactor);

                    // Returning true makes ScaleGestureDetector measure the next factor from the
                    // current span instead of accumulating it.
                    return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // Returning false here keeps the detector from starting a scale gesture for
                    // this pinch.
                    if (selectedView == null) return false;

                    StickerLayoutParams lp =
                            (StickerLayoutParams) selectedView.getLayoutParams();

                    if (lp.lockedPosition && lp.lockedSize)
                        return false;

                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                }
            };

    public final RotationListener rotateListener = new RotationListener();

    /** The rotate listener; the detector reaches the container through it. */
    public class RotationListener implements RotationGestureDetector.Listener {
        public final StickerContainer container = StickerContainer.this;

                /**
                 * Nothing happens when rotation stops; onTouchEvent reads rotateDetector.rotating
                 * directly when deciding to raise the sticker.
                 */
                @Override
                public void onRotationEnd(RotationGestureDetector detector) {
                }
    }

    public final ContainerTouchCallback moveListener = new ContainerTouchCallback();

    /** The move listener, called at the end of a drag; the handler reaches the container through it. */
    public class ContainerTouchCallback implements StickerTouchHandler.TouchCallback {
        public final StickerContainer container = StickerContainer.this;

                @Override
                public void onTouchEnd(StickerTouchHandler detector) {

                    // A drag that ends with no sticker picked reports nothing.
                    if (selectedView == null) return;

                    StickerLayoutParams lp =
                            (StickerLayoutParams) selectedView.getLayoutParams();

                    // The handler's last touch point is compared with deleteArea, which uses the
                    // same container coordinates.
                    final float lastX = detector.lastX;
                    final float lastY = detector.lastY;

                    // Deletion needs all four conditions: a deletable sticker, deletion turned on,
                    // a laid-out delete container and a drop point inside its area.
                    if (lp.deletable
                            && deleteEnabled
                            && deleteArea != null
                            && deleteArea.contains(Math.round(lastX), Math.round(lastY))
                    ) {

                        // Kept in a local because onTouchEvent sets selectedView to null on
                        // ACTION_UP, before the 100 ms animation finishes.
                        final View removeSticker = selectedView;

                        removeSticker
                                .animate()
                                .scaleX(0)
                                .scaleY(0)
                                .setDuration(100)
                                .withEndAction(
                                        () -> {
                                            // The listener is called while the sticker is still a
                                            // child; removal follows.
                                            if (StickerContainer.this.listener != null)
                                                StickerContainer.this.listener
                                                        .onStickerMoved(StickerContainer.this, removeSticker);

                                            StickerContainer.this
                                                    .removeView(removeSticker);
                                        }
                                )
                                .start();

                        // Skips the normal move report below, since the end action already sends
                        // one.
                        return;
                    }

                    if (StickerContainer.this.listener != null)
                        StickerContainer.this.listener
                                .onStickerMoved(StickerContainer.this, selectedView);
                }
    }

    public GestureDetector.SimpleOnGestureListener tapListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press picks and raises the sticker regardless of tapPending, then
                    // reports it as tapped.
                    View sticker =
                            findStickerAt(Math.round(e.getX()), Math.round(e.getY()));

                    if (sticker != null) {
                        selectView(sticker, true);

                        if (listener != null)
                            listener.onStickerTapped(StickerContainer.this, sticker);
                    }
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    View sticker =
                            findStickerAt(Math.round(e.getX()), Math.round(e.getY()));
                    if (sticker != null) {
                        selectView(sticker, true);

                        // A double tap reports a tap only for text stickers. Other stickers
                        // are just raised.
                        if (sticker instanceof TextSticker || sticker instanceof FancyTextSticker) {
                            if (listener != null)
                                listener.onStickerTapped(StickerContainer.this, sticker);
                        }
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // GestureDetector calls this only once a double tap is ruled out, so a double
                    // tap never also reports a selection.
                    View sticker =
                            findStickerAt(Math.round(e.getX()), Math.round(e.getY()));
                    if (sticker != null) {
                        selectView(sticker, true);

                        if (listener != null)
                            listener.onStickerSelected(StickerContainer.this, sticker);
                    }

                    return true;
                }
            };

    /**
     * Scans children from the last index down, the one drawn on top, and returns the first hit, so
     * overlapping stickers resolve to the topmost one; returns null when nothing is hit.
     */
    public final View findStickerAt(int x, int y) {
        int stickerCount = getChildCount();

        Rect hitRect = new Rect();

        for (int index = stickerCount - 1; index >= 0; index--) {
            View v = getChildAt(index);

            StickerLayoutParams lp = (StickerLayoutParams) v.getLayoutParams();

            boolean canCheck;
            // Unselectable children never match. A position-locked child matches only if its size
            // is unlocked; a movable child matches unless it is the delete container while
            // deletion is on.
            if (lp.selectable) {
                if (lp.lockedPosition) {
                    canCheck = !lp.lockedSize;
                } else {
                    // the delete icon should not be found when touching the parent container
                    canCheck = !deleteEnabled || v != deleteContainer;
                }
            } else {
                canCheck = false;
            }

            if (canCheck) {

                // Below API 18 the bounds come from getTransformedBounds instead of getHitRect.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    getTransformedBounds(v, hitRect);
                } else {
                    v.getHitRect(hitRect);
                }

                // The touch must lie in this coarse box before the finer test below runs.
                if (hitRect.contains(x, y)) {
                    if (v.getMatrix() == null) {
                        return v;
                    }

                    // handle possibly scaled hit areas as the tap could be almost inside
                    // minTouchSize the specified area
                    float[] mappedCoord =
                            new float[]{
                                    0, 0, v.getWidth(), v.getHeight()
                            };

                    // Maps the view's local top-left and bottom-right corners through its
                    // transform; the loop then shifts them into this container's coordinates.
                    v.getMatrix().mapPoints(mappedCoord);

                    for (int i = 0; i < mappedCoord.length; i += 2) {
                        mappedCoord[i] += v.getLeft();
                        mappedCoord[i + 1] += v.getTop();
                    }

                    // revert any rotation to keep the view flat and move the touch point instead
                    Matrix revertRotation = new Matrix();
                    // The corners and the touch point get the same rotation, so their relative
                    // position is kept while the box becomes axis-aligned for contains.
                    revertRotation.setRotate(-v.getRotation());
                    revertRotation.mapPoints(mappedCoord);

                    RectF transformedRect =
                            new RectF(
                                    mappedCoord[0], mappedCoord[1], mappedCoord[2], mappedCoord[3]
                            );

                    float[] touchCoord = new float[] {x, y};
                    revertRotation.mapPoints(touchCoord);

                    // increase the hitRect to at least minTouchSize x minTouchSize
                    if (transformedRect.width() < minTouchSize) {

                        // Each side grows by half the shortfall so the centre stays put: with
                        // minTouchSize 112 and width 40, amount is 36 and the box becomes 112
                        // wide.
                        float amount = (minTouchSize - transformedRect.width()) / 2f;
                        transformedRect.left -= amount;
                        transformedRect.right += amount;
                    }

                    // At exactly minTouchSize the amount is 0, so the box is left unchanged.
                    if (transformedRect.height() <= minTouchSize) {

                        float amount = (minTouchSize - transformedRect.height()) / 2f;
                        transformedRect.top -= amount;
                        transformedRect.bottom += amount;
                    }

                    if (transformedRect.contains(touchCoord[0], touchCoord[1])) {
                        return v;
                    }
                }
            }
        }

        return null;
    }

    // endregion

    public void getTransformedBounds(View v, Rect out) {
        // With no matrix or an identity matrix, the layout box is used as is. Otherwise mapRect
        // gives the axis-aligned box around the transformed view, which is offset into parent
        // coordinates by left and top, and the int casts drop fractions. tempRect is overwritten.
        if (v.getMatrix() == null || v.getMatrix().isIdentity()) {
            out.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        } else {
            tempRect.set(0, 0, v.getWidth(), v.getHeight());

            v.getMatrix().mapRect(tempRect);

            out.set(
                    (int) tempRect.left + v.getLeft(),
                    (int) tempRect.top + v.getTop(),
                    (int) tempRect.right + v.getLeft(),
                    (int) tempRect.bottom + v.getTop()
            );
        }
    }

    /**
     * Consumes every event while the container is enabled. The target is picked before the
     * detectors see the event, so their listeners read the new selectedView; raising and cleanup
     * run after the detectors.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.isEnabled())
            return false;

        int maskedAction = event.getActionMasked();

        // The first finger picks the sticker under it and arms tapPending; a miss leaves
        // selectedView as it was.
        if (maskedAction == MotionEvent.ACTION_DOWN) {
            View v = findStickerAt(
                    Math.round(event.getX()),
                    Math.round(event.getY())
            );

            if (v != null)
                selectedView = v;

            tapPending = true;
        }
        else if (maskedAction == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger may switch the target only while no gesture is running, so a pinch
            // already under way keeps its sticker.
            boolean detectorWorking =
                    scaleDetector.isInProgress() ||
                    rotateDetector.rotating ||
                    moveDetector.moved;

            if (event.getPointerCount() >= 2 && !detectorWorking) {
                float ex1 = event.getX(0), ex2 = event.getX(1);
                float ey1 = event.getY(0), ey2 = event.getY(1);

                // The target is the sticker under the midpoint of the first two pointers: fingers
                // at (100, 200) and (300, 400) test (200, 300).
                int x = Math.round((ex1 + ex2) * 0.5f);
                int y = Math.round((ey1 + ey2) * 0.5f);

                View v = findStickerAt(x, y);

                if (v != null)
                    selectedView = v;
            }
        }

        // Every event goes to all four detectors, so scaling, rotation, dragging and taps can be
        // detected from the same touch.
        scaleDetector.onTouchEvent(event);
        rotateDetector.onTouchEvent(event);
        moveDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // selection fix
        if (scaleDetector.isInProgress() ||
            rotateDetector.rotating ||
            moveDetector.moved
        ) {
            // Once any detector is active the sticker is raised; this non-forced call clears
            // tapPending, so it happens only once per touch.
            selectView(selectedView, false);
        }

        if (maskedAction == MotionEvent.ACTION_UP ||
            maskedAction == MotionEvent.ACTION_CANCEL
        ) {
            // Raises a sticker that was touched but never moved, if tapPending is still set, then
            // ends the gesture and hides the delete container.
            if (selectedView != null)
                selectView(selectedView, false);

            selectedView = null;

            if (deleteContainer != null)
                deleteContainer.setVisibility(GONE);
        }

        return true;
    }

    /**
     * Brings v to the front if its params allow, when forced or while tapPending is set. A
     * non-forced call clears tapPending even when raiseOnSelect is off; a forced call leaves it
     * alone. A null v does nothing.
     */
    public final void selectView(View v, boolean force) {
        if (v != null && (tapPending || force)) {
            StickerLayoutParams lp =
                    (StickerLayoutParams) v.getLayoutParams();

            if (lp.raiseOnSelect)
                this.bringChildToFront(v);

            if (!force)
                tapPending = false;
        }
    }

    /**
     * Static accessors for code that holds a container reference; setDeleteFocus reaches the
     * private setter below.
     */
    public static View getDeleteContainer(StickerContainer container) {
        return container.deleteContainer;
    }

    public static void setDeleteFocus(StickerContainer container, boolean focused) {
        container.setDeleteIconFocus(focused);
    }

    private void setDeleteIconFocus(boolean focused) {
        // Returns early when deletion is off or the state is unchanged, so haptic feedback fires
        // once each time focus is gained.
        if (!deleteEnabled)
            return;

        if (deleteIconFocused == focused)
            return;

        deleteIconFocused = focused;

        if (deleteIconFocused) {
            performHapticFeedback(
                    HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            );
        }

        // Expects child 0 of the delete container to be a TextView and child 1 an
        // AppCompatImageView; text, icon filter and icon background tint all switch between the
        // focused colour and white.
        TextView tv = (TextView) deleteContainer.getChildAt(0);
        tv.setTextColor(focused ? 0xffe00000 : Color.WHITE);

        AppCompatImageView iv = (AppCompatImageView) deleteContainer.getChildAt(1);
        iv.setColorFilter(focused ? 0xffe00000 : Color.WHITE);

        ViewCompat.setBackgroundTintList(deleteContainer.getChildAt(1),
                ColorStateList.valueOf(focused ? 0xffe00000 : Color.WHITE));
    }

    public void setDeleteEnabled(boolean value) {
        // Turning deletion off hides the delete container at once; turning it on does not show it.
        deleteEnabled = value;

        if (!deleteEnabled && deleteContainer != null)
            deleteContainer.setVisibility(GONE);
    }

    public void setListener(StickerListener listener) {
        this.listener = listener;
    }

    // region constructors

    public StickerContainer(Context context) {
        super(context);
        init();
    }

    public StickerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called by every constructor. Field initialisers run before any constructor body, so the
     * listener fields are already non-null when the detectors are built.
     */
    public final void init() {
        selectedView = null;

        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);

        // With quick scale off, a double tap followed by a drag does not scale; the API 19 guard
        // skips a call that older releases lack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            scaleDetector.setQuickScaleEnabled(false);

        rotateDetector = new RotationGestureDetector(rotateListener);
        moveDetector = new StickerTouchHandler(moveListener);
        gestureDetector = new GestureDetector(getContext(), tapListener);

        // 56dp in pixels: at density 2 this is 112.
        minTouchSize = 56 * getResources().getDisplayMetrics().density;

        // let transformed stickers draw outside of their own bounds
        this.setClipChildren(false);
        this.setClipToPadding(false);
    }

    // endregion

    // region layout

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other params makes ViewGroup convert them through generateLayoutParams, so
        // every child ends up with StickerLayoutParams.
        return p instanceof StickerLayoutParams;
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the container.
        return new StickerLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new StickerLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new StickerLayoutParams(getContext(), attrs);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The normal frame layout runs first, so the delete container's bounds are current.
        super.onLayout(changed, l, t, r, b);

        // The lookup repeats on each layout until the delete container is found; it is then hidden
        // once.
        if (deleteContainer == null) {
            deleteContainer = findViewById(R.id.delete_container);
            if (deleteContainer != null) {
                deleteContainer.setVisibility(GONE);
            }
        }

        if (deleteContainer == null)
            return;

        deleteArea = new Rect();
        // The area's top is its height above the bottom (b - t, in the container's own
        // coordinates like the touch points), and its bottom is then pushed the same height
        // below. With a height of 1000 and 120, it spans 880..1120.
        deleteArea.set(
                deleteContainer.getLeft(),
                (b - t) - deleteContainer.getHeight(),
                deleteContainer.getRight(),
                b - t
        );

        deleteArea.left += 0;
        deleteArea.right += 0;
        deleteArea.bottom += deleteArea.height();
    }

    // endregion
}
