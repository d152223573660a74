package unnamed;

/**
 * Ties the manual eraser to its editor; on Done the eraser writes its result into the editor's
 * working bitmap.
 */
public class EraseDoneListener implements ManualBackgroundEraserView.EraseCompletedListener {

    public final StickerEditFragment editor;

    public EraseDoneListener(StickerEditFragment editor) {
        this.editor = editor;
    }
}
