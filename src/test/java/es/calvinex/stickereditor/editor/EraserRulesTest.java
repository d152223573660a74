/*
 * Checks the rules that the eraser and drawing tools keep beyond their main job. The automatic
 * eraser holds back during segmentation, and its reset returns to the segmentation mask. Lasso and
 * flood-fill undo step through history, and a long press on undo clears it. A drawing panel must
 * not fail before it has a drawing view. Magic erase needs both foreground and background strokes.
 * The marker brush paints at half alpha, and back undoes a drawing stroke before it closes the
 * panel. Each test uses the grid helpers of EraserTestBase on the red-square image.
 */
package es.calvinex.stickereditor.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import es.calvinex.stickereditor.R;
import unnamed.BackgroundEraserView;
import unnamed.DrawingPanel;
import unnamed.ManualBackgroundEraserView;

/** The rules the eraser and drawing jobs rest on: masks, history, back, brushes. */
@RunWith(RobolectricTestRunner.class)
public class EraserRulesTest extends EraserTestBase {

    @Test
    public void automaticEraserSwallowsBackWhileSegmentingAndResetRestoresTheSegmentation() throws Exception {
        fragment.getView().findViewById(R.id.restoreBackground).performClick();
        BackgroundEraserView tool = fragment.restoreView;
        // Pressing back straight after opening, while segmentation still runs, is swallowed, and
        // the tool stays on screen.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, tool.getVisibility());
        waitFor(() -> tool.controlsView.getVisibility() == View.GONE);

        tool.findViewById(R.id.show).performClick();
        assertEquals(View.VISIBLE, tool.previewView.getVisibility());
        tool.restoreToggle.performClick();
        // The restore brush runs over the top-left background, which segmentation made
        // transparent. Reset must then return that cell to the segmentation result (alpha 0), not
        // to the fully opaque source.
        stroke(tool.eraseView, 2, 5, 12, 5);
        assertEquals(255, alpha(tool.resultBitmap, 7, 5));
        tool.findViewById(R.id.reset).performClick();
        assertEquals(0, alpha(tool.resultBitmap, 7, 5));

        // With segmentation finished, back now closes the tool.
        activity.onBackPressed();
        idle(300);
        assertEquals(View.GONE, tool.getVisibility());
    }

    @Test
    public void lassoKeepsTheInsideIgnoresTinyLoopsAndUndoBringsBackTheEarlierLasso() {
        click(R.id.removeBackground);
        ManualBackgroundEraserView tool = fragment.eraserView;
        tool.findViewById(R.id.lassoRadio).performClick();
        EraseToolImageView view = tool.eraseView;
        // Each stroke is a closed square in grid cells. The lasso keeps what lies inside it and
        // erases what lies outside, so (2,2) goes clear and (10,10) stays.
        stroke(view, 5, 5, 55, 5, 55, 55, 5, 55);      // A
        assertEquals(0, alpha(tool.resultBitmap, 2, 2));
        assertEquals(255, alpha(tool.resultBitmap, 10, 10));
        stroke(view, 25, 25, 55, 25, 55, 55, 25, 55);  // B
        // Lasso B spans cells 25..55, so (10,10) now falls outside it and is erased.
        assertEquals(0, alpha(tool.resultBitmap, 10, 10));
        tool.findViewById(R.id.undo).performClick();   // back to A
        stroke(view, 30, 30, 55, 30, 55, 55, 30, 55);  // C
        // Undo after lasso C lands on A, not on B, so a new lasso drawn after an undo drops the
        // undone state from history.
        tool.findViewById(R.id.undo).performClick();   // back to A again
        assertEquals(255, alpha(tool.resultBitmap, 10, 10));
        assertEquals(0, alpha(tool.resultBitmap, 2, 2));

        // The loop spans only 6 cells (30 bitmap pixels). The asserts show that afterwards lasso A
        // no longer applies either, since (2,2) is opaque again.
        stroke(view, 20, 20, 26, 20, 26, 26, 20, 26);  // too small: no lasso, nothing erased
        assertEquals(255, alpha(tool.resultBitmap, 2, 2));
        assertEquals(255, alpha(tool.resultBitmap, 10, 10));
    }

