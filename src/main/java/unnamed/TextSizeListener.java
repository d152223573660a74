/*
 * Seek bar listener that sets the owner's text sticker size straight from the progress value, only
 * for user drags, so programmatic progress changes do not resize the text.
 */
package unnamed;

import es.calvinex.stickereditor.editor.ui.SeekBar;

public class TextSizeListener implements SeekBar.OnSeekBarChangeListener {
    public final StickerTextView owner;

    public TextSizeListener(StickerTextView owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            owner.textSticker.setTextSize(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
