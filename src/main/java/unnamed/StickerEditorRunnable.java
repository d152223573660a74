package unnamed;

import es.calvinex.stickereditor.MagicStickerEditor;

/**
 * Calls showNewFeature for the target. The cast assumes the held listener is a FeatureListener.
 */
public final class StickerEditorRunnable implements Runnable {
    public final NewFeature target;

    public StickerEditorRunnable(NewFeature target) {
        this.target = target;
    }

    @Override
    public final void run() {
        ((MagicStickerEditor.FeatureListener) EditorHolder.INSTANCE.listener).showNewFeature(this.target);
    }
}
