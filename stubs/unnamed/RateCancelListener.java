// Stand-in for the rate prompt library's cancel handling: a cancelled prompt counts as "Later".
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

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
