/*
 * Robolectric tests that pin the gesture rules of the sticker container and text sticker, and the
 * behaviour of the editor's colour picker, seek bar, progress bar, checkable buttons and zoom
 * layout. Most tests attach the view under test to a set-up activity through host and feed it
 * synthesized MotionEvents through send. Between steps they let time pass with idle from
 * WidgetsJobsTest, then assert on listener calls, view properties or drawn pixels. containerWith
 * wires a listener that appends one name per callback to a shared list, so a test can compare the
 * exact sequence of callbacks a gesture produced.
 */
package es.calvinex.stickereditor.editor;

import static es.calvinex.stickereditor.editor.WidgetsJobsTest.event;
import static es.calvinex.stickereditor.editor.WidgetsJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.ui.ColorPicker;
import es.calvinex.stickereditor.editor.ui.ProgressBar;
import es.calvinex.stickereditor.editor.ui.RadioImageButton;
import es.calvinex.stickereditor.editor.ui.SeekBar;
import es.calvinex.stickereditor.editor.ui.StickerContainer;
import es.calvinex.stickereditor.editor.ui.ToggleImageButton;
import es.calvinex.stickereditor.editor.ui.ZoomLayout;
import unnamed.OutlineSpan;

/** The rules the sticker gestures and the editor widgets rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsRulesTest {
    /**
     * Wrapping the application in the app theme lets views built from this context resolve
     * attributes against the app's theme.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** Attaches the view at (0, 0) with the given size to a shown activity, so posts and layout run. */
    private static void host(View v, int w, int h) {
        // setup() takes the activity through create, start and resume to a visible state, so the
        // view added below sits in a live window; the short idle afterwards lets pending
        // main-thread work such as layout and posts run.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The view gets exactly w x h, so touch coordinates in the tests are fixed: a 400x400
        // container has its centre at (200, 200).
        root.addView(v, new FrameLayout.LayoutParams(w, h));
        activity.setContentView(root);
        idle(50);
    }

    /**
     * xy lists x and y for each pointer in turn, so two-finger events pass four numbers; callers
     * reuse one down time for all events of a gesture. The event is recycled once dispatched,
     * since nothing here keeps it.
     */
    private static void send(View v, long down, int action, float... xy) {
        MotionEvent ev = event(down, action, xy);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** A container with one 100x100 sticker centred at (200, 200), and a recording listener. */
    private StickerContainer containerWith(View sticker, StickerContainer.StickerLayoutParams lp, List<String> calls) {
        StickerContainer container = new StickerContainer(context);
        // Each callback only appends its name, so assertions see which callbacks fired and in what
        // order, and an empty list proves none did.
        container.setListener(new StickerContainer.StickerListener() {
            public void onStickerSelected(StickerContainer c, View v) { calls.add("selected"); }
            public void onStickerTapped(StickerContainer c, View v) { calls.add("tapped"); }
            public void onStickerMoved(StickerContainer c, View v) { calls.add("moved"); }
            public void onSelectionCleared() { calls.add("cleared"); }
        });
        // CENTER gravity puts the sticker's centre on the container's, so a 100x100 sticker spans
        // 150 to 250 on both axes once hosted at 400x400, and a touch at (200, 200) lands on its
        // middle.
        lp.gravity = android.view.Gravity.CENTER;
        container.addView(sticker, lp);
        host(container, 400, 400);
        return container;
    }

    @Test
    public void stickerFlagsAreReadFromLayoutAttributes() {
        // layout_width and layout_height are needed because ViewGroup's LayoutParams constructor
        // from attributes throws when either is missing; only layout_selectable and
        // layout_lockedSize are set, to leave the other flags at their defaults.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "10dp")
                .addAttribute(android.R.attr.layout_height, "10dp")
                .addAttribute(R.attr.layout_selectable, "false")
                .addAttribute(R.attr.layout_lockedSize, "true")
                .build();
        StickerContainer.StickerLayoutParams lp =
                (StickerContainer.StickerLayoutParams) new StickerContainer(context).generateLayoutParams(attrs);
        assertFalse(lp.selectable);
        assertTrue(lp.lockedSize);
        // The three flags absent from the attributes keep their defaults: position unlocked,
        // deletable, and raised on select.
        assertFalse(lp.lockedPosition);
        assertTrue(lp.deletable);
        assertTrue(lp.raiseOnSelect);
    }

    @Test
    public void stickerLockedInPositionAndSizeIgnoresDrags() {
        View sticker = new View(context);
        StickerContainer.StickerLayoutParams lp = new StickerContainer.StickerLayoutParams(100, 100);
        // With both position and size locked, a drag has nothing to change: the (50, 60) px drag
        // from (200, 200) to (250, 260) must leave translation at 0 and fire no callback at all,
        // not even selection.
        lp.lockedPosition = true;
        lp.lockedSize = true;
        List<String> calls = new ArrayList<>();
        StickerContainer container = containerWith(sticker, lp, calls);
        long t = SystemClock.uptimeMillis();
        send(container, t, MotionEvent.ACTION_DOWN, 200, 200);
        send(container, t, MotionEvent.ACTION_MOVE, 250, 260);
        send(container, t, MotionEvent.ACTION_UP, 250, 260);
        // Waiting 400 ms gives any delayed tap or selection callback time to arrive before the
        // empty-list check.
        idle(400);
        assertEquals(0f, sticker.getTranslationX(), 0f);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void cancelledDragEndsLikeARelease() {
        StickerContainer.StickerLayoutParams lp = new StickerContainer.StickerLayoutParams(100, 100);
        lp.deletable = false;
        List<String> calls = new ArrayList<>();
        StickerContainer container = containerWith(new View(context), lp, calls);
        long t = SystemClock.uptimeMillis();
        send(container, t, MotionEvent.ACTION_DOWN, 200, 200);
        // A 30 px move counts as a drag; CANCEL then takes the place of UP.
        send(container, t, MotionEvent.ACTION_MOVE, 230, 200);
        send(container, t, MotionEvent.ACTION_CANCEL, 230, 200);
        // Exactly one moved and nothing else: the cancelled gesture is neither a tap nor a
        // selection, and the detector's moved flag is back to false as after a release.
        assertEquals(List.of("moved"), calls);
        assertFalse(container.moveDetector.moved);
    }

    @Test
    public void longPressAndDoubleTapOnTextStickerReportTaps() {
        TextSticker sticker = new TextSticker(context);
        List<String> calls = new ArrayList<>();
        StickerContainer container = containerWith(sticker, new StickerContainer.StickerLayoutParams(100, 100), calls);
        long t = SystemClock.uptimeMillis();
        send(container, t, MotionEvent.ACTION_DOWN, 200, 200);
        // Holding the finger still for 700 ms turns this press into a long press; the first
        // recorded callback must be tapped.
        idle(700);
        send(container, t, MotionEvent.ACTION_UP, 200, 200);
        assertEquals("tapped", calls.get(0));

        calls.clear();
        // The 500 ms gap keeps the next two taps from being read together with the long press.
        idle(500);
        t = SystemClock.uptimeMillis();
        send(container, t, MotionEvent.ACTION_DOWN, 200, 200);
        send(container, t, MotionEvent.ACTION_UP, 200, 200);
        // Two taps 50 ms apart at the same point form a double tap.
        idle(50);
        t = SystemClock.uptimeMillis();
        send(container, t, MotionEvent.ACTION_DOWN, 200, 200);
        send(container, t, MotionEvent.ACTION_UP, 200, 200);
        // The 400 ms wait lets any callback left pending by a single tap arrive; exactly one
        // tapped means the double tap reports once, not once per tap.
        idle(400);
        assertEquals(List.of("tapped"), calls);
    }

    @Test
    public void rotatedStickerIsHitWhereItIsDrawn() {
        View sticker = new View(context);
        // A 300x20 sticker centred at (200, 200) spans x 50 to 350 and y 190 to 210, so (200, 330)
        // is outside it.
        StickerContainer container = containerWith(sticker, new StickerContainer.StickerLayoutParams(300, 20), new ArrayList<>());
        assertNull(container.findStickerAt(200, 330));
        // Rotated 90 degrees about its default centre pivot, it is drawn over x 190 to 210 and y
        // 50 to 350, which holds (200, 330); findStickerAt therefore has to map the point through
        // the rotation rather than test the unrotated bounds.
        sticker.setRotation(90);
        assertSame(sticker, container.findStickerAt(200, 330));
    }

    @Test
    public void plainTextDropsTheOutlineAfterSeveralOutlineRefreshes() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.editable, "true").build();
        TextSticker sticker = new TextSticker(context, attrs);
        host(sticker, 300, 100);
        // Under type 2 the text carries an OutlineSpan; the text, colour and size changes that
        // follow are the refreshes the test name refers to.
        sticker.setTextType(2);
        sticker.setText("ab");
        idle(10);
        sticker.setTextColor(Color.RED);
        idle(10);
        sticker.setTextSize(30);
        idle(10);
        Spanned text = (Spanned) sticker.getTextView().getText();
        // Three refreshes still leave exactly one OutlineSpan, so a refresh replaces the span
        // rather than adding another.
        assertEquals(1, text.getSpans(0, text.length(), OutlineSpan.class).length);

        // Switching to type 1 must strip the span.
        sticker.setTextType(1);
        idle(10);
        text = (Spanned) sticker.getTextView().getText();
        assertEquals(0, text.getSpans(0, text.length(), OutlineSpan.class).length);
        // The red set while outlined stays on as the plain text colour.
        assertEquals(Color.RED, sticker.getTextView().getCurrentTextColor());
    }

    @Test
    public void outlineStyleDrawsTheColourAroundBlackGlyphs() {
        TextSticker sticker = new TextSticker(context);
        // WRAP_CONTENT sizes the sticker from its text; idle(50) lets that layout run before
        // getWidth and getHeight are read, and both must be non-zero or createBitmap throws.
        host(sticker, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sticker.setText("W");
        sticker.setTextSize(40);
        sticker.setTextColor(Color.RED);
        sticker.setTextType(2);
        idle(50);
        Bitmap bitmap = Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(), Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(bitmap));
        // Only exact pure red and pure black pixels are counted, so antialiased edge pixels match
        // neither; more than 20 of each shows that both a red outline and black glyph fill were
        // drawn.
        int red = 0, black = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                if (c == Color.RED) red++;
                if (c == Color.BLACK) black++;
            }
        assertTrue("red " + red, red > 20);
        assertTrue("black " + black, black > 20);
    }

    @Test
    public void colorSwatchTapSelectsAndReports() {
        ColorPicker picker = new ColorPicker(context);
        // A one-element array lets the lambda store the reported colour.
        int[] reported = {0};
        picker.setOnColorChangedListener((p, color) -> reported[0] = color);
        host(picker, 600, 40);
        // Child 0 of the picker holds the swatches; clicking the third must report and select
        // colorPickerValues[2], so the swatches follow the array's order.
        ViewGroup list = (ViewGroup) picker.getChildAt(0);
        list.getChildAt(2).performClick();
        int[] colors = context.getResources().getIntArray(R.array.colorPickerValues);
        assertEquals(colors[2], reported[0]);
        assertEquals(colors[2], picker.getSelectedColor());
    }

    @Test
    public void seekBarMapsTouchToRangeAndClampsToNewMax() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sbMin, "16").addAttribute(R.attr.sbMax, "42").build();
        SeekBar bar = new SeekBar(context, attrs);
        List<Integer> seen = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) { seen.add(progress); }
            public void onStartTrackingTouch(SeekBar s) { }
            public void onStopTrackingTouch(SeekBar s) { }
        });
        // Hosted 40 wide and 300 tall: y 299 is the bottom end and y 0 the top.
        host(bar, 40, 300);
        long t = SystemClock.uptimeMillis();
        send(bar, t, MotionEvent.ACTION_DOWN, 20, 299);
        send(bar, t, MotionEvent.ACTION_MOVE, 20, 0);
        send(bar, t, MotionEvent.ACTION_UP, 20, 0);
        // The press at the bottom reports the minimum 16 and the move to the top the maximum 42;
        // the release at the same point adds nothing, so the list is exactly [16, 42].
        assertEquals(List.of(16, 42), seen);
        // Lowering the max below the current 42 clamps progress to the new max, 30.
        bar.setMax(30);
        assertEquals(30, bar.getProgress());
    }

    @Test
    public void progressBarShowsAfterDelayAndStaysUpAtLeast500ms() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pbIndeterminate, "false").build();
        ProgressBar bar = new ProgressBar(context, attrs);
        // Starting GONE lets the asserts see when the bar appears.
        bar.setVisibility(View.GONE);
        host(bar, 40, 40);
        bar.show();
        // Still GONE 400 ms after show and VISIBLE by 600 ms: the show delay falls between the
        // two.
        idle(400);
        assertEquals(View.GONE, bar.getVisibility());
        idle(200);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // hide() right after the bar appears does not act at once. The bar is still VISIBLE 100 ms
        // later and GONE 550 ms after hide, which fits a minimum shown time of 500 ms counted from
        // when it appeared.
        bar.hide();
        idle(100);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle(450);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void radioButtonOnlyChecksWhileToggleFlips() {
        RadioImageButton radio = new RadioImageButton(context);
        // Clicking an already checked radio button leaves it checked.
        radio.performClick();
        radio.performClick();
        assertTrue(radio.isChecked());
        ToggleImageButton toggle = new ToggleImageButton(context);
        List<Boolean> seen = new ArrayList<>();
        toggle.setOnCheckedChangeListener((v, checked) -> seen.add(checked));
        // The toggle flips on each click, reporting true then false.
        toggle.performClick();
        toggle.performClick();
        assertEquals(List.of(true, false), seen);
    }

    @Test
    public void zoomLayoutTakesTwoFingersAndLeavesOneToTheChild() {
        ZoomLayout zoom = new ZoomLayout(context);
        List<Integer> childActions = new ArrayList<>();
        View child = new View(context) {
            @Override
            public boolean onTouchEvent(MotionEvent e) {
                childActions.add(e.getActionMasked());
                return true;
            }
        };
        zoom.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host(zoom, 800, 800);
        long t = SystemClock.uptimeMillis();
        // With one finger down, the child receives the DOWN and the 10 px MOVE.
        send(zoom, t, MotionEvent.ACTION_DOWN, 300, 400);
        send(zoom, t, MotionEvent.ACTION_MOVE, 310, 400);
        // A second finger at (500, 400) starts a pinch 200 px wide centred on (400, 400); from
        // here the layout keeps the gesture, and the child gets a single CANCEL and nothing after
        // it.
        send(zoom, t, MotionEvent.ACTION_POINTER_DOWN, 300, 400, 500, 400);
        // The fingers spread symmetrically about x 400 on y 420. d runs from 110 to 350 in steps
        // of 20, so the span grows from 220 to 700 px, 3.5 times the starting 200, and the centre
        // moves 20 px down.
        for (int d = 110; d <= 350; d += 20) send(zoom, t, MotionEvent.ACTION_MOVE, 400 - d, 420, 400 + d, 420);
        send(zoom, t, MotionEvent.ACTION_POINTER_UP, 50, 420, 750, 420);
        send(zoom, t, MotionEvent.ACTION_UP, 50, 420);

        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL), childActions);
        // Only a scale above 1.5 is required of the 3.5-fold spread.
        assertTrue("scale " + child.getScaleX(), child.getScaleX() > 1.5f);
        // The pinch centre started at (400, 400), the child's centre, so the expected translation
        // is just the centre's 20 px shift down.
        assertEquals(20f, child.getTranslationY(), 0.5f);
    }
}
