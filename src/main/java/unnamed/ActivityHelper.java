package unnamed;

import android.app.Activity;

/**
 * Set-up shared by activities.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    // Which window or set-up defaults were applied here cannot be inferred from the app, so this
    // does nothing.
    public static void applyDefaults(Activity activity) {
    }
}
