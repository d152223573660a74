/*
 * Hides a view by handing it to a HideCallback when an animation ends.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ViewHideAnimatorListener extends AnimatorListenerAdapter {

    public final HideCallback callback;
    public final View target;

    public ViewHideAnimatorListener(ViewHideAnimator owner, HideCallback callback, View target) {
        super();
        this.callback = callback;
        this.target = target;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // This also runs after a cancel, because Animator calls onAnimationEnd after
        // onAnimationCancel.
        callback.hide(target);
    }

}
