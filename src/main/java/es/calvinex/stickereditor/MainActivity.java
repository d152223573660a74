/*
 * Hosts the app's fragments in one container, starting with a splash fragment and switching to the
 * sticker pack list when the splash reports it has finished. onCreate also forwards a new-feature
 * bundle from the launching intent to NewFeatureActivity and counts launches to trigger cleanup of
 * edited files. When the pack list asks, it opens an edit screen for a copy of the pack. Ad setup
 * is posted one second after the splash ends or after a recreation; ads pause with the activity
 * and are released on destroy. showInterstitialThen runs a caller's action after an optional
 * interstitial.
 */
package es.calvinex.stickereditor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import unnamed.ActivityRestorer;
import unnamed.AdHelper;
import unnamed.AdInitRunnable;
import unnamed.AdListener;
import unnamed.BackPressHandler;
import unnamed.BannerAdView;
import unnamed.EditPackFragment;
import unnamed.ErrorReporter;
import unnamed.InterstitialAd;
import unnamed.MessageBuilder;
import unnamed.SessionTracker;
import unnamed.SplashFragment;
import unnamed.Sticker;
import unnamed.StickerPack;
import unnamed.StickerPackValidator;
import unnamed.StickerPacksFragment;

public class MainActivity extends AppCompatActivity implements StickerPacksFragment.PackOpenListener, SplashFragment.SplashCallback {

