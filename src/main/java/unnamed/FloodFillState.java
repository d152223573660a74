package unnamed;

import android.graphics.Bitmap;

import es.transfinite.bge.FloodFillBackgroundEraser;

/**
 * The flood fill eraser of one source image, by its handle.
 */
public class FloodFillState {

    public final long handle;

    public FloodFillState(Bitmap source) {
        handle = FloodFillBackgroundEraser.create(source);
    }
}
