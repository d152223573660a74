// Stand-in for Fresco's memory cache of decoded images, keyed by Uri (invalidate = evictFromCache).
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

public class ImageCache {
    private static ImageCache instance;

    private final LruCache<Uri, Bitmap> bitmaps = new LruCache<>(64);

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public Bitmap get(Uri uri) {
        return bitmaps.get(uri);
    }

    public void put(Uri uri, Bitmap bitmap) {
        bitmaps.put(uri, bitmap);
    }

    public void invalidate(Uri uri) {
        bitmaps.remove(uri);
    }
}