    public AdHelper.AdManager adManager;
    public InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492893);
        StickerPackValidator.setTaskDescriptionIcon(this,2131623936,2131099697);
        // Only on a fresh start, so a recreation does not open the new-feature screen a second
        // time.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("new_feature_info")) {
                Bundle bundle = intent.getBundleExtra("new_feature_info");
                Intent newFeature = new Intent(this, NewFeatureActivity.class);
                newFeature.putExtras(bundle);
                startActivity(newFeature);
            }
        }
        // A fresh start shows the splash. A recreation restores state and repeats the delayed ad
        // setup and session tracking that onSplashFinished performs.
        if (savedInstanceState == null) {
            replaceFragment(SplashFragment.newInstance(), "splash_fragment", false);
        }
        else{
            ActivityRestorer.restore(this);
            Handler handler= new Handler();
            AdInitRunnable runnable= new AdInitRunnable(this,this);
            handler.postDelayed(runnable,1000);
            SessionTracker.track(this);

        }
        // Example: a stored count of 4 becomes 5, so cleanup runs and 0 is stored; lower counts
        // are just incremented. Recreations run onCreate too, so they also count.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        int launchTimes = preferences.getInt("launch_times", 0);
        launchTimes++;
        if (launchTimes >= 5) {
            // delete edited files
            MagicStickerEditor.deleteEditedFiles(this);
            launchTimes = 0;
        }
        preferences.edit().putInt("launch_times", launchTimes).apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queued refresh is removed before the banner is destroyed, so no pending refresh runs
        // afterwards.
        AdHelper.AdManager manager = this.adManager;
        if (manager != null) {
            manager.handler.removeCallbacks(manager.refreshRunnable);
            BannerAdView banner = manager.banner;
            if (banner != null) {
                banner.destroy();
            }
        }
    }

    /**
     * Does nothing once state is saved, because a commit then would throw; the caller gets no sign
     * that the fragment was not shown.
     */
    public final void replaceFragment(Fragment fragment, String name, boolean pushToBackStack) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        // All four animation resources are 0, which means none. Pushed fragments use the fade
        // transition instead.
        transaction.setCustomAnimations(0, 0, 0, 0);
        if (pushToBackStack) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); // fade transition
        }
        transaction.replace(2131296439, fragment, name);
        if (pushToBackStack) {
            // Each pushed screen is a separate back-stack entry, so the back button pops them one
            // at a time.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void pushFragment(Fragment f, String name) {
        replaceFragment(f, name, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        AdHelper.AdManager manager = this.adManager;
        if (manager != null) {
            // The refresh is stopped while the activity is paused; onResume leaves restarting to
            // adManager.resume.
            manager.handler.removeCallbacks(manager.refreshRunnable);
            BannerAdView banner = manager.banner;
            if (banner != null) {
                banner.pause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adManager != null) {
            adManager.resume();
        }
    }

    /**
     * The ad shows only if it exists, is loaded, and AdHelper reports that 2 * 60 * 1000 ms (two
     * minutes) have passed since it was last shown. Otherwise onNextAction runs at once; when the
     * ad does show, the action waits until it closes.
     */
    public void showInterstitialThen(final Runnable onNextAction) {
        if (interstitialAd != null &&
                AdHelper.isReady("interstitial", 2 * 60 * 1000L)) {
            if (interstitialAd.ad.isLoaded()) {
                final MainActivity activity = this;
                interstitialAd.setListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // The shown time is recorded on close and the next ad is requested. A
                        // failed request is reported but still lets onNextAction run.
                        AdHelper.recordShown("interstitial");
                        try {
                            interstitialAd.loadAd(AdHelper.newRequest());
                        } catch (Exception e) {
                            Bundle bundle = MessageBuilder.bundleOf("activity", "MainActivity", "method", "onCreate");
                            bundle.putString("message", MessageBuilder.builder("loadAd: ").append(e.toString()).toString());
                            ErrorReporter.getInstance(activity).report(bundle);
                        }
                        if (onNextAction != null) {
                            onNextAction.run();
                        }
                    }
                });
                interstitialAd.ad.show();
                return;
            }
        }
        if (onNextAction != null) {
            onNextAction.run();
        }
    }

    @Override
    public void onOpenPack(StickerPack pack, Fragment sourceFragment, int requestCode) {
        // Keeps the identity, name, publisher and image-data settings, and the other text fields
        // start empty. The tray image file and store links are then copied over below.
        StickerPack packCopy = new StickerPack(pack.identifier,
                pack.name,
                pack.publisher,
                "",
                "",
                "",
                "",
                "",
                pack.imageDataVersion,
                pack.avoidCache);
        packCopy.identifier = pack.identifier;
        packCopy.name = pack.name;
        packCopy.publisher = pack.publisher;
        packCopy.trayImageFile = pack.trayImageFile;
        packCopy.storeUrl = pack.storeUrl;
        packCopy.iosAppStoreLink = pack.iosAppStoreLink;
        List<Sticker> stickers = pack.getStickers();
        if (stickers != null) {
            for (Sticker sticker : stickers) {
                // Stickers with slot -1 are left out. The rest keep their own slot rather than
                // their list position.
                if (sticker.order != -1) {
                    packCopy.setSticker(sticker.order, sticker);
                }
            }
        }

        Fragment fragment = EditPackFragment.newInstance(packCopy);
        // The target fragment and request code let the edit screen report back to the fragment
        // that opened it.
        fragment.setTargetFragment(sourceFragment, requestCode);

        pushFragment(fragment, "edit_pack_fragment");
    }

    @Override
    public void onSplashFinished() {
        Handler handler= new Handler();
        AdInitRunnable runnable= new AdInitRunnable(this,this);
        // Ad setup runs one second after the splash finishes.
        handler.postDelayed(runnable,1000);

        SessionTracker.track(this);
        replaceFragment(StickerPacksFragment.newInstance(), "home_fragment", false);
    }

    @Override
    public void onBackPressed() {
        // The fragment in the container may consume the back press. If it is not a
        // BackPressHandler or returns false, the default handling pops the back stack or finishes.
        Fragment f = getSupportFragmentManager()
                .findFragmentById(2131296439);
        if (!(f instanceof BackPressHandler) ||
                !((BackPressHandler)f).onBackPressed(this)) {
            super.onBackPressed();
        }
    }
}
