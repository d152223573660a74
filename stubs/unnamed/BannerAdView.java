// Stand-in for the ad SDK's banner view (no network: a banner never loads by itself).
package unnamed;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A banner ad view: load, pause, resume, destroy. */
public class BannerAdView extends FrameLayout {

    public final String adUnitId;
    public AdListener listener;
    public boolean loaded;
    public boolean paused;
    public boolean destroyed;
    public int loadCount;

    public BannerAdView(Context context, String adUnitId) {
        super(context);
        this.adUnitId = adUnitId;
    }

    /** Asks for a banner; without an ad server nothing arrives. */
    public void load(AdRequest request) {
        if (destroyed) {
            return;
        }
        loadCount++;
    }

    /** A banner arrived (what the ad server would do). */
    public void onLoaded() {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
