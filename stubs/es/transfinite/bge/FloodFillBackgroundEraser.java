// Stand-in for es.transfinite.bge.FloodFillBackgroundEraser (native): flood fill erasing in plain Java.
package es.transfinite.bge;

import android.graphics.Bitmap;

import java.util.ArrayDeque;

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
        boolean[] seen = new boolean[p.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(y * w + x);
        seen[y * w + x] = true;
        synchronized (state) {
            while (!queue.isEmpty()) {
                int i = queue.poll();
                state.mask[i] = 0;
                int px = i % w;
                int py = i / w;
                int[] next = {px > 0 ? i - 1 : -1, px < w - 1 ? i + 1 : -1, py > 0 ? i - w : -1, py < h - 1 ? i + w : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && distance(seed, p[n]) <= limit) {
                        seen[n] = true;
                        queue.add(n);
                    }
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
