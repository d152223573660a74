// Stand-in for es.transfinite.bge.FloodFillBackgroundEraser (native): flood fill erasing in plain Java.
package es.transfinite.bge;

import android.graphics.Bitmap;

public final class FloodFillBackgroundEraser extends MaskEraser {

    private FloodFillBackgroundEraser() {
    }

    /** A new eraser for images the size of src; its mask keeps everything. */
    public static long create(Bitmap src) {
        long handle = MaskState.create();
        MaskState.get(handle).ensure(src.getWidth(), src.getHeight());
        return handle;
    }

    /**
     * Erases the 4-connected region around (x, y) whose colours (each channel, alpha included)
     * differ from the seed's by at most tolerance percent. Returns true when it failed.
     */
    public static boolean erase(long handle, Bitmap src, int x, int y, int tolerance) {
        MaskState state = MaskState.get(handle);
        int w = src.getWidth();
        int h = src.getHeight();
        if (w != state.width || h != state.height || x < 0 || y < 0 || x >= w || y >= h) {
            BackgroundEraserUtils.lastError = "floodfill: bad arguments";
            return true;
        }
        int[] p = BackgroundEraserUtils.pixels(src);
        int seed = p[y * w + x];
        int limit = tolerance * 255 / 100;
        boolean[] region = new boolean[p.length];
        region[y * w + x] = true;
        FloodFill.fill(region, w, h, n -> distance(seed, p[n]) <= limit);
        synchronized (state) {
            for (int i = 0; i < p.length; i++) {
                if (region[i]) {
                    state.mask[i] = 0;
                }
            }
        }
        return false;
    }

    /** The largest difference of one channel, alpha included. */
    static int distance(int c1, int c2) {
        int d = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            d = Math.max(d, Math.abs(((c1 >>> shift) & 0xFF) - ((c2 >>> shift) & 0xFF)));
        }
        return d;
    }
}
