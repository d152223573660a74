package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stands in for the session hooks of the analytics and rate-this-app libraries: track records
 * the activity's session (no server here), onResume counts a launch for the rate prompt.
 */
public final class SessionTracker {

    private SessionTracker() {
    }

    public static void track(Activity activity) {
        Log.d("SessionTracker", "session " + activity.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        RatePrompt.onLaunch(context);
    }
}
