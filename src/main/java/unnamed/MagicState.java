package unnamed;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import es.transfinite.bge.MagicBackgroundEraser;

/**
 * The magic eraser, by its handle. Erase and restore run off the main thread and report back on it.
 */
public class MagicState {

    public interface Callback {
        void onComplete(MagicState eraser, boolean cancelled);
    }

    public final long handle;

    public MagicState() {
        handle = MagicBackgroundEraser.create();
    }

    /** cancelled is true when the eraser failed and changed nothing. */
    public void erase(Bitmap source, Bitmap mark, int iterations, Callback callback) {
        run(() -> MagicBackgroundEraser.erase(handle, source, mark, iterations), callback);
    }

    public void restoreTo(Bitmap source, int state, Callback callback) {
        run(() -> {
            MagicBackgroundEraser.restoreToState(handle, source, state);
            return false;
        }, callback);
    }

    private interface Work {
        boolean failed();
    }

    private void run(Work work, Callback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return work.failed();
            }

            @Override
            protected void onPostExecute(Boolean failed) {
                callback.onComplete(MagicState.this, failed);
            }
        }.execute();
    }
}
