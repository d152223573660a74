// Stand-in for Fresco's ImageRequest: what the image pipeline (xy) is asked to decode.
package unnamed;

import android.net.Uri;

public class ImageRequest {
    public final Uri uri;
    public final n40 resizeOptions;
    public final boolean cacheEnabled;

    public ImageRequest(Uri uri, n40 resizeOptions, boolean cacheEnabled) {
        this.uri = uri;
        this.resizeOptions = resizeOptions;
        this.cacheEnabled = cacheEnabled;
    }
}
