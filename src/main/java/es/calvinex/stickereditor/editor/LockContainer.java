/*
 * Overlays padlock buttons on stickers whose position is already locked, and toggles a second,
 * size lock in each sticker's StickerLayoutParams. Each padlock is an ImageView tagged with its
 * sticker view, so toggleLock can find it again and remove it. Tapping a padlock flips the size
 * lock back and removes the padlock.
 */
package es.calvinex.stickereditor.editor;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.ui.StickerContainer;

public class LockContainer extends FrameLayout {


    public LockContainer(Context context) {
        super(context);
    }

    public LockContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


    }

    /**
     * Expects a view whose layout params are StickerLayoutParams, or the cast throws; if the
     * position is not locked, it returns without changing anything.
     */
    public void toggleLock(View attachedStickerView) {

        StickerContainer.StickerLayoutParams cfg = (StickerContainer.StickerLayoutParams) attachedStickerView.getLayoutParams();

        if (!cfg.lockedPosition) return;

        cfg.lockedSize = !cfg.lockedSize;


        if (!cfg.lockedSize) {
            // Finds the padlock by its tag, which is the sticker view itself; if none is found,
            // nothing is removed.
            View lock = findViewWithTag(attachedStickerView);

            if (lock != null)
                this.removeView(lock);


        } else {
            final ImageView imageView = new ImageView(getContext());
            imageView.setBackgroundResource(R.drawable.lockbackground);
            imageView.setTag(attachedStickerView);
            imageView.setImageResource(R.drawable.ic_padlock);
            final int lockSize = getResources().getDimensionPixelSize(R.dimen.stickercontrol_btn_size);
            final Rect hitOffset = new Rect();
            attachedStickerView.getHitRect(hitOffset);

            // Centers the padlock vertically on the sticker's hit rect and clamps it inside this
            // container; a rect from 100 to 300 with a 48 px button gives 176, and in a container
            // 150 px tall it clamps to 102.
            final int top = Math.max(0, Math.min(getHeight() - lockSize, ((hitOffset.top + hitOffset.bottom) / 2) - (lockSize / 2)));
            // Aligned with the sticker's left edge and clamped to the range 0 to width minus
            // lockSize.
            final int left = Math.max(0, Math.min(getWidth() - lockSize,hitOffset.left));

            LayoutParams params=new LayoutParams(lockSize,lockSize);
            params.leftMargin=left;
            params.topMargin=top;

            this.addView(imageView,params);

            // A tap releases only the size lock; the position lock stays set.
            imageView.setOnClickListener((View view) -> {
                final View sticker = (View) view.getTag();
                final StickerContainer.StickerLayoutParams stickerParams = (StickerContainer.StickerLayoutParams) sticker.getLayoutParams();
                stickerParams.lockedSize = !stickerParams.lockedSize;
                LockContainer.this.removeView(view);
            });


            attachedStickerView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }
}
