package unnamed;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Stands in for the rate-this-app library's cancel handling: a cancelled prompt counts as "Later".
 */
public class RateCancelListener implements DialogInterface.OnCancelListener {

    public final Context context;

    public RateCancelListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        RatePrompt.askLater(context);
    }
}
