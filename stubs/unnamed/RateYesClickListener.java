// Stand-in for the rate prompt library's "Rate" button: opens this app's store page and never
// asks again.
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class RateYesClickListener implements DialogInterface.OnClickListener {

    public final Context context;

    public RateYesClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
        RatePrompt.setOptOut(context, true);
    }
}
