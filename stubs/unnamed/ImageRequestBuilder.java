// Stand-in for Fresco's ImageRequestBuilder: the source Uri, optional resize options and whether the
// memory cache may be used.
package unnamed;

import android.net.Uri;

public class ImageRequestBuilder {
    public final Uri uri;
    public n40 resizeOptions;
    public boolean cacheEnabled = true;

    private ImageRequestBuilder(Uri uri) {
        this.uri = uri;
    }

    public static ImageRequestBuilder fromUri(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    public ImageRequest build() {
        return new ImageRequest(uri, resizeOptions, cacheEnabled);
    }
}
