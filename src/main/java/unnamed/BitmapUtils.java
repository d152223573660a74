package unnamed;

import android.graphics.Bitmap;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** Copies all pixels of src into dst (same size). */
    public static void copyPixels(Bitmap src, Bitmap dst) {
        int[] pixels = new int[src.getWidth() * src.getHeight()];
        src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        dst.setPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
    }
}
