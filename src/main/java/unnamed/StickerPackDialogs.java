/*
 * Builds alert dialogs as DialogFragments and reports their outcome. create() stores the title
 * resource, message and confirm flag in the arguments bundle, and onCreateDialog() rebuilds the
 * alert from that bundle. OK, Cancel and cancelling all go through deliver(), which passes the
 * outcome to the target fragment only when the dialog is a confirmation and the target implements
 * DialogResultListener.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Confirmation dialogs: OK reports true, Cancel or cancelling reports false, to the target
 * fragment under its target request code.
 */
public final class StickerPackDialogs {

    /**
     * Implemented by the target fragment. requestCode is the dialog's target request code, so one
     * fragment can tell several dialogs apart.
     */
    public interface DialogResultListener {
        void onDialogConfirmed(int requestCode, boolean confirmed);
    }

    private StickerPackDialogs() {
    }

    /**
     * Always builds a confirmation, so the dialog gets a Cancel button and its result reaches the
     * target.
     */
    public static DialogFragment newInstance(int titleRes, @Nullable String message) {
        return MessageDialog.create(titleRes, message, true);
    }

    /**
     * A title, an optional message and OK (plus Cancel when it asks for a confirmation).
     */
    public static class MessageDialog extends DialogFragment {

        /**
         * Keeps every setting in the arguments bundle rather than in fields, because the fragment
         * manager restores arguments when it recreates the dialog, while a new instance's fields
         * would start empty.
         */
        static MessageDialog create(int titleRes, String message, boolean confirm) {
            Bundle args = new Bundle();
            args.putInt("title", titleRes);
            args.putString("message", message);
            args.putBoolean("confirm", confirm);
            MessageDialog dialog = new MessageDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Bundle args = requireArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                    .setTitle(args.getInt("title"))
                    .setMessage(args.getString("message"))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> deliver(true));
            // Cancel exists only for confirmations, so a plain message shows OK alone.
            if (args.getBoolean("confirm"))
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> deliver(false));
            return builder.create();
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            super.onCancel(dialog);
            // A back press or a tap outside counts as a refusal, so the target still gets false
            // when no button was pressed.
            deliver(false);
        }

        /**
         * Stays silent for plain messages and when there is no target or the target is not a
         * listener, so a dialog shown without a target just closes.
         */
        void deliver(boolean confirmed) {
            if (requireArguments().getBoolean("confirm") && getTargetFragment() instanceof DialogResultListener)
                ((DialogResultListener) getTargetFragment()).onDialogConfirmed(getTargetRequestCode(), confirmed);
        }
    }
}
