// Stand-in for the native (JNI) library es.transfinite.bge: the same static calls, done in plain Java
// on the pixels of the bitmaps given. Masks are ALPHA_8 (255 keep, 0 erase) or opaque-white ARGB.
package es.transfinite.bge;

import android.graphics.Bitmap;

public final class BackgroundEraserUtils {

    static String lastError;

    private BackgroundEraserUtils() {
    }

    /** Loads the native code in the library; nothing to load here. */
    public static void initialize() {
    }

    public static String getLastNativeError() {
        return lastError;
    }

    static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    static void setPixels(Bitmap b, int[] p) {
        b.setPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    }

    /** Gray value g becomes white with alpha g. */
    public static void gray2rgba(Bitmap gray, Bitmap rgba) {
        int[] p = pixels(gray);
        for (int i = 0; i < p.length; i++) {
            p[i] = (p[i] & 0xFF000000) | 0x00FFFFFF;
        }
        setPixels(rgba, p);
    }

    /** g = alpha * red / 255: the alpha of a white mask, 0 where it was cleared. */
    public static void rgba2gray(Bitmap rgba, Bitmap gray) {
        int[] p = pixels(rgba);
        for (int i = 0; i < p.length; i++) {
            int g = (p[i] >>> 24) * ((p[i] >> 16) & 0xFF) / 255;
            p[i] = g << 24;
        }
        setPixels(gray, p);
    }

    /** dst = src with its alpha scaled by the mask; fully erased pixels become exactly 0. */
    public static void applyMask(Bitmap src, Bitmap mask, Bitmap dst) {
        int[] p = pixels(src);
        int[] m = pixels(mask);
        for (int i = 0; i < p.length; i++) {
            int a = (p[i] >>> 24) * (m[i] >>> 24) / 255;
            p[i] = a == 0 ? 0 : (a << 24) | (p[i] & 0x00FFFFFF);
        }
        setPixels(dst, p);
    }

    /** dst = min(dst, src): only what both masks keep stays kept. */
    public static void mergeMask(Bitmap src, Bitmap dst) {
        int[] s = pixels(src);
        int[] d = pixels(dst);
        for (int i = 0; i < d.length; i++) {
            d[i] = Math.min(d[i] >>> 24, s[i] >>> 24) << 24;
        }
        setPixels(dst, d);
    }

    /** out = coarse mask alpha * source alpha / 255 (transparent source pixels are never kept). */
    public static void blendMask(Bitmap src, Bitmap coarseMask, Bitmap out) {
        int[] s = pixels(src);
        int[] m = pixels(coarseMask);
        for (int i = 0; i < s.length; i++) {
            s[i] = ((m[i] >>> 24) * (s[i] >>> 24) / 255) << 24;
        }
        setPixels(out, s);
    }

    /** A faint copy of src: colours moved toward white (factor of the colour kept), alpha scaled by alpha/255. */
    public static void getBackgroundImage(Bitmap src, Bitmap dst, double factor, int alpha) {
        int[] p = pixels(src);
        for (int i = 0; i < p.length; i++) {
            int c = p[i];
            int a = (c >>> 24) * alpha / 255;
            int r = (int) Math.round(((c >> 16) & 0xFF) * factor + 255 * (1 - factor));
            int g = (int) Math.round(((c >> 8) & 0xFF) * factor + 255 * (1 - factor));
            int b = (int) Math.round((c & 0xFF) * factor + 255 * (1 - factor));
            p[i] = a == 0 ? 0 : (a << 24) | (r << 16) | (g << 8) | b;
        }
        setPixels(dst, p);
    }

    /** Turns the bitmap's stored pixels into straight (not premultiplied) RGBA, in place. */
    public static void unmultiplyAlpha(Bitmap bitmap) {
        int[] p = pixels(bitmap);
        bitmap.setPremultiplied(false);
        setPixels(bitmap, p);
    }
}
