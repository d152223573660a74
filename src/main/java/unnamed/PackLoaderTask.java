package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Checks a pack's state in the messaging app off the main thread: -1 when the app is not
 * available, 1 when the pack is already added, 0 when it is not.
 */
public class PackLoaderTask extends AsyncTask<StickerPack, Void, Integer> {

    public interface PackLoadListener {
        void onLoadStateChanged(int state);
    }

    public final WeakReference<Context> contextRef;
    public final PackLoadListener listener;

    public PackLoaderTask(Context context, PackLoadListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    @Override
    public Integer doInBackground(StickerPack... packs) {
        Context context = contextRef.get();
        if (context == null)
            return null;
        if (!PackageUtils.isAvailable(context))
            return -1;
        return PackageUtils.isPackAdded(context, packs[0].identifier) ? 1 : 0;
    }

    @Override
    public void onPostExecute(Integer state) {
        if (state != null && listener != null)
            listener.onLoadStateChanged(state);
    }
}
