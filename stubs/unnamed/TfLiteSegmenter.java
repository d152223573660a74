// Stand-in for the TensorFlow Lite segmentation model (interpreter + model asset), which cannot be had here.
// It finds the foreground from the image itself: the background is what joins the image border and
// is near in colour to the border's mean colour (or transparent); everything else is foreground.
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import es.transfinite.bge.FloodFill;

public final class TfLiteSegmenter {

    private static boolean initialized;

    private TfLiteSegmenter() {
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /** Loads the model; true when it is ready. */
    public static synchronized boolean initialize(Context context) {
        initialized = true;
        return true;
    }

    /** Readies the interpreter for a run; nothing to do here. */
    public static void prepare() {
    }

    public static synchronized void release() {
        initialized = false;
    }

    /** An ALPHA_8 mask the size of the input: 255 foreground, 0 background. */
    public static Bitmap segment(Bitmap input) {
        int w = input.getWidth();
        int h = input.getHeight();
        int[] p = new int[w * h];
        input.getPixels(p, 0, w, 0, 0, w, h);

        long r = 0, g = 0, b = 0, n = 0;
        for (int i = 0; i < p.length; i++) {
            int x = i % w;
            int y = i / w;
            if ((x == 0 || y == 0 || x == w - 1 || y == h - 1) && (p[i] >>> 24) >= 128) {
                r += (p[i] >> 16) & 0xFF;
                g += (p[i] >> 8) & 0xFF;
                b += p[i] & 0xFF;
                n++;
            }
        }
        int[] mean = n == 0 ? new int[]{0, 0, 0} : new int[]{(int) (r / n), (int) (g / n), (int) (b / n)};

        boolean[] background = new boolean[p.length];
        for (int i = 0; i < p.length; i++) {
            int x = i % w;
            int y = i / w;
            background[i] = (x == 0 || y == 0 || x == w - 1 || y == h - 1) && isBackground(p[i], mean);
        }
        FloodFill.fill(background, w, h, k -> isBackground(p[k], mean));

        for (int i = 0; i < p.length; i++) {
            p[i] = background[i] ? 0 : 0xFF000000;
        }
        Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        mask.setPixels(p, 0, w, 0, 0, w, h);
        return mask;
    }

    private static boolean isBackground(int c, int[] mean) {
        if ((c >>> 24) < 128) {
            return true;
        }
        int dr = ((c >> 16) & 0xFF) - mean[0];
        int dg = ((c >> 8) & 0xFF) - mean[1];
        int db = (c & 0xFF) - mean[2];
        return dr * dr + dg * dg + db * db <= 60 * 60;
    }
}
