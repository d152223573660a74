package unnamed;

import android.view.View;

/**
 * Told by ViewHideAnimatorListener to hide a view once its animation ends.
 */
public interface HideCallback {
    void hide(View v);
}
