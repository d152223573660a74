// Stand-in for the native eraser state of es.transfinite.bge: a mask (alpha 255 keep, 0 erase)
// with its saved snapshots, kept in a registry under a long handle.
package es.transfinite.bge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.graphics.Bitmap;

final class MaskState {

    private static final Map<Long, MaskState> states = new HashMap<>();
    private static long nextHandle = 1;

    int width;
    int height;
    /** null until the first image is given: keeps everything. */
    int[] mask;
    final List<int[]> snapshots = new ArrayList<>();

    static synchronized long create() {
        long handle = nextHandle++;
        states.put(handle, new MaskState());
        return handle;
    }

    /** Makes the mask fit an image of this size (a new mask keeps everything). */
    synchronized int[] ensure(int width, int height) {
        if (mask == null || this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            mask = new int[width * height];
            Arrays.fill(mask, 255);
        }
        return mask;
    }

    static synchronized boolean exists(long handle) {
        return states.containsKey(handle);
    }

    static synchronized MaskState get(long handle) {
        MaskState state = states.get(handle);
        if (state == null) {
            throw new IllegalStateException("invalid handle " + handle);
        }
        return state;
    }

    static synchronized void release(long handle) {
        states.remove(handle);
    }

    synchronized int save() {
        snapshots.add(mask == null ? null : mask.clone());
        return snapshots.size() - 1;
    }

    synchronized void restore(int state) {
        int[] saved = snapshots.get(state);
        mask = saved == null ? null : saved.clone();
    }

    synchronized void reset() {
        if (mask != null) {
            Arrays.fill(mask, 255);
        }
    }

    /** dst = min(dst, mask). */
    synchronized void mergeInto(Bitmap dst) {
        if (mask == null) {
            return;
        }
        int[] d = BackgroundEraserUtils.pixels(dst);
        for (int i = 0; i < d.length; i++) {
            d[i] = Math.min(d[i] >>> 24, mask[i]) << 24;
        }
        BackgroundEraserUtils.setPixels(dst, d);
    }
}
