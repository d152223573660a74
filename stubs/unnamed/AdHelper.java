// Stand-in for the ad SDK helpers: ad unit choice, test-device setup, requests, interstitial spacing
// and the banner controller (no ad server).
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class AdHelper {

    private static final Random RANDOM = new Random();
    private static final Map<String, Long> LAST_SHOWN = new HashMap<>();

    private AdHelper() {
    }

    /** Ad-SDK setup with a test-device id: no ad SDK here, so nothing to do. */
    public static void addTestDevice(String testDeviceId) {
    }

    /** One of the ids at random (an id listed twice is picked twice as often), as its string. */
    public static String resolveString(Context context, int[] stringIds) {
        return context.getString(stringIds[RANDOM.nextInt(stringIds.length)]);
    }

    public static AdRequest newRequest() {
        return new AdRequest();
    }

    /** True when {@code key} was never shown, or last shown at least minIntervalMs ago. */
    public static synchronized boolean isReady(String key, long minIntervalMs) {
        Long last = LAST_SHOWN.get(key);
        return last == null || System.currentTimeMillis() - last >= minIntervalMs;
    }

    public static synchronized void recordShown(String key) {
        LAST_SHOWN.put(key, System.currentTimeMillis());
    }

    /** A banner in a container, reloaded REFRESH_MS after it is created or resumed. */
    public static class AdManager {
        public static final long REFRESH_MS = 60000;

        public final Handler handler = new Handler(Looper.getMainLooper());
        public final BannerAdView banner;
        public final Runnable refreshRunnable;

        public AdManager(ViewGroup container, String adUnitId) {
            if (container != null) {
                banner = new BannerAdView(container.getContext(), adUnitId);
                container.addView(banner);
                banner.load(newRequest());
            } else {
                banner = null;
            }
            refreshRunnable = () -> {
                if (banner != null) {
                    banner.load(newRequest());
                }
            };
            handler.postDelayed(refreshRunnable, REFRESH_MS);
        }

        public void resume() {
            if (banner != null) {
                banner.resume();
            }
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, REFRESH_MS);
        }
    }
}
