// Stand-in for the ad SDK's banner view (no network: a banner never loads by itself).
package unnamed;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A banner ad view: load, pause, resume, destroy. */
public class BannerAdView extends FrameLayout {

    public final String adUnitId;
    public boolean paused;
    public boolean destroyed;

    public BannerAdView(Context context, String adUnitId) {
        super(context);
        this.adUnitId = adUnitId;
    }

    /** Asks for a banner; without an ad server nothing arrives. */
    public void load(AdRequest request) {
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
