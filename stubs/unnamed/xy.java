// Stand-in for Fresco's image pipeline (a() = Fresco.getImagePipeline(), a(request, callerContext) =
// fetchDecodedImage). It decodes the request's Uri at once on the calling thread: content, file and
// resource Uris through the app's ContentResolver, asset:///path from the bundled assets, no network.
// It fits the image into the resize options when set, and keeps it in ImageCache when the request
// allows caching.
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.datasource.DataSource;

import java.io.IOException;
import java.io.InputStream;

public class xy {
    private static xy instance;

    private final Context context;

    private xy(Context context) {
        this.context = context;
    }

    /** The pipeline of the running application (the app has no Fresco.initialize call to hand it over). */
    public static synchronized xy a() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application to decode images with", e);
        }
        if (instance == null || instance.context != app) {
            instance = new xy(app);
        }
        return instance;
    }

    public DataSource<fy<r50>> a(ImageRequest request, Object callerContext) {
        try {
            return new DataSource<>(new fy<r50>(new s50(decode(request))), null);
        } catch (Throwable t) {
            return new DataSource<>(null, t);
        }
    }

    private Bitmap decode(ImageRequest request) throws IOException {
        Uri uri = request.uri;
        Bitmap bitmap = request.cacheEnabled ? ImageCache.getInstance().get(uri) : null;
        if (bitmap != null) {
            return bitmap;
        }
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            throw new IOException("no network: " + uri);
        }
        try (InputStream is = "asset".equals(scheme) ? context.getAssets().open(uri.getPath().substring(1))
                : context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(is);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + uri);
        }
        n40 resize = request.resizeOptions;
        if (resize != null && resize.width > 0 && resize.height > 0) {
            float scale = Math.min((float) resize.width / bitmap.getWidth(), (float) resize.height / bitmap.getHeight());
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
        }
        if (request.cacheEnabled) {
            ImageCache.getInstance().put(uri, bitmap);
        }
        return bitmap;
    }
}
