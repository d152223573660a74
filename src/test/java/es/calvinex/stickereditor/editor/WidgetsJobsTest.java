/*
 * Checks sticker gestures on the edit screen by sending synthetic touch events to the sticker
 * container. The gestures are tap to select and raise, one-finger drag, two-finger pinch and
 * twist, and a drop on the delete area. Setup opens the editor on a plain blue 200x200 image and
 * adds one text sticker, "Hello", through the fragment. Coordinates passed to touch are container
 * pixels: cx and cy give a sticker's centre there, taking its translation into account. touch
 * keeps the gesture's down time in a field, so every event after a DOWN belongs to the same
 * gesture until the next DOWN.
 */
package es.calvinex.stickereditor.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import es.calvinex.stickereditor.editor.ui.StickerContainer;
import unnamed.StickerEditFragment;

/**
 * Sticker gestures on the edit screen, as the app reaches it: EditorActivity → crop result →
 * StickerEditFragment, a text sticker added with the fragment's addStickerView.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsJobsTest {
    private StickerEditFragment fragment;
    private StickerContainer container;
    private TextSticker sticker;
    /**
     * The down time of the current gesture; it is set on each ACTION_DOWN and reused by the later
     * events of that gesture.
     */
    private long downTime;

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void openEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File image = new File(app.getCacheDir(), "source.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, EditorActivity.class).setData(Uri.fromFile(image));
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        activity.onCropResult(Activity.RESULT_OK, Uri.fromFile(image), null);
        idle(100);
        fragment = (StickerEditFragment) activity.getSupportFragmentManager().findFragmentByTag("editor_fragment");
        container = fragment.stickerContainer;
        sticker = addSticker("Hello");
    }

    /**
     * The idle lets the fragment lay out the new sticker; a width of 0 would mean the centre-based
     * touches miss it.
     */
    private TextSticker addSticker(String text) {
        TextSticker s = new TextSticker(container.getContext());
        s.setText(text);
        s.setTextSize(30);
        s.setTextColor(Color.WHITE);
        s.setTextType(1);
        fragment.addStickerView(s);
        idle(100);
        assertTrue("sticker laid out", s.getWidth() > 0);
        return s;
    }

    /**
     * Centre in container coordinates: layout position plus translation plus half the size. Scale
     * and rotation are not included, so this is used on stickers before they are scaled or turned.
     */
    private static float cx(View v) {
        return v.getLeft() + v.getTranslationX() + v.getWidth() / 2f;
    }

    private static float cy(View v) {
        return v.getTop() + v.getTranslationY() + v.getHeight() / 2f;
    }

    /**
     * Events go to the container, not the sticker, so the container's own gesture handling decides
     * the target.
     */
    private void touch(int action, float... xy) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        MotionEvent ev = event(downTime, action, xy);
        container.dispatchTouchEvent(ev);
        ev.recycle();
        idle(10);
    }

    /** A touch event with one pointer per (x, y) pair; POINTER_DOWN/UP act on the last one. */
    static MotionEvent event(long downTime, int action, float... xy) {
        // One pointer per (x, y) pair, with pointer ids 0..n-1 in order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The pointer that goes down or up is always the last one. For two pairs, n-1=1 is shifted
        // by ACTION_POINTER_INDEX_SHIFT (8), so ACTION_POINTER_DOWN (5) becomes 5 | 256 = 261.
        int a = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
                ? action | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags; only the precision is non-zero.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), a, n, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void tapSelectsAndRaisesStickerAndShowsDone() {
        // "Hello" is moved 60 px left, so its left part is not covered by "Top", which is added
        // last and drawn above it.
        sticker.setTranslationX(-60);
        TextSticker other = addSticker("Top");
        assertSame(other, container.getChildAt(container.getChildCount() - 1));
        // Done is hidden first, so only the tap can make it visible again.
        fragment.doneButton.setVisibility(View.GONE);

        // The tap lands 30 px left of the shifted centre, which is a part of "Hello" left clear by
        // the 60 px shift.
        touch(MotionEvent.ACTION_DOWN, cx(sticker) - 30, cy(sticker));
        touch(MotionEvent.ACTION_UP, cx(sticker) - 30, cy(sticker));
        idle(400);

        // Selecting a sticker moves it to the last child, that is, to the top.
        assertSame(sticker, container.getChildAt(container.getChildCount() - 1));
        assertEquals(View.VISIBLE, fragment.doneButton.getVisibility());
        assertEquals(1f, fragment.doneButton.getAlpha(), 0.01f);
    }

    @Test
    public void dragMovesStickerShowsDeleteBarAndFadesDone() {
        float x = cx(sticker), y = cy(sticker);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 10, y + 5);
        touch(MotionEvent.ACTION_MOVE, x + 40, y + 25);
        // A fresh sticker starts at translation 0, so after both moves its translation equals the
        // total offset of (40, 25).
        assertEquals(40, sticker.getTranslationX(), 0.01f);
        assertEquals(25, sticker.getTranslationY(), 0.01f);
        assertEquals(View.VISIBLE, container.deleteContainer.getVisibility());

        touch(MotionEvent.ACTION_UP, x + 40, y + 25);
        idle(300);
        assertEquals(View.GONE, container.deleteContainer.getVisibility());
        // After a drag, Done is hidden and the sticker stays in the container.
        assertEquals(View.GONE, fragment.doneButton.getVisibility());
        assertSame(container, sticker.getParent());
    }

    @Test
    public void pinchScalesTheSticker() {
        float x = cx(sticker), y = cy(sticker);
        // The fingers start 80 px apart; the moves spread them to 600 px apart, a ratio of 7.5, so
        // a scale above 2 leaves wide room.
        touch(MotionEvent.ACTION_DOWN, x - 40, y);
        touch(MotionEvent.ACTION_POINTER_DOWN, x - 40, y, x + 40, y);
        for (int d = 50; d <= 300; d += 10) touch(MotionEvent.ACTION_MOVE, x - d, y, x + d, y);
        touch(MotionEvent.ACTION_POINTER_UP, x - 300, y, x + 300, y);
        touch(MotionEvent.ACTION_UP, x - 300, y);

        assertTrue("scale " + sticker.getScaleX(), sticker.getScaleX() > 2f);
        // Pinch scales both axes by the same factor.
        assertEquals(sticker.getScaleX(), sticker.getScaleY(), 0.001f);
    }

    @Test
    public void twoFingerTwistRotatesTheSticker() {
        float x = cx(sticker), y = cy(sticker), r = 60;
        // The two fingers sit on a circle of radius 60 around the centre, on opposite sides; each
        // move turns the pair by the listed angle.
        touch(MotionEvent.ACTION_DOWN, x - r, y);
        touch(MotionEvent.ACTION_POINTER_DOWN, x - r, y, x + r, y);
        for (int deg : new int[]{3, 10, 25, 40}) {
            // At 40 degrees, dx = 60·cos 40° ≈ 46.0 and dy = 60·sin 40° ≈ 38.6.
            float dx = (float) (r * Math.cos(Math.toRadians(deg))), dy = (float) (r * Math.sin(Math.toRadians(deg)));
            touch(MotionEvent.ACTION_MOVE, x - dx, y - dy, x + dx, y + dy);
        }
        touch(MotionEvent.ACTION_POINTER_UP, x - r, y, x + r, y);
        touch(MotionEvent.ACTION_UP, x - r, y);

        // rotation starts past 5 degrees (at 10); the steps after it (10 → 40) turn the sticker
        assertEquals(30f, sticker.getRotation(), 0.5f);
    }

    @Test
    public void dropOnDeleteAreaRemovesTheSticker() {
        float x = cx(sticker), y = cy(sticker);
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A short first move starts the drag; deleteArea is read only after this move and the
        // idle.
        touch(MotionEvent.ACTION_MOVE, x, y + 10);
        idle(50);
        // The drop point is 5 px below the top of the delete area, at its horizontal centre, so it
        // lies inside the area.
        float dx = container.deleteArea.exactCenterX(), dy = container.deleteArea.top + 5;
        touch(MotionEvent.ACTION_MOVE, dx, dy);
        // Moving over the delete area must focus the delete icon before the release.
        assertTrue(container.deleteIconFocused);
        touch(MotionEvent.ACTION_UP, dx, dy);
        idle(200);

        assertFalse(sticker.getParent() == container);
        // Once "Hello" is removed, the container holds only one child.
        assertEquals(1, container.getChildCount());
        assertNotEquals(View.VISIBLE, container.deleteContainer.getVisibility());
    }
}
