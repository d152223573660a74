package unnamed;

import android.graphics.Bitmap;

/**
 * Puts the automatic eraser's result into the editor's working bitmap and marks the sticker changed.
 */
public class EraseCompletedHandler implements BackgroundEraserView.OnEraseCompletedListener {

    public final StickerEditFragment editor;

    public EraseCompletedHandler(StickerEditFragment editor) {
        this.editor = editor;
    }

    @Override
    public void onEraseCompleted(Bitmap bitmap) {
        StickerPackValidator.drawBitmapOnto(bitmap, StickerEditFragment.getWorkingBitmap(editor));
        StickerEditFragment.getImageView(editor).invalidate();
        StickerEditFragment.setModified(editor, true);
    }
}
