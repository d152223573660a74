/*
 * Applies the text size seek bar's progress to the owning TextEditorView's text sticker.
 */
package unnamed;

import es.calvinex.stickereditor.editor.ui.SeekBar;

public class TextSizeSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final TextEditorView owner;

    public TextSizeSeekListener(TextEditorView owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags resize the text, so setting the bar's progress from code leaves the
        // sticker unchanged.
        if (fromUser) {
            owner.textSticker.setTextSize(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

}
