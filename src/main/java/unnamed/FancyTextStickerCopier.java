/*
 * Runs when the fancy text editor is done: if the edited sticker has text, a new FancyTextSticker
 * with the same text, size, art and typeface is added to the fragment and given side margins.
 */
package unnamed;

import android.view.ViewGroup;

import es.calvinex.stickereditor.editor.FancyTextSticker;

public class FancyTextStickerCopier implements TextEditorView.DoneListener {
    public final StickerEditFragment fragment;

    public FancyTextStickerCopier(StickerEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDone() {
        FancyTextSticker lastSticker = fragment.fancyTextEditView.getFancyTextSticker();
        if (!lastSticker.getText().isEmpty()) {
            FancyTextSticker newSticker = new FancyTextSticker(fragment.requireContext());
            newSticker.setText(lastSticker.getText());
            newSticker.setTextSize(lastSticker.getTextSize());
            newSticker.setArt(lastSticker.getArt());
            newSticker.setTypeface(lastSticker.getTypeface());
            fragment.addStickerView(newSticker);
            // The params are read after addStickerView and must be MarginLayoutParams; 32 dp per
            // side, e.g. density 2.0 gives 64 px.
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)newSticker.getLayoutParams();
            p.leftMargin = p.rightMargin = Math.round(fragment.getResources().getDisplayMetrics().density * 32.0f);
        }
    }
}
