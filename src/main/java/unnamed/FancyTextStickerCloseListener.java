package unnamed;

import es.calvinex.stickereditor.editor.FancyTextSticker;

/**
 * On close, removes the per-edit editor panel and makes the original sticker fully opaque again.
 */
public class FancyTextStickerCloseListener implements CloseListener {
    public final StickerEditFragment editor;
    public final TextEditorView fancyTextEditor;
    public final FancyTextSticker sticker;

    public FancyTextStickerCloseListener(StickerEditFragment editor,
                                         TextEditorView fancyTextEditor,
                                         FancyTextSticker sticker) {
        this.editor = editor;
        this.fancyTextEditor = fancyTextEditor;
        this.sticker = sticker;
    }

    @Override
    public void onClose() {
        StickerEditFragment.dismissActiveTool(editor);
        // The editor was made for this one edit, so it always goes. The sticker shows again (if
        // done removed it for an empty text, it is no longer in the container).
        editor.stickerLayer.removeView(fancyTextEditor);
        sticker.setAlpha(1);
    }
}
