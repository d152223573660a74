package unnamed;

import es.calvinex.stickereditor.MainActivity;

/**
 * Called when MainActivity is recreated from saved state.
 */
public final class ActivityRestorer {

    private ActivityRestorer() {
    }

    // Nothing in the app shows what restoring needs beyond the FragmentManager's own restore,
    // so this does nothing.
    public static void restore(MainActivity activity) {
    }
}
