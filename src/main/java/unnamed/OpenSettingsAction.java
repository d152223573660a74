package unnamed;

import android.content.Context;

/**
 * Fallback of the auto-start dialog's positive button: opens the battery-optimisation settings.
 */
public class OpenSettingsAction implements Runnable {

    public final StickerPacksFragment fragment;
    public final Context context;

    public OpenSettingsAction(StickerPacksFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void run() {
        StickerPackValidator.openBatteryOptimizationSettings(context);
    }
}
