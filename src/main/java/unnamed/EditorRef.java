package unnamed;

/**
 * The editor a SaveStickerTask reports its result to.
 */
public class EditorRef implements StickerEditFragment.SaveStickerTask.SaveCallback {
    public final StickerEditFragment fragment;

    public EditorRef(StickerEditFragment fragment) {
        this.fragment = fragment;
    }
}
