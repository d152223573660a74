package unnamed;

/**
 * Negative choice of the auto-start dialog: nothing is changed, the dialog just closes.
 */
public class DeclineAction implements Runnable {

    public final StickerPacksFragment fragment;

    public DeclineAction(StickerPacksFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
    }
}
