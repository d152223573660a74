// Stand-in for es.transfinite.bge.MagicBackgroundEraser (native): stroke-guided erasing in plain Java.
// The mark mask (ALPHA_8) holds 255 unmarked, 1 foreground stroke, 0 background stroke.
package es.transfinite.bge;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class MagicBackgroundEraser extends MaskEraser {

    private static final int UNKNOWN = 0;
    private static final int FOREGROUND = 1;
    private static final int BACKGROUND = 2;
    /** Squared colour distance that still counts as alike when only one kind of stroke exists. */
    private static final int NEAR = 48 * 48;

    private MagicBackgroundEraser() {
    }

    public static long create() {
        return MaskState.create();
    }

    /** The number of marked pixels; -1 for an unknown handle. */
    public static int checkMask(long handle, Bitmap mark) {
        if (!MaskState.exists(handle)) {
            return -1;
        }
        int count = 0;
        for (int m : BackgroundEraserUtils.pixels(mark)) {
            if ((m >>> 24) <= 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Grows the background strokes over connected pixels whose colour is nearer to the background
     * strokes' colours than to the foreground ones, and erases them; the foreground strokes grow
     * the same way and are kept. Each iteration learns the colours again from what was grown.
     * Returns true when it failed.
     */
    public static boolean erase(long handle, Bitmap src, Bitmap mark, int iterations) {
        if (!MaskState.exists(handle) || src.getWidth() != mark.getWidth() || src.getHeight() != mark.getHeight()) {
            BackgroundEraserUtils.lastError = "magic: bad arguments";
            return true;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int[] p = BackgroundEraserUtils.pixels(src);
        int[] m = BackgroundEraserUtils.pixels(mark);
        int[] label = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            int a = m[i] >>> 24;
            label[i] = a == 1 ? FOREGROUND : a == 0 ? BACKGROUND : UNKNOWN;
        }
        for (int it = 0; it < Math.max(1, iterations); it++) {
            List<int[]> fg = palette(p, label, FOREGROUND);
            List<int[]> bg = palette(p, label, BACKGROUND);
            grow(p, label, w, h, BACKGROUND, bg, fg);
            grow(p, label, w, h, FOREGROUND, fg, bg);
        }
        MaskState state = MaskState.get(handle);
        synchronized (state) {
            int[] mask = state.ensure(w, h);
            for (int i = 0; i < p.length; i++) {
                if (label[i] == BACKGROUND) {
                    mask[i] = 0;
                } else if (label[i] == FOREGROUND) {
                    mask[i] = 255;
                }
            }
        }
        return false;
    }

    private static void grow(int[] p, int[] label, int w, int h, int kind, List<int[]> own, List<int[]> other) {
        if (own.isEmpty()) {
            return;
        }
        boolean[] region = new boolean[p.length];
        for (int i = 0; i < p.length; i++) {
            region[i] = label[i] == kind;
        }
        FloodFill.fill(region, w, h, n -> {
            if (label[n] != UNKNOWN) {
                return false;
            }
            int dOwn = nearest(p[n], own);
            return other.isEmpty() ? dOwn <= NEAR : dOwn < nearest(p[n], other);
        });
        for (int i = 0; i < p.length; i++) {
            if (region[i]) {
                label[i] = kind;
            }
        }
    }

    /** Mean colours (a, r, g, b) of the 16 most used colour cells among the pixels of this kind. */
    private static List<int[]> palette(int[] p, int[] label, int kind) {
        long[][] sums = new long[2048][5];
        for (int i = 0; i < p.length; i++) {
            if (label[i] != kind) {
                continue;
            }
            int c = p[i];
            int cell = ((c >>> 30) << 9) | (((c >> 21) & 7) << 6) | (((c >> 13) & 7) << 3) | ((c >> 5) & 7);
            long[] s = sums[cell];
            s[0] += c >>> 24;
            s[1] += (c >> 16) & 0xFF;
            s[2] += (c >> 8) & 0xFF;
            s[3] += c & 0xFF;
            s[4]++;
        }
        List<long[]> used = new ArrayList<>();
        for (long[] s : sums) {
            if (s[4] > 0) {
                used.add(s);
            }
        }
        used.sort((a, b) -> Long.compare(b[4], a[4]));
        List<int[]> colours = new ArrayList<>();
        for (int k = 0; k < Math.min(16, used.size()); k++) {
            long[] s = used.get(k);
            colours.add(new int[]{(int) (s[0] / s[4]), (int) (s[1] / s[4]), (int) (s[2] / s[4]), (int) (s[3] / s[4])});
        }
        return colours;
    }

    /** Squared distance from colour c to the nearest palette colour. */
    private static int nearest(int c, List<int[]> colours) {
        int best = Integer.MAX_VALUE;
        for (int[] k : colours) {
            int da = (c >>> 24) - k[0];
            int dr = ((c >> 16) & 0xFF) - k[1];
            int dg = ((c >> 8) & 0xFF) - k[2];
            int db = (c & 0xFF) - k[3];
            best = Math.min(best, da * da + dr * dr + dg * dg + db * db);
        }
        return best;
    }
}
