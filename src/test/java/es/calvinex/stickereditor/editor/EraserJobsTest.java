/*
 * Drives three editing tools from their buttons on the edit screen and checks the pixels each
 * produces and how each one closes. The tools are the automatic background eraser (segmentation on
 * a background task, then brush edits), the manual eraser's flood fill, and the freehand drawing
 * panel with its undo. Grid cells come from EraserTestBase, so cells (3,3), (2,2) and (57,57) are
 * white background, while (30,30) and (30,17) lie inside the red square. The eraser tests check
 * the tool's own result bitmap and then the fragment's working bitmap after Done. A result that is
 * computed but never written back therefore fails.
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

import es.calvinex.stickereditor.R;
import unnamed.BackgroundEraserView;
import unnamed.DrawingPanel;
import unnamed.ManualBackgroundEraserView;

/** The three jobs of the eraser and drawing tools, each from its button on the edit screen. */
@RunWith(RobolectricTestRunner.class)
public class EraserJobsTest extends EraserTestBase {

    @Test
    public void automaticEraserSegmentsThenBrushEditsAndDoneWritesTheImage() throws Exception {
        fragment.getView().findViewById(R.id.restoreBackground).performClick();
        BackgroundEraserView tool = fragment.restoreView;
        assertEquals(View.VISIBLE, tool.controlsView.getVisibility());
        // The controls stay visible while segmentation runs, and their hiding is the only sign
        // that the background task has posted its mask; waitFor pumps the main looper until then.
        waitFor(() -> tool.controlsView.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tool.maskPanel.getVisibility());
        assertEquals(0, alpha(tool.resultBitmap, 3, 3));
        assertEquals(255, alpha(tool.resultBitmap, 30, 30));

        tool.eraseToggle.performClick();
        // The erase stroke crosses the square along row 30 from cell 20 to 40, passing over
        // (30,30). Cell (30,17) is 13 cells above the stroke, beyond the brush, so it must stay
        // opaque red.
        stroke(tool.eraseView, 20, 30, 40, 30);
        assertEquals(0, alpha(tool.resultBitmap, 30, 30));
        assertEquals(255, alpha(tool.resultBitmap, 30, 17));
        // shown renders the whole window, so this checks what the user actually sees on screen,
        // not only resultBitmap.
        assertNotEquals(RED, shown(tool.eraseView, 30, 30));
        assertEquals(RED, shown(tool.eraseView, 30, 17));

        tool.findViewById(R.id.done).performClick();
        idle(300);
        Bitmap work = fragment.workingBitmap;
        // (3,3) was cleared by segmentation and (30,30) by the brush, so both kinds of erasing
        // must reach workingBitmap.
        assertEquals(0, px(work, 3, 3));
        assertEquals(0, px(work, 30, 30));
        assertEquals(RED, px(work, 30, 17));
        assertTrue(fragment.hasChanges);
        assertEquals(View.GONE, tool.getVisibility());
    }

    @Test
    public void manualEraserFloodFillsTheTappedBackgroundAndDoneWritesTheImage() throws Exception {
        click(R.id.removeBackground);
        ManualBackgroundEraserView tool = fragment.eraserView;
        tool.findViewById(R.id.floodFillRadio).performClick();
        assertEquals(15, tool.tolerance);
        // The white border forms one connected region around the square, so a fill from (2,2)
        // reaches the far corner (57,57) and stops at the red edge, leaving (30,30) red.
        tap(tool.eraseView, 2, 2);
        assertEquals(0, alpha(tool.resultBitmap, 2, 2));
        assertEquals(0, alpha(tool.resultBitmap, 57, 57));
        assertEquals(RED, px(tool.resultBitmap, 30, 30));
        assertNotEquals(Color.WHITE, shown(tool.eraseView, 2, 2));
        assertEquals(RED, shown(tool.eraseView, 30, 30));

        tool.findViewById(R.id.done).performClick();
        idle(300);
        assertEquals(0, px(fragment.workingBitmap, 2, 2));
        assertEquals(RED, px(fragment.workingBitmap, 30, 30));
        assertTrue(fragment.hasChanges);
        assertEquals(View.GONE, tool.getVisibility());
    }

    @Test
    public void drawingPaintsStrokesThatUndoOneByOneAndCloseReturns() {
        click(R.id.draw);
        DrawingPanel panel = fragment.brushTool;
        View surface = fragment.drawingView;
        // Points here are view pixels, not grid cells. The last point repeats the third, so the
        // final move reaches x=160 before the up event.
        gesture(surface, new float[]{40, 100}, new float[]{80, 100}, new float[]{160, 100}, new float[]{160, 100});
        gesture(surface, new float[]{40, 200}, new float[]{80, 200}, new float[]{160, 200}, new float[]{160, 200});
        assertEquals(2, fragment.drawingView.history.size());
        assertEquals(View.VISIBLE, panel.undoButton.getVisibility());
        Bitmap shot = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(shot));
        // x=120 lies on the first stroke, which runs along y=100 from x=40 to x=160.
        assertEquals(Color.WHITE, shot.getPixel(120, 100));

        panel.undoButton.performClick();
        assertEquals(1, fragment.drawingView.history.size());
        panel.undoButton.performClick();
        assertEquals(0, fragment.drawingView.history.size());
        // Once the history is empty, the undo button is made INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, panel.undoButton.getVisibility());

        panel.findViewById(R.id.button_close).performClick();
        idle(300);
        assertEquals(View.GONE, panel.getVisibility());
        // Closing the panel must bring the editor toolbar back.
        assertNotEquals(View.GONE, fragment.toolbar.getVisibility());
    }
}
