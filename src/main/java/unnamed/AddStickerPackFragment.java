/*
 * Sends a sticker pack to the sticker app through an enable intent and routes the outcome back to
 * this fragment. addToWhatsApp starts the activity with request code 200 for a first add or 201
 * for an update, and onActivityResult handles only those two codes. A failed first add with no
 * result data shows NotAddedDialog, which keeps the result code in its arguments and, when
 * dismissed, calls onStickerPackResult through its target fragment link. Every other handled
 * result calls onStickerPackResult directly.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import es.calvinex.stickereditor.R;

public class AddStickerPackFragment extends Fragment {

    public void onStickerPackResult(int resultCode) {

    }

    public void addToWhatsApp(@NonNull String identifier, @NonNull String stickerPackName,
                              boolean isUpdate) {
        // The extras carry the pack id, the content provider authority the receiving app reads
        // stickers from, and the display name. The read grant flag lets URI read access go along
        // with the intent.
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", identifier);
        intent.putExtra("sticker_pack_authority",
                "es.calvinex.stickereditor.stickercontentprovider");
        intent.putExtra("sticker_pack_name", stickerPackName);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The request code tells an update apart from a first add
        int requestCode = isUpdate ? 201 : 200;

        try {
            // The outcome comes back through onActivityResult with this same request code.
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(requireContext(), R.string.add_pack_fail_prompt_update_whatsapp,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code belongs to some other caller and is only passed to super.
        if (requestCode == 200 || requestCode == 201) {
            // 0 is Activity.RESULT_CANCELED. A cancel with a validation_error message is reported.
            // A cancel with no data on a first add shows the dialog and returns, so
            // onStickerPackResult comes later from its dismissal with the same 0. Other cancels
            // fall through with 0.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    String message = data.getStringExtra("validation_error");
                    if (message != null) {
                        // The report bundle carries this class and method name, plus the
                        // validation message from the result data.
                        Bundle bundle = MessageBuilder.bundleOf("activity", "AddStickerPackFragment",
                                "method", "onActivityResult");
                        bundle.putString("message", message);

                        ErrorReporter.getInstance(requireContext()).report(bundle);
                    }
                } else if (requestCode == 200) {
                    // The dialog stores resultCode, which is 0 here, so it can hand the code on
                    // when dismissed.
                    NotAddedDialog dialog = NotAddedDialog.newInstance(resultCode);
                    // The target link is how onDismiss finds this fragment; the dialog never reads
                    // request code 0 back.
                    dialog.setTargetFragment(this, 0);
                    dialog.show(getFragmentManager(), "sticker_pack_not_added");
                    return;
                }
            }

            onStickerPackResult(resultCode);
        }
    }

    /**
     * Dialog shown after a failed first add, with an OK button and a neutral button that opens the
     * store page for whichever app packages are installed.
     */
    public static final class NotAddedDialog extends DialogFragment {
        /**
         * The code is kept in arguments so it survives recreation of the dialog fragment.
         */
        public static NotAddedDialog newInstance(int result) {
            Bundle bundle = new Bundle();
            bundle.putInt("result", result);

            NotAddedDialog instance = new NotAddedDialog();
            instance.setArguments(bundle);

            return instance;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.cant_add_sticker_pack_desc);
            builder.setCancelable(true);

            builder.setPositiveButton(android.R.string.ok, (dialog, which)
                    -> dismiss());

            DialogInterface.OnClickListener updateListener = (dialog, which) -> {
                // A detached dialog has no activity to get a package manager from, so the tap does
                // nothing.
                if (getActivity() == null) {
                    return;
                }

                PackageManager pm = getActivity().getPackageManager();
                boolean hasWhatsApp = PackageUtils.isPackageInstalled("com.whatsapp", pm);
                boolean hasWhatsAppBusiness = PackageUtils.isPackageInstalled("com.whatsapp.w4b", pm);

                // With both packages installed, the developer listing covers both. With one
                // installed, its own details page opens. With neither, there is nothing to update,
                // so no store page opens.
                String source;
                if (hasWhatsApp && hasWhatsAppBusiness) {
                    source = "https://play.google.com/store/apps/developer?id=WhatsApp+Inc.";
                } else if (hasWhatsApp) {
                    source = "http://play.google.com/store/apps/details?id=" + "com.whatsapp";
                } else if (hasWhatsAppBusiness) {
                    source = "http://play.google.com/store/apps/details?id=" + "com.whatsapp.w4b";
                } else {
                    return;
                }

                openPlayStore(source);
            };
            builder.setNeutralButton(R.string.update_whatsapp, updateListener);

            return builder.create();
        }

        public final void openPlayStore(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Limiting the intent to the store package keeps any other viewer from handling the
            // link. If that package is absent, the start fails and a toast is shown instead.
            intent.setPackage("com.android.vending");

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), R.string.install_play,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            // Showing after the manager has saved its state would commit a transaction after
            // onSaveInstanceState, which throws. Skipping the show also means no dismissal, so no
            // onStickerPackResult call for this result.
            if (manager.isStateSaved() || manager.isDestroyed()) {
                return;
            }

            super.show(manager, tag);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // -1 is used only when arguments are missing; dialogs built by newInstance always
            // carry the stored code.
            int result = -1;
            if (getArguments() != null) {
                result = getArguments().getInt("result", -1);
            }

            // Dismissal reports the stored result code to the target fragment, whichever button
            // closed the dialog.
            if (getTargetFragment() instanceof AddStickerPackFragment) {
                ((AddStickerPackFragment) getTargetFragment()).onStickerPackResult(result);
            }
        }
    }
}
