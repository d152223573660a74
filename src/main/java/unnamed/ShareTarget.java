package unnamed;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One app that can handle an intent: its label, its icon and the intent aimed at it.
 */
public class ShareTarget {
    public final String name;
    public final Drawable icon;
    public final Intent intent;

    public ShareTarget(String name, Drawable icon, Intent intent) {
        this.name = name;
        this.icon = icon;
        this.intent = intent;
    }
}
