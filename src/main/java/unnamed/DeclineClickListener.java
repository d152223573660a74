package unnamed;

import android.content.DialogInterface;

/**
 * Runs the decline action when the auto-start dialog's negative button is pressed.
 */
public class DeclineClickListener implements DialogInterface.OnClickListener {

    public final DeclineAction action;

    public DeclineClickListener(DeclineAction action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        action.run();
    }
}
