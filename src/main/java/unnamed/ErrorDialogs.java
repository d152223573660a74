package unnamed;

import androidx.fragment.app.DialogFragment;

/**
 * Error messages: a title, a message and OK.
 */
public final class ErrorDialogs {

    private ErrorDialogs() {
    }

    public static DialogFragment newInstance(int titleRes, String message) {
        return StickerPackDialogs.MessageDialog.create(titleRes, message, false);
    }
}
