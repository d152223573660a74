// Stand-in for the rate prompt library's "Later" button: the counting starts again.
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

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
