// Stand-in for the rate prompt library's state: launch count, install date, "ask later" date and
// opt-out, kept in the preferences file "rate_prompt". The list screen reads the static fields to
// decide whether to show the prompt.
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.Date;

public final class RatePrompt {

    public static final String PREF_NAME = "rate_prompt";
    public static final String KEY_INSTALL_DATE = "install_date";
    public static final String KEY_LAUNCH_COUNT = "launch_count";
    public static final String KEY_OPT_OUT = "opt_out";
    public static final String KEY_ASK_LATER_DATE = "ask_later_date";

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
        editor.putInt(KEY_LAUNCH_COUNT, pref.getInt(KEY_LAUNCH_COUNT, 0) + 1);
        editor.commit();
    }

    /**
     * Loads the state that the list screen reads.
     */
    public static void load(Context context) {
        SharedPreferences pref = prefs(context);
        installDate = new Date(pref.getLong(KEY_INSTALL_DATE, 0));
        launchTimes = pref.getInt(KEY_LAUNCH_COUNT, 0);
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
        prefs(context).edit().remove(KEY_INSTALL_DATE).remove(KEY_LAUNCH_COUNT)
                .putLong(KEY_ASK_LATER_DATE, System.currentTimeMillis()).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * When to ask (launch count or days since install and since "later"); no dialog text is set,
     * so each getter gives 0 and the list screen uses the default string.
     */
    public static final class Config {
        public int criteriaDays = 7;
        public int criteriaLaunchTimes = 10;
        public boolean cancelable = true;

        public static int getTitleResId(Config config) {
            return 0;
        }

        public static int getMessageResId(Config config) {
            return 0;
        }

        public static int getCancelButtonResId(Config config) {
            return 0;
        }

        public static int getNoButtonResId(Config config) {
            return 0;
        }

        public static int getOkButtonResId(Config config) {
            return 0;
        }
    }
}
