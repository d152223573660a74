package es.calvinex.stickereditor;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * MediaStore.Images.Media.getBitmap as the platform does it (decode the stream); Robolectric's own
 * shadow returns a blank bitmap, which would leave every picked image empty in the host. Set for the
 * whole host in robolectric.properties.
 */
@Implements(MediaStore.Images.Media.class)
public class MediaStoreShadow {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream in = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
