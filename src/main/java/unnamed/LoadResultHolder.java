package unnamed;

import android.content.Context;

/**
 * What CropFragment.LoadImageTask reports to: the fragment, its context and the cropper's own
 * load error (passed on when the fallback decode fails too).
 */
public class LoadResultHolder implements CropFragment.LoadImageTask.ResultTarget {
    public final CropFragment fragment;
    public final Context context;
    public final Throwable error;

    public LoadResultHolder(CropFragment fragment, Context context, Throwable error) {
        this.fragment = fragment;
        this.context = context;
        this.error = error;
    }
}
