package unnamed;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Positive button of the auto-start dialog: opens the auto-start component with request code 3
 * (whose return opens the battery-optimisation settings). Without a component, or when it cannot
 * be started, the settings action runs at once.
 */
public class OpenComponentClickListener implements DialogInterface.OnClickListener {

    public final ComponentName component;
    public final OpenSettingsAction action;

    public OpenComponentClickListener(ComponentName component, OpenSettingsAction action) {
        this.component = component;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (component != null) {
            try {
                action.fragment.startActivityForResult(new Intent().setComponent(component), 3);
                return;
            } catch (Exception ignored) {
            }
        }
        action.run();
    }
}
