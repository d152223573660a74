/*
 * A dialog fragment that collects a trimmed pack name and publisher. newInstance stores the
 * initial values and the title in the arguments. onCreateDialog copies those values into the
 * fields only on a fresh creation, so restored EditText text is not overwritten. Validation runs
 * in a click listener attached once the dialog is shown. A valid pair goes to the target fragment
 * through PackInfoListener.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import es.calvinex.stickereditor.R;

/**
 * Asks for a pack's name and publisher. OK with both filled hands them to the target fragment
 * (with the target request code) and closes; an empty field is marked and the dialog stays.
 */
public class PackInfoDialog extends DialogFragment {

    public interface PackInfoListener {
        /**
         * requestCode is the target request code the caller set, so one listener can tell several
         * of these dialogs apart.
         */
        void onPackInfoEntered(int requestCode, String name, String publisher);
    }

    public static PackInfoDialog newInstance(String name, String publisher, String title) {
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("publisher", publisher);
        args.putString("title", title);
        PackInfoDialog dialog = new PackInfoDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The view is inflated with a null parent because the AlertDialog supplies the container
        // through setView.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pack_info, null);
        final EditText nameField = view.findViewById(R.id.pack_name);
        final EditText publisherField = view.findViewById(R.id.pack_publisher);
        if (savedInstanceState == null) {
            nameField.setText(args.getString("name"));
            publisherField.setText(args.getString("publisher"));
        }

        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The positive button is wired after show, so a refused input keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The input is trimmed, so a field holding only spaces counts as empty.
            String name = nameField.getText().toString().trim();
            String publisher = publisherField.getText().toString().trim();
            // The name is checked first; when both fields are empty, only the name shows the error
            // on that tap.
            if (TextUtils.isEmpty(name)) {
                nameField.setError(getString(R.string.field_required));
                return;
            }
            if (TextUtils.isEmpty(publisher)) {
                publisherField.setError(getString(R.string.field_required));
                return;
            }
            // Without a target that implements PackInfoListener, the dialog still closes and the
            // values are dropped.
            if (getTargetFragment() instanceof PackInfoListener) {
                ((PackInfoListener) getTargetFragment()).onPackInfoEntered(getTargetRequestCode(), name, publisher);
            }
            dismiss();
        }));
        return dialog;
    }
}
