package unnamed;

import android.text.TextUtils;

import es.calvinex.stickereditor.editor.FancyTextSticker;

/**
 * On close, removes the fancy editor panel when its text is empty. Otherwise the original sticker
 * is made fully opaque again.
 */
public class FancyTextStickerCloseListener implements OnCloseListener {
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
        // TextUtils.isEmpty treats a null text as empty.
        if (TextUtils.isEmpty(fancyTextEditor.getFancyTextSticker().getText())) {
            editor.stickerLayer.removeView(fancyTextEditor);
        } else {
            sticker.setAlpha(1);
        }
    }
}
