package unnamed;

import es.calvinex.stickereditor.editor.TextSticker;

/**
 * On close, removes the per-edit editor panel and makes the original sticker fully opaque again.
 */
public class TextStickerCloseListener implements CloseListener {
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
        // The editor was made for this one edit, so it always goes. The sticker shows again (if
        // done removed it for an empty text, it is no longer in the container).
        editor.stickerLayer.removeView(textEditor);
        sticker.setAlpha(1);
    }
}
