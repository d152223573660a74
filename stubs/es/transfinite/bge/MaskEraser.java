// Part of the stand-in for the native es.transfinite.bge erasers: the state calls that both erasers
// share, on the mask kept under their handle (MaskState).
package es.transfinite.bge;

import android.graphics.Bitmap;

public abstract class MaskEraser {

    MaskEraser() {
    }

    public static int saveState(long handle) {
        return MaskState.get(handle).save();
    }

    public static void restoreToState(long handle, Bitmap src, int state) {
        MaskState.get(handle).restore(state);
    }

    public static void mergeMask(long handle, Bitmap dst) {
        MaskState.get(handle).mergeInto(dst);
    }

    public static void reset(long handle) {
        MaskState.get(handle).reset();
    }

    public static void release(long handle) {
        MaskState.release(handle);
    }
}
