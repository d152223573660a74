package es.calvinex.stickereditor.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import unnamed.StickerEditFragment;

/**
 * Opens the edit screen as the app does (EditorActivity, crop result, StickerEditFragment) on a
 * 300x300 image: white background, red square in the middle. Tests address it on a 60x60 grid
 * (cell = K pixels; red is 15..44), large enough that the 2.5 dp magic strokes cover whole pixels.
 */
public abstract class EraserTestBase {
    static final int RED = Color.RED;
    static final int K = 5;
    EditorActivity activity;
    StickerEditFragment fragment;

    @Before
    public void openEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap bitmap = Bitmap.createBitmap(60 * K, 60 * K, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 15 * K; y < 45 * K; y++) for (int x = 15 * K; x < 45 * K; x++) bitmap.setPixel(x, y, RED);
        File image = new File(app.getCacheDir(), "source.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, EditorActivity.class).setData(Uri.fromFile(image));
        activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        activity.onCropResult(Activity.RESULT_OK, Uri.fromFile(image), null);
        idle(100);
        fragment = (StickerEditFragment) activity.getSupportFragmentManager().findFragmentByTag("editor_fragment");
        assertEquals(RED, px(fragment.sourceBitmap, 30, 30));
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until cond holds (background tasks post their results to it). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(20);
        }
        assertTrue("condition reached", cond.getAsBoolean());
    }

    void click(int id) {
        fragment.getView().findViewById(id).performClick();
        idle(300);
    }

    /** The pixel of grid cell (x, y). */
    static int px(Bitmap b, int x, int y) {
        return b.getPixel(x * K, y * K);
    }

    static int alpha(Bitmap b, int x, int y) {
        return Color.alpha(px(b, x, y));
    }

    /** View coordinates of grid cell (x, y) in an image view. */
    static float[] at(ImageView v, float x, float y) {
        float[] p = {x * K + .5f, y * K + .5f};
        v.getImageMatrix().mapPoints(p);
        return p;
    }

    /** The colour at grid cell (x, y) of an image view in the activity's window drawn whole. */
    int shown(ImageView v, float x, float y) {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        float[] p = at(v, x, y);
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return shot.getPixel(loc[0] + (int) p[0], loc[1] + (int) p[1]);
    }

    /** A one-finger gesture through the given view points: down, moves, up. */
    static void gesture(View v, float[]... points) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points[i][0], points[i][1], 0);
            v.dispatchTouchEvent(ev);
            ev.recycle();
        }
        idle(300);
    }

    /** A stroke on an image view through bitmap pixels, with extra points so every move draws. */
    static void stroke(ImageView v, float... xy) {
        float[][] pts = new float[xy.length / 2 + 2][];
        pts[0] = at(v, xy[0], xy[1]);
        for (int i = 0; i < xy.length / 2; i++) pts[i + 1] = at(v, xy[2 * i], xy[2 * i + 1]);
        pts[pts.length - 1] = pts[pts.length - 2];
        pts[1] = at(v, xy[0] + 3, xy[1]);
        gesture(v, pts);
    }

    static void tap(ImageView v, float x, float y) {
        float[] p = at(v, x, y);
        gesture(v, p, p);
    }
}
