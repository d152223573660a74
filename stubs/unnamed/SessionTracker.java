// Stand-in for the rate prompt library's session hooks: track counts a launch of the app, onResume
// loads the state that the rate prompt is decided on.
package unnamed;

import android.app.Activity;
import android.content.Context;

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
