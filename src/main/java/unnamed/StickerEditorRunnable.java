package unnamed;

import es.calvinex.stickereditor.MagicStickerEditor;

/**
 * Calls showNewFeature for the target. The cast assumes the held listener is the app's
 * NotificationHandler.
 */
public final class StickerEditorRunnable implements Runnable {
    public final ReceivedNotification target;

    public StickerEditorRunnable(ReceivedNotification target) {
        this.target = target;
    }

    @Override
    public final void run() {
        ((MagicStickerEditor.NotificationHandler) NotificationListenerHolder.INSTANCE.listener).showNewFeature(this.target);
    }
}
