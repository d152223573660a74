// Stand-in for the rate prompt library's dismiss handling: drops the reference to the closed
// prompt, so a later one may show.
package unnamed;

import android.content.DialogInterface;

public class RateDismissListener implements DialogInterface.OnDismissListener {

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (RatePrompt.dialogRef != null) {
            RatePrompt.dialogRef.clear();
        }
    }
}
