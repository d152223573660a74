/*
 * A dialog for one sticker, passed in through its arguments, showing its image with delete,
 * save-to-pictures and replace actions. Delete and replace open a confirmation dialog whose target
 * is this dialog with request code 1 or 2; the answer returns through onDialogConfirmed, which
 * acts on this dialog's own target fragment. That target must be an EditPackFragment that also
 * implements ResultListener, and its request code tells which sticker is meant. Saving writes a
 * PNG straight into the public Pictures folder.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import es.calvinex.stickereditor.R;

public class StickerOptionsDialog extends DialogFragment implements StickerPackDialogs.DialogResultListener {

    /**
     * Marker interface; the instanceof checks use it before casting the target to
     * EditPackFragment.
     */
    public interface ResultListener {
    }

    public Sticker sticker;

    @Override
    public void onDialogConfirmed(int requestCode, boolean confirmed) {
        // The codes match the request codes 1 and 2 given to the confirmation dialogs below.
        if (requestCode == 1) { // delete confirmation
            if (!confirmed)
                return;
            if (getTargetFragment() instanceof ResultListener) {
                EditPackFragment fragment = (EditPackFragment) getTargetFragment();
                // The low 8 bits of this dialog's request code give the sticker index, e.g. 0x103
                // selects index 3.
                fragment.deleteSticker(fragment.getContext(), fragment.stickerPack.getSticker(getTargetRequestCode() & 0xff));
                // After the deletion the pack's version becomes the current time and its info JSON
                // is rewritten with it.
                fragment.stickerPack.refreshVersion();
                StickerPackValidator.writeInfoJson(fragment.getContext(), fragment.stickerPack);
            }
        } else if (requestCode == 2) { // replace confirmation
            if (!confirmed)
                return;
            if (getTargetFragment() instanceof ResultListener) {
                EditPackFragment fragment = (EditPackFragment) getTargetFragment();
                // The replace path passes the whole request code, unmasked.
                fragment.useAsTrayIcon(getTargetRequestCode(), sticker);
            }
        } else {
            return;
        }
        // Reached only for a confirmed code 1 or 2; a cancel keeps the options dialog open.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        int maxWidth = getResources().getDimensionPixelSize(R.dimen.confirmation_max_width);
        // 85% of the smaller screen side, capped by the dimen, e.g. a 720 px side gives 612 px
        // unless the cap is lower.
        int preferred = Math.round(StickerPackValidator.getMinScreenDimension(getContext()) * 0.85f);
        int width = Math.min(preferred, maxWidth);

        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        SimpleDraweeView imgSticker = v.findViewById(R.id.image);
        Uri uri = StickerPackValidator.buildAssetUri(sticker.packIdentifier, sticker.fileName);
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        builder.disableDiskCache();
        imgSticker.setImageRequest(builder.build());

        v.findViewById(R.id.delete).setOnClickListener(v1 -> {
            // Request code 1 routes the answer to the delete branch of onDialogConfirmed.
            DialogFragment fragment = StickerPackDialogs.newInstance(R.string.sticker_delete, getString(R.string.sticker_confirm_delete));
            fragment.setTargetFragment(StickerOptionsDialog.this, 1);
            fragment.show(getFragmentManager(), null);
        });

        v.findViewById(R.id.save_picture).setOnClickListener(v1 -> {
            if (getTargetFragment() instanceof ResultListener) {
                EditPackFragment fragment = (EditPackFragment) getTargetFragment();

                Context context = fragment.getContext();
                if (context != null) {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (dir != null) {
                        dir = new File(dir, "StickerFactory");
                        dir.mkdirs();

                        // The millisecond timestamp makes names differ for saves made in different
                        // milliseconds.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);
                        String name = String.format(Locale.US, "StickerFactory_%s.png", formatter.format(new Date()));
                        File pictureFile = new File(dir, name);

                        Uri stickerUri = StickerPackValidator.buildAssetUri(sticker.packIdentifier, sticker.fileName);
                        Bitmap bmp = StickerPackValidator.loadBitmapFromUri(context, stickerUri);
                        if (bmp != null) {
                            boolean failed = false;
                            try (FileOutputStream out = new FileOutputStream(pictureFile)) {
                                // PNG is lossless, so the quality argument 85 has no effect.
                                bmp.compress(Bitmap.CompressFormat.PNG, 85, out);
                            } catch (Throwable t) {
                                failed = true;
                                Bundle extra = MessageBuilder.bundleOf("activity", "EditPackFragment",
                                        "method", "saveStickerToPictureFolder");
                                extra.putString("message", MessageBuilder.builder("Error: ").append(t.toString()).toString());
                                ErrorReporter.getInstance(context).report(extra);
                            }
                            if (!failed) {
                                try {
                                    // Scanning the file lets the media store and gallery list it
                                    // at once.
                                    MediaScannerConnection.scanFile(context, new String[]{pictureFile.getAbsolutePath()}, new String[]{"image/png"}, null);
                                    Toast.makeText(context, R.string.perm_write_gallery_success, Toast.LENGTH_SHORT).show();
                                } catch (Throwable ignored) {
                                    // the picture is already saved; scan and toast failures are not reported
                                }
                            }
                        }
                    }
                }
            }
            // Dismisses whether or not a picture was saved.
            dismiss();
        });

        v.findViewById(R.id.replace).setOnClickListener(v1 -> {
            // Request code 2 routes the answer to the replace branch; this confirmation has no
            // message text.
            DialogFragment fragment = StickerPackDialogs.newInstance(R.string.sticker_replace, null);
            fragment.setTargetFragment(StickerOptionsDialog.this, 2);
            fragment.show(getFragmentManager(), null);
        });
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Skips showing once the manager is destroyed or has saved its state, since committing
        // then would throw.
        if (!fragmentManager.isDestroyed() && !fragmentManager.isStateSaved()) {
            super.show(fragmentManager, tag);
        }
    }

    public static StickerOptionsDialog newInstance(Sticker sticker) {
        Bundle params = new Bundle();
        // The sticker goes into the arguments so it is restored when the fragment is recreated;
        // onCreate reads it back.
        params.putParcelable("sticker", sticker);

        StickerOptionsDialog fragment = new StickerOptionsDialog();
        fragment.setArguments(params);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.sticker = args.getParcelable("sticker");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_sticker, container, false);
    }
}
