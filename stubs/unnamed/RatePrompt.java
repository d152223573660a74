package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Stands in for the rate-this-app library: its state (launch count, install date, "ask later"
 * date, opt-out), kept in the preferences file "RateThisApp". The list screen reads the static
 * fields to decide whether to show the prompt.
 */
public final class RatePrompt {

    public static final String PREF_NAME = "RateThisApp";
    public static final String KEY_INSTALL_DATE = "rta_install_date";
    public static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    public static final String KEY_OPT_OUT = "rta_opt_out";
    public static final String KEY_ASK_LATER_DATE = "rta_ask_later_date";

    public static boolean optOut;
    public static int launchTimes;
    public static Date installDate = new Date();
    public static Date askLaterDate = new Date();
    public static WeakReference<AlertDialog> dialogRef;
    public static Config config = new Config();

    private RatePrompt() {
    }

    /**
     * Counts one launch and records the install date on the first one.
     */
    public static void countLaunch(Context context) {
        SharedPreferences pref = prefs(context);
        SharedPreferences.Editor editor = pref.edit();
        if (pref.getLong(KEY_INSTALL_DATE, 0) == 0L) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.commit();
    }

    /**
     * Loads the state that the list screen reads.
     */
    public static void load(Context context) {
        SharedPreferences pref = prefs(context);
        installDate = new Date(pref.getLong(KEY_INSTALL_DATE, 0));
        launchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
        optOut = pref.getBoolean(KEY_OPT_OUT, false);
        askLaterDate = new Date(pref.getLong(KEY_ASK_LATER_DATE, 0));
    }

    public static void setOptOut(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_OPT_OUT, value).commit();
        optOut = value;
    }

    /**
     * "Later": the launch count and install date start again, and the ask-later date is now.
     */
    public static void askLater(Context context) {
        long now = System.currentTimeMillis();
        prefs(context).edit().remove(KEY_INSTALL_DATE).remove(KEY_LAUNCH_TIMES)
                .putLong(KEY_ASK_LATER_DATE, now).commit();
        launchTimes = 0;
        installDate = new Date(now);
        askLaterDate = new Date(now);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * When to ask (launch count or days since install and since "later") and the dialog's texts;
     * a text id of 0 means the library's default string.
     */
    public static final class Config {
        public int criteriaDays = 7;
        public int criteriaLaunchTimes = 10;
        public boolean cancelable = true;
        public int titleResId;
        public int messageResId;
        public int cancelButtonResId;
        public int noButtonResId;
        public int okButtonResId;

        public static int getTitleResId(Config config) {
            return config.titleResId;
        }

        public static int getMessageResId(Config config) {
            return config.messageResId;
        }

        public static int getCancelButtonResId(Config config) {
            return config.cancelButtonResId;
        }

        public static int getNoButtonResId(Config config) {
            return config.noButtonResId;
        }

        public static int getOkButtonResId(Config config) {
            return config.okButtonResId;
        }
    }
}
