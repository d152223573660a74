// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android Image Cropper library):
// a FrameLayout with the image (R.id.ImageView_image) and a movable crop window (R.id.ImageView_overlay);
// async load, rotate, flip, aspect ratio, rectangle/oval shape and an async cropped bitmap, under the
// library's names for the members the app calls.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

import es.calvinex.stickereditor.R;

public class CropImageView extends FrameLayout {

    public enum CropShape { RECTANGLE, OVAL }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Exception error;

        public CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }
    }

    private final ImageView imageView;
    private final CropOverlay overlay;
    private OnSetImageUriCompleteListener uriListener;
    private OnCropImageCompleteListener cropListener;
    private Bitmap original;
    private Bitmap shown;
    private int rotation;
    private boolean flippedH, flippedV;
    private CropShape shape = CropShape.RECTANGLE;
    private int aspectX, aspectY;
    /** Crop window in pixels of the shown (rotated/flipped) bitmap. */
    final RectF window = new RectF();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setId(R.id.ImageView_image);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay = new CropOverlay(context);
        overlay.setId(R.id.ImageView_overlay);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        uriListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    /** Decodes the Uri off the UI thread; the listener hears of it afterwards on the UI thread. */
    public void setImageUriAsync(final Uri uri) {
        // Decodes the image at full size, where the library samples large images down while
        // loading.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    Bitmap b = BitmapFactory.decodeStream(in);
                    return b != null ? b : new IllegalArgumentException("Cannot decode " + uri);
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                Exception error = result instanceof Exception ? (Exception) result : null;
                if (error == null) {
                    setImageBitmap((Bitmap) result);
                }
                if (uriListener != null) {
                    uriListener.onSetImageUriComplete(CropImageView.this, uri, error);
                }
            }
        }.execute();
    }

    public void setImageBitmap(Bitmap bitmap) {
        original = bitmap;
        rotation = 0;
        flippedH = flippedV = false;
        update();
    }

    /** Degrees clockwise (negative = counter-clockwise). */
    public void rotateImage(int degrees) {
        rotation = ((rotation + degrees) % 360 + 360) % 360;
        update();
    }

    public boolean isFlippedHorizontally() {
        return flippedH;
    }

    public void setFlippedHorizontally(boolean flipped) {
        flippedH = flipped;
        update();
    }

    public boolean isFlippedVertically() {
        return flippedV;
    }

    public void setFlippedVertically(boolean flipped) {
        flippedV = flipped;
        update();
    }

    public void setCropShape(CropShape cropShape) {
        shape = cropShape;
        overlay.invalidate();
    }

    public void clearAspectRatio() {
        aspectX = aspectY = 0;
    }

    /** The window becomes the largest centred rect of that ratio inside it. */
    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        fitAspect();
        overlay.invalidate();
    }

    /** The window's pixels, scaled down to fit reqW x reqH, on the UI thread. */
    public void getCroppedImageAsync(final int reqW, final int reqH) {
        final Bitmap source = shown;
        final RectF crop = new RectF(window);
        final CropShape cropShape = shape;
        new AsyncTask<Void, Void, CropResult>() {
            @Override
            protected CropResult doInBackground(Void... voids) {
                try {
                    int left = Math.round(crop.left), top = Math.round(crop.top);
                    int w = Math.max(1, Math.min(Math.round(crop.width()), source.getWidth() - left));
                    int h = Math.max(1, Math.min(Math.round(crop.height()), source.getHeight() - top));
                    float scale = Math.min(1f, Math.min(reqW / (float) w, reqH / (float) h));
                    int outW = Math.max(1, Math.round(w * scale)), outH = Math.max(1, Math.round(h * scale));
                    Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(out);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    android.graphics.Rect src = new android.graphics.Rect(left, top, left + w, top + h);
                    RectF dst = new RectF(0, 0, outW, outH);
                    // An oval crop is masked here and left clear outside the oval; the library
                    // returns the rectangle for an oval shape and leaves the masking to
                    // CropImage.toOvalBitmap.
                    if (cropShape == CropShape.OVAL) {
                        canvas.drawOval(dst, paint);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    }
                    canvas.drawBitmap(source, src, dst, paint);
                    return new CropResult(out, null);
                } catch (Exception e) {
                    return new CropResult(null, e);
                }
            }

            @Override
            protected void onPostExecute(CropResult result) {
                if (cropListener != null) {
                    cropListener.onCropImageComplete(CropImageView.this, result);
                }
            }
        }.execute();
    }

    private void update() {
        if (original == null) {
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(rotation);
        m.postScale(flippedH ? -1 : 1, flippedV ? -1 : 1);
        shown = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), m, true);
        imageView.setImageBitmap(shown);
        // Each new bitmap, rotation or flip resets the window to the whole image, whereas the
        // library carries the crop window over to the turned image.
        window.set(0, 0, shown.getWidth(), shown.getHeight());
        fitAspect();
        overlay.invalidate();
    }

    private void fitAspect() {
        if (aspectX <= 0 || aspectY <= 0 || window.isEmpty()) {
            return;
        }
        float w = window.width(), h = window.height();
        if (w * aspectY > h * aspectX) {
            w = h * aspectX / aspectY;
        } else {
            h = w * aspectY / aspectX;
        }
        float cx = window.centerX(), cy = window.centerY();
        window.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    /** Where the shown bitmap sits in this view (fit-center), as scale and offset. */
    private float[] imageFrame() {
        float s = Math.min(getWidth() / (float) shown.getWidth(), getHeight() / (float) shown.getHeight());
        return new float[]{s, (getWidth() - shown.getWidth() * s) / 2, (getHeight() - shown.getHeight() * s) / 2};
    }

    /** The crop window drawn over the image; drags move it, drags near a corner resize it. */
    class CropOverlay extends View {
        private final Paint dim = new Paint();
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float lastX, lastY;
        /**
         * Only the four corners and the inside take drags; the library also resizes from the
         * edges.
         */
        private int corner = -1; // -1 move, 0..3 = left-top, right-top, right-bottom, left-bottom

        CropOverlay(Context context) {
            super(context);
            dim.setColor(0x99000000);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(Color.WHITE);
            border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        private RectF onScreen() {
            float[] f = imageFrame();
            return new RectF(f[1] + window.left * f[0], f[2] + window.top * f[0],
                    f[1] + window.right * f[0], f[2] + window.bottom * f[0]);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (shown == null || getWidth() == 0) {
                return;
            }
            RectF r = onScreen();
            Path outside = new Path();
            outside.setFillType(Path.FillType.EVEN_ODD);
            outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (shape == CropShape.OVAL) {
                outside.addOval(r, Path.Direction.CW);
                canvas.drawOval(r, border);
            } else {
                outside.addRect(r, Path.Direction.CW);
            }
            canvas.drawPath(outside, dim);
            canvas.drawRect(r, border);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (shown == null || getWidth() == 0) {
                return false;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    RectF r = onScreen();
                    float slop = 24 * getResources().getDisplayMetrics().density;
                    float[][] corners = {{r.left, r.top}, {r.right, r.top}, {r.right, r.bottom}, {r.left, r.bottom}};
                    corner = -1;
                    for (int i = 0; i < 4; i++) {
                        if (Math.hypot(e.getX() - corners[i][0], e.getY() - corners[i][1]) < slop) {
                            corner = i;
                        }
                    }
                    if (corner == -1 && !r.contains(e.getX(), e.getY())) {
                        return false;
                    }
                    lastX = e.getX();
                    lastY = e.getY();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    float s = imageFrame()[0];
                    float dx = (e.getX() - lastX) / s, dy = (e.getY() - lastY) / s;
                    lastX = e.getX();
                    lastY = e.getY();
                    if (corner == -1) {
                        dx = Math.max(-window.left, Math.min(dx, shown.getWidth() - window.right));
                        dy = Math.max(-window.top, Math.min(dy, shown.getHeight() - window.bottom));
                        window.offset(dx, dy);
                    } else {
                        resize(dx, dy);
                    }
                    invalidate();
                    return true;
                }
                default:
                    return true;
            }
        }

        private void resize(float dx, float dy) {
            float min = Math.min(shown.getWidth(), shown.getHeight()) / 10f;
            RectF w = new RectF(window);
            if (corner == 0 || corner == 3) w.left += dx; else w.right += dx;
            if (corner == 0 || corner == 1) w.top += dy; else w.bottom += dy;
            if (aspectX > 0 && aspectY > 0) {
                float h = w.width() * aspectY / aspectX;
                if (corner == 0 || corner == 1) w.top = w.bottom - h; else w.bottom = w.top + h;
            }
            if (w.width() >= min && w.height() >= min && w.left >= 0 && w.top >= 0
                    && w.right <= shown.getWidth() && w.bottom <= shown.getHeight()) {
                window.set(w);
            }
        }
    }
}
