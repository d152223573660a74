/*
 * Sets up the main screen's ads when run: a banner manager bound to the adView container, and an
 * interstitial, each given an ad unit id that AdHelper.resolveString picks from its own list of
 * resource ids. The interstitial starts loading at once. If loadAd throws, the activity's
 * interstitial field is cleared and the error goes to ErrorReporter, so the exception does not
 * escape run.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import es.calvinex.stickereditor.MainActivity;
import es.calvinex.stickereditor.R;

public class AdInitRunnable implements Runnable {

    public final MainActivity activity;
    public final Context context;

    public AdInitRunnable(MainActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        String adUnitId = AdHelper.resolveString(context,
                new int[]{2131820590, 2131820590, 2131820590, 2131820589, 2131820589, 2131820589, 2131820588,
                2131820588});

        ViewGroup adView = activity.findViewById(R.id.adView);

        activity.adManager = new AdHelper.AdManager(adView, adUnitId);

        activity.interstitialAd = new InterstitialAd(context);
        String adUnitId2 = AdHelper.resolveString(context, new int[]{2131820591, 2131820591, 2131820591, 2131820591, 2131820592, 2131820592});
        activity.interstitialAd.setAdUnitId(adUnitId2);

        try {
            activity.interstitialAd.loadAd(AdHelper.newRequest());
        } catch (Exception e) {
            // Clearing the field leaves no half-set-up interstitial on the activity after a failed
            // load.
            activity.interstitialAd = null;

            Bundle message = MessageBuilder.bundleOf("activity", "MainActivity", "method", "onCreate");
            message.putString("message", MessageBuilder.builder("loadAd: ").append(e.toString()).toString());

            ErrorReporter.getInstance(context).report(message);
        }
    }
}
