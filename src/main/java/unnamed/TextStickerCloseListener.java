package unnamed;

import android.text.TextUtils;

import es.calvinex.stickereditor.editor.TextSticker;

/**
 * On close, removes the editor panel if its text is empty. Otherwise the original sticker is made
 * fully opaque again.
 */
public class TextStickerCloseListener implements OnCloseListener {
    public final StickerEditFragment editor;
    public final StickerTextView textEditor;
    public final TextSticker sticker;

    public TextStickerCloseListener(StickerEditFragment editor,
                                    StickerTextView textEditor,
                                    TextSticker sticker) {
        this.editor = editor;
        this.textEditor = textEditor;
        this.sticker = sticker;
    }

    @Override
    public void onClose() {
        StickerEditFragment.dismissActiveTool(editor);
        // TextUtils.isEmpty treats a null text as empty.
        if (TextUtils.isEmpty(textEditor.getTextSticker().getText())) {
            editor.stickerLayer.removeView(textEditor);
        } else {
            sticker.setAlpha(1);
        }
    }
}
