/*
 * Applies a finished edit from the text editor's working sticker to the original text sticker by
 * copying the text, size, color, text type and bold state. If the text was left empty, it removes
 * the original from the sticker container instead.
 */
package unnamed;

import es.calvinex.stickereditor.editor.TextSticker;

public class TextStickerDoneListener implements StickerTextView.DoneListener {
    public final StickerEditFragment editor;
    public final StickerTextView textEditor;
    public final TextSticker sticker;

    public TextStickerDoneListener(StickerEditFragment editor,
                                   StickerTextView textEditor,
                                   TextSticker sticker) {
        this.editor = editor;
        this.textEditor = textEditor;
        this.sticker = sticker;
    }

    @Override
    public void onDone() {
        TextSticker textSticker = textEditor.getTextSticker();
        if (textSticker.getText().isEmpty()) {
            editor.stickerContainer.removeView(sticker);
        } else {
            sticker.setText(textSticker.getText());
            sticker.setTextSize(textSticker.getTextSize());
            sticker.setTextColor(textSticker.getTextColor());
            sticker.setTextType(textSticker.getTextType());
            sticker.setBold(textSticker.isBold());
            // Makes the edited sticker fully visible again.
            sticker.setAlpha(1);
        }
    }
}
