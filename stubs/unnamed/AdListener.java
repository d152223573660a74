// Stand-in for the ad SDK's ad listener.
package unnamed;

/** Told about the life of an ad; every callback does nothing by default. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
