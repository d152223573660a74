// Stand-in for the rate prompt library's "No" button: never asks again.
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

public class RateNoClickListener implements DialogInterface.OnClickListener {

    public final Context context;

    public RateNoClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RatePrompt.setOptOut(context, true);
    }
}