    @Test
    public void floodFillUndoRestoresAndLongPressResets() {
        click(R.id.removeBackground);
        ManualBackgroundEraserView tool = fragment.eraserView;
        tool.findViewById(R.id.floodFillRadio).performClick();
        tap(tool.eraseView, 2, 2);
        // The second tap fills the red square, which is one connected colour, so (30,30) is erased
        // as well.
        tap(tool.eraseView, 30, 30);
        assertEquals(0, alpha(tool.resultBitmap, 30, 30));
        // Undo removes only the latest fill; the background fill from (2,2) stays.
        tool.findViewById(R.id.undo).performClick();
        assertEquals(255, alpha(tool.resultBitmap, 30, 30));
        assertEquals(0, alpha(tool.resultBitmap, 2, 2));
        tap(tool.eraseView, 30, 30);
        View undo = tool.findViewById(R.id.undo);
        // The long press clears every erase, the background fill included, back to the source
        // image.
        assertTrue(undo.performLongClick());            // consumed: no click follows the reset
        assertEquals(255, alpha(tool.resultBitmap, 2, 2));
        undo.performClick();                            // nothing from before the reset comes back
        assertEquals(255, alpha(tool.resultBitmap, 2, 2));
        assertEquals(255, alpha(tool.resultBitmap, 30, 30));
    }

    @Test
    public void drawingPanelAttachedBeforeItsDrawingViewIsSet() {
        // The panel is built directly and never handed a drawing view. Attaching it, hiding it and
        // asking canUndo must answer false rather than fail.
        DrawingPanel panel = new DrawingPanel(activity);
        fragment.stickerLayer.addView(panel);
        panel.setVisibility(View.GONE);
        assertEquals(false, panel.canUndo());
    }

    @Test
    public void magicEraseRemovesWhatIsLikeTheBackgroundStrokes() throws Exception {
        click(R.id.removeBackground);
        ManualBackgroundEraserView tool = fragment.eraserView;
        tool.findViewById(R.id.magicErase).performClick();
        // With no strokes drawn, magic erase only shows the empty-mask message.
        assertEquals(activity.getString(R.string.magic_mask_empty), ShadowToast.getTextOfLatestToast());

        tool.foregroundToggle.performClick();
        // The foreground stroke marks red inside the square, and the background stroke runs along
        // white row 5.
        stroke(tool.eraseView, 25, 30, 35, 30);
        tool.backgroundToggle.performClick();
        stroke(tool.eraseView, 5, 5, 50, 5);
        tool.findViewById(R.id.magicErase).performClick();
        // Magic erase works off the main thread; the progress dialog closes once its result is
        // posted.
        waitFor(() -> !tool.progressBar.isShowing());
        assertEquals(0, alpha(tool.resultBitmap, 57, 57));
        assertEquals(RED, px(tool.resultBitmap, 17, 42));
        // A single history entry results, and the background strokes are cleared after they are
        // used.
        assertEquals(1, tool.history.size());
        assertEquals(false, tool.eraseView.hasBackgroundStrokes());
    }

    @Test
    public void markerDrawsHalfTransparentAndBackUndoesBeforeClosing() {
        click(R.id.draw);
        fragment.brushTool.findViewById(R.id.button_brush_marker).performClick();
        View surface = fragment.drawingView;
        gesture(surface, new float[]{40, 100}, new float[]{80, 100}, new float[]{160, 100}, new float[]{160, 100});
        Bitmap shot = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(shot));
        int alpha = Color.alpha(shot.getPixel(120, 100));
        // A delta of 2 allows for rounding around half alpha (128 of 255).
        assertEquals(128, alpha, 2);

        // The first back undoes the stroke and keeps the panel open; only the second back closes
        // it.
        activity.onBackPressed();
        assertEquals(0, fragment.drawingView.history.size());
        assertEquals(View.VISIBLE, fragment.brushTool.getVisibility());
        activity.onBackPressed();
        idle(300);
        assertNotEquals(View.VISIBLE, fragment.brushTool.getVisibility());
    }
}
