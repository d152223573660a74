package unnamed;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Stands in for the rate-this-app library's "Later" button: the counting starts again.
 */
public class RateCancelClickListener implements DialogInterface.OnClickListener {

    public final Context context;

    public RateCancelClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RatePrompt.askLater(context);
    }
}
