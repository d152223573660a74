// Stand-in for Fresco's CloseableStaticBitmap: a decoded still image; c = the bitmap.
package unnamed;

import android.graphics.Bitmap;

public class s50 extends q50 {
    public final Bitmap c;

    public s50(Bitmap bitmap) {
        this.c = bitmap;
    }
}
