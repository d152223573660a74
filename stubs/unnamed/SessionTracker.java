package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Stands in for the session hooks of the rate-this-app library: track counts a launch of the app,
 * onResume loads the state that the rate prompt is decided on.
 */
public final class SessionTracker {

    private SessionTracker() {
    }

    public static void track(Activity activity) {
        RatePrompt.countLaunch(activity);
    }

    public static void onResume(Context context) {
        RatePrompt.load(context);
    }
}
