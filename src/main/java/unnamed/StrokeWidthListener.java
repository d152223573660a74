/*
 * Turns moves of the drawing panel's width bar into its 0..1 stroke width fraction, and passes
 * that to the canvas when one is attached.
 */
package unnamed;

import es.calvinex.stickereditor.editor.ui.SeekBar;

public class StrokeWidthListener implements SeekBar.OnSeekBarChangeListener {

    public final DrawingPanel panel;

    public StrokeWidthListener(DrawingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For example, progress 25 on a 0..100 bar gives 0.25.
        panel.strokeWidthFraction = (progress - seekBar.getMin()) / (float)(seekBar.getMax() - seekBar.getMin());

        if (panel.drawingView != null) {
            panel.drawingView.setStrokeWidth(panel.strokeWidthFraction);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
