// Stand-in for the libwebp JNI binding: WebPEncodeRGBA encodes straight (non-premultiplied) 32-bit
// pixel rows, as Bitmap.copyPixelsToBuffer gives them, into a lossy WebP file. It puts them back into
// a Bitmap with copyPixelsFromBuffer and hands that to Bitmap.compress(WEBP).
package com.google.webp;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class libwebp {

    public static byte[] WebPEncodeRGBA(byte[] rgba, int width, int height, int stride, float quality) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPremultiplied(false);
        ByteBuffer rows = ByteBuffer.allocate(bitmap.getRowBytes() * height);
        for (int y = 0; y < height; y++) {
            rows.put(rgba, y * stride, width * 4);
            rows.position((y + 1) * bitmap.getRowBytes());
        }
        rows.rewind();
        bitmap.copyPixelsFromBuffer(rows);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, (int) quality, out);
        return out.toByteArray();
    }
}
