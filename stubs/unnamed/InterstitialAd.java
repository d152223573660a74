// Stand-in for the ad SDK's interstitial ad (no network: an ad never loads by itself).
package unnamed;

import android.content.Context;

/** A full-screen ad: load it, then show it when it is loaded; the listener hears when it closes. */
public class InterstitialAd {

    public final Context context;
    public final Interstitial ad = new Interstitial();
    public String adUnitId;
    public AdListener listener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** Starts loading; without an ad server nothing arrives, so the ad stays not loaded. */
    public void loadAd(AdRequest request) {
    }

    /** The loaded ad itself. */
    public class Interstitial {
        public boolean loaded;
        public boolean showing;

        public boolean isLoaded() {
            return loaded;
        }

        /** Shows a loaded ad; it stays on screen until {@link #close()}. */
        public void show() {
            if (!loaded) {
                return;
            }
            loaded = false;
            showing = true;
        }

        /** An ad arrived (what the ad server would do). */
        public void onLoaded() {
            loaded = true;
            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        /** The user closed the shown ad. */
        public void close() {
            if (!showing) {
                return;
            }
            showing = false;
            if (listener != null) {
                listener.onAdClosed();
            }
        }
    }
}
