/*
 * Copies the edits from the editor's working sticker back onto the original fancy text sticker
 * when editing is done. If the text was cleared, it removes the original from the sticker
 * container instead.
 */
package unnamed;

import es.calvinex.stickereditor.editor.FancyTextSticker;

public class FancyTextStickerDoneListener implements TextEditorView.DoneListener {
    public final StickerEditFragment editor;
    public final TextEditorView fancyTextEditor;
    public final FancyTextSticker sticker;

    public FancyTextStickerDoneListener(StickerEditFragment editor,
                                        TextEditorView fancyTextEditor,
                                        FancyTextSticker sticker) {
        this.editor = editor;
        this.fancyTextEditor = fancyTextEditor;
        this.sticker = sticker;
    }

    @Override
    public void onDone() {
        FancyTextSticker fancyTextSticker = fancyTextEditor.getFancyTextSticker();
        // An empty text deletes the sticker rather than leaving a blank one in place.
        if (fancyTextSticker.getText().isEmpty()) {
            editor.stickerContainer.removeView(sticker);
        } else {
            sticker.setArt(fancyTextSticker.getArt());
            sticker.setText(fancyTextSticker.getText());
            sticker.setTextSize(fancyTextSticker.getTextSize());
            sticker.setTypeface(fancyTextSticker.getTypeface());
            // Alpha is restored here, and the close listener also restores it.
            sticker.setAlpha(1);
        }
    }
}
