/*
 * Runs when the text editor is done: if the edited sticker has text, a new TextSticker with the
 * same text, size, colour, type and bold flag is added to the fragment and given side margins.
 */
package unnamed;

import android.view.ViewGroup;

import es.calvinex.stickereditor.editor.TextSticker;

public class TextStickerCopier implements StickerTextView.DoneListener {
    public final StickerEditFragment fragment;

    public TextStickerCopier(StickerEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDone() {
        TextSticker lastSticker = fragment.textEditView.getTextSticker();
        if (!lastSticker.getText().isEmpty()) {
            TextSticker newSticker = new TextSticker(fragment.requireContext());
            newSticker.setText(lastSticker.getText());
            newSticker.setTextSize(lastSticker.getTextSize());
            newSticker.setTextColor(lastSticker.getTextColor());
            newSticker.setTextType(lastSticker.getTextType());
            newSticker.setBold(lastSticker.isBold());
            fragment.addStickerView(newSticker);
            // The params are read after addStickerView and must be MarginLayoutParams; 32 dp per
            // side, e.g. density 3.0 gives 96 px.
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)newSticker.getLayoutParams();
            p.leftMargin = p.rightMargin = Math.round(fragment.getResources().getDisplayMetrics().density * 32.0f);
        }
    }
}
