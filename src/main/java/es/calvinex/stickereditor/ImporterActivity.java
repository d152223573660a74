/*
 * Imports a sticker pack from the data URI of the launching intent on a background task, then
 * hands control back to MainActivity. onCreate starts an ImportTask whose listener broadcasts a
 * successful pack locally under the action "new_sticker_pack", then opens MainActivity and
 * finishes. ImportTask shows a progress dialog first, then reads, validates and fetches the pack
 * off the main thread. On failure it shows an error dialog through showMessage before the listener
 * receives null. The task holds the activity only weakly, so each of its three stages first checks
 * that the context is still there.
 */
package es.calvinex.stickereditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.calvinex.stickereditor.stickers.StickerContentProvider;

import java.lang.ref.WeakReference;

import unnamed.StickerPack;
import unnamed.StickerPackValidator;

public class ImporterActivity extends AppCompatActivity {
    /**
     * Shows a dialog whose OK button only dismisses it. onDone runs from the dismiss listener, so
     * it fires however the dialog closes, and a null onDone is allowed.
     */
    public static void showMessage(Context context,
                                   String message,
                                   OnImportDone onDone) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        builder.setTitle(2131820658);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> dialog.dismiss());
        builder.setOnDismissListener(dialog -> {
            if (onDone != null) {
                onDone.onDone();
            }
        });
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // With no data URI, nothing is imported and this activity is left open. A recreated
        // activity starts no second import: the first one is still running.
        if (uri != null && savedInstanceState == null) {
            // The listener runs on the main thread from onPostExecute. A null result skips the
            // broadcast but still returns to MainActivity.
            ImportTask task = new ImportTask(this, uri, result -> {
                if (result != null) {
                    Intent intent = new Intent("new_sticker_pack");
                    intent.putExtra("sticker_pack", result);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                Intent main = new Intent(this, MainActivity.class);
                startActivity(main);
                finish();
            });
            task.execute();
        }
    }

    /**
     * Produces the imported StickerPack, or null after any failure.
     */
    public static class ImportTask extends AsyncTask<Void, Void, StickerPack> {
        // Weak so the task does not keep the context alive.
        public final WeakReference<Context> contextRef;
        public final Uri uri;
        public final OnImportResult listener;
        /**
         * Set in onPreExecute only while the context is alive, so it can stay null; onPostExecute
         * checks for that.
         */
        public ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            Context context = contextRef.get();
            if (context == null) return;
            // The last two arguments make the dialog indeterminate and not cancelable, so the user
            // cannot back out while the import runs.
            progressDialog = ProgressDialog.show(context,
                    context.getString(2131820731),
                    context.getString(2131820673), true, false);
        }

        @Override
        public StickerPack doInBackground(Void... voids) {
            Context context = contextRef.get();
            StickerPack pack = null;
            if (context != null) {
                StickerPack metadata = null;
                // Any exception in these three steps leaves pack null. If metadata was read and no
                // pack came back, its identifier is passed to deleteStickerPack.
                try {
                    metadata = StickerPackValidator.importStickerPack(context, uri);
                    StickerPackValidator.validateStickerPackMetadata(metadata);
                    // The full pack is looked up by the identifier taken from the validated
                    // metadata.
                    pack = StickerPackValidator.fetchStickerPack(context, metadata.identifier);
                } catch (Exception e) {
                }
                // Delete only if metadata is available
                if (pack == null && metadata != null) {
                    // This runs on the background thread, so the provider delete does not block
                    // the UI.
                    StickerContentProvider.deleteStickerPack(context.getContentResolver(),
                                    metadata.identifier);
                }
            }
            return pack;
        }

        @Override
        public void onPostExecute(StickerPack pack) {
            Context context = contextRef.get();
            // If the context was collected, neither a dialog nor the listener runs, and this task
            // never finishes ImporterActivity.
            if (context == null) return;
            // An activity destroyed by recreation has lost its window: its dialogs are left alone
            // and the listener is called at once.
            boolean destroyed = context instanceof Activity && ((Activity) context).isDestroyed();
            if (progressDialog != null && !destroyed) {
                progressDialog.dismiss();
            }
            // For example, a null pack with a live activity shows the error dialog and gives the
            // listener null when it closes. A non-null pack goes to the listener immediately.
            if (pack == null && !destroyed) {
                showMessage(context,
                        context.getString(2131820630),
                        () -> listener.onResult(null));
            } else {
                listener.onResult(pack);
            }
        }

        /**
         * Only the context is wrapped weakly; uri and listener are held for the task's whole life.
         */
        public ImportTask(Context context, Uri uri, OnImportResult listener) {
            this.contextRef = new WeakReference<>(context);
            this.uri = uri;
            this.listener = listener;
        }

        public interface OnImportResult {
            void onResult(StickerPack result);
        }
    }

    public interface OnImportDone {
        void onDone();
    }
}
