/*
 * Tests the app shell around the pack list: the splash-to-home start, the first-launch intro,
 * pushing the pack editor, back handling and the periodic cleanup of edited files. It also covers
 * new-feature push notifications with their feature screen, and the ad banner and interstitial
 * gate. Each test launches real activities with Robolectric and advances the paused main looper by
 * fixed virtual times: SplashFragment.SPLASH_MS for the splash, then a further 1000 ms before ads
 * appear. Starts made through the application context are read back with nextStarted, and starts
 * made by an activity through its shadow.
 */
package es.calvinex.stickereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import unnamed.BackPressHandler;
import unnamed.FileUtils;
import unnamed.NotificationPayload;
import unnamed.PushNotifications;
import unnamed.ReceivedNotification;
import unnamed.SplashFragment;
import unnamed.Sticker;
import unnamed.StickerPack;

/** The app's start and shell jobs, each from where the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    private static void idle(long ms) {
        // Advances the main looper by ms of virtual time, running every task due within it.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches MainActivity and lets the splash end. */
    private static MainActivity startHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting SPLASH_MS lets the splash's timed hand-off replace it with the home fragment.
        idle(SplashFragment.SPLASH_MS);
        return activity;
    }

    private static String nextStarted() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Pops the oldest start made through the application context; null when none is pending,
        // otherwise the started component's class name.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    // Start: splash, then the pack list, then the ads one second later.
    @Test
    public void startShowsSplashThenHomeThenAds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        assertTrue(fm.findFragmentById(R.id.main_container) instanceof SplashFragment);

        idle(SplashFragment.SPLASH_MS);
        assertNotNull(fm.findFragmentByTag("home_fragment"));
        assertNull(fm.findFragmentByTag("splash_fragment"));
        // Home is shown but ads are not set up yet; they start 1000 ms later.
        assertNull(activity.adManager);

        idle(1000);
        ViewGroup adView = activity.findViewById(R.id.adView);
        // The banner is the ad container's first child, and an interstitial exists.
        assertSame(activity.adManager.banner, adView.getChildAt(0));
        assertNotNull(activity.interstitialAd);
    }

    @Test
    public void recreatedMainActivitySkipsTheSplash() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(SplashFragment.SPLASH_MS);
        // After recreate, home is restored in the main container; waiting past splash plus 1000 ms
        // also lets the new instance set up its ads.
        controller.recreate();
        MainActivity activity = controller.get();
        idle(SplashFragment.SPLASH_MS + 1000);
        FragmentManager fm = activity.getSupportFragmentManager();
        assertTrue(fm.findFragmentById(R.id.main_container) != null
                && "home_fragment".equals(fm.findFragmentById(R.id.main_container).getTag()));
        assertNotNull(activity.adManager);
    }

    // Intro: opened by the splash on the first launch only; Done and Skip finish it.
    @Test
    public void introOnFirstLaunchOnlyAndDoneOrSkipFinishes() {
        startHome();
        // The first start opens the intro; the second start in the same test opens nothing.
        assertEquals(IntroActivity.class.getName(), nextStarted());
        startHome();
        assertNull(nextStarted());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.doneButton.performClick();
        assertTrue(intro.isFinishing());
        IntroActivity skipped = Robolectric.buildActivity(IntroActivity.class).setup().get();
        skipped.skipButton.performClick();
        assertTrue(skipped.isFinishing());
    }

    // Pushed screens: onOpenPack copies the pack, stickers by slot, and pushes the pack editor.
    @Test
    public void openPackPushesACopyToTheEditor() {
        MainActivity activity = startHome();
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("home_fragment");
        // Stickers are added out of order, one with no order set, to check how the copy places
        // them by slot.
        StickerPack pack = new StickerPack("p1", "Pack", "Me", "tray.png", "", "", "", "", "3", false);
        pack.iosAppStoreLink = "https://example.com/ios";
        Sticker s3 = new Sticker("03.webp", Collections.singletonList("a"));
        s3.order = 3;
        Sticker none = new Sticker("x.webp", Collections.singletonList("b"));
        Sticker s0 = new Sticker("00.webp", Collections.singletonList("c"));
        s0.order = 0;
        pack.getStickers().addAll(Arrays.asList(s3, none, s0));

        activity.onOpenPack(pack, home, 2);
        idle(0);
        Fragment editor = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals("edit_pack_fragment", editor.getTag());
        assertSame(home, editor.getTargetFragment());
        assertEquals(2, editor.getTargetRequestCode());
        StickerPack copy = editor.getArguments().getParcelable("sticker_pack");
        assertEquals("https://example.com/ios", copy.iosAppStoreLink);
        assertEquals("tray.png", copy.trayImageFile);
        // Slots 0 and 3 are filled, so the copy has 4 slots and counts 2 stickers, fewer than the
        // 3 added.
        assertEquals(4, copy.getStickers().size());
        assertEquals("00.webp", copy.getSticker(0).fileName);
        assertEquals("03.webp", copy.getSticker(3).fileName);
        assertEquals(2, copy.countStickers());
        // The editor goes on the back stack, so Back returns to home.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** A screen that keeps the back press while {@code consume} is set. */
    public static class BackScreen extends Fragment implements BackPressHandler {
        /**
         * consume sets what onBackPressed returns; calls counts how often the activity asked.
         */
        boolean consume = true;
        int calls;

        @Override
        public boolean onBackPressed(Object source) {
            calls++;
            return consume;
        }
    }

    // Back goes to the visible fragment first; when it does not keep it, the back stack pops.
    @Test
    public void backGoesFirstToTheVisibleFragment() {
        MainActivity activity = startHome();
        BackScreen screen = new BackScreen();
        activity.pushFragment(screen, "explore_packs_fragment");
        idle(0);
        // First press: the screen keeps it, so it stays on top.
        activity.onBackPressed();
        idle(0);
        assertEquals(1, screen.calls);
        assertSame(screen, activity.getSupportFragmentManager().findFragmentById(R.id.main_container));
        screen.consume = false;
        // Second press: the screen declines, so the activity pops back to home.
        activity.onBackPressed();
        idle(0);
        assertEquals(2, screen.calls);
        assertEquals("home_fragment",
                activity.getSupportFragmentManager().findFragmentById(R.id.main_container).getTag());
    }

    // Every fifth MainActivity creation runs the cleanup and resets launch_times; the cleanup
    // removes files in the "edited" folder older than three days and keeps new ones.
    @Test
    public void everyFifthCreationRunsTheCleanup() throws Exception {
        MainActivity activity = null;
        // Four creations bring launch_times to 4 without reaching the fifth, cleanup-running one.
        for (int i = 0; i < 4; i++) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        assertEquals(4, activity.getPreferences(Context.MODE_PRIVATE).getInt("launch_times", 0));
        // The files are made after the cleanup that the app's own start ran.
        File edited = FileUtils.getWorkFolder(app(), "edited");
        File old = new File(edited, "old.png");
        assertTrue(old.createNewFile());
        // old is dated ten days back, past the three-day limit; fresh keeps the current time.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
        File fresh = new File(edited, "fresh.png");
        assertTrue(fresh.createNewFile());
        // The fifth creation resets the counter to 0 and starts the cleanup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("launch_times", -1));
        // The cleanup runs off the main thread, so this polls for up to about 5 seconds until old
        // is gone.
        for (int i = 0; i < 500 && old.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    private static ReceivedNotification notification(String json) throws Exception {
        // Wraps JSON in the payload types the push handler receives; org.json accepts the unquoted
        // keys and single quotes used below.
        return new ReceivedNotification(new NotificationPayload(new JSONObject(json)));
    }

    // New-feature push: MainActivity gets it, opens NewFeatureActivity; outdated app gets "Update".
    // The feature images point at this machine, so the image library reaches no outside host.
    @Test
    public void newFeaturePushOpensTheFeatureScreen() throws Exception {
        // required_version is set far above the app's own, so the feature screen offers Update;
        // display_ad false turns off its interstitial.
        PushNotifications.deliver(notification("{type:'new_feature', image:'http://localhost:1/a.png',"
                + " image_EN:'http://localhost:1/en.png', action1:'close', action2:'https://e.com/x',"
                + " required_version:'999999', display_ad:'false'}"));
        // The push starts MainActivity from outside an activity, so it must carry
        // FLAG_ACTIVITY_NEW_TASK.
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent feature = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewFeatureActivity.class.getName(), feature.getComponent().getClassName());
        // image_EN overrides image under the English test locale.
        assertEquals("http://localhost:1/en.png", feature.getStringExtra("image"));
        assertFalse(feature.getBooleanExtra("displayAd", true));

        NewFeatureActivity screen = Robolectric.buildActivity(NewFeatureActivity.class, feature).setup().get();
        assertNull(screen.interstitialAd);
        Button close = screen.findViewById(R.id.action1);
        Button update = screen.findViewById(R.id.action2);
        assertEquals(screen.getString(R.string.close), close.getText().toString());
        assertEquals(screen.getString(R.string.update), update.getText().toString());
        // Update opens the app's store page and closes the screen.
        update.performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=es.calvinex.stickereditor",
                store.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void otherPushTypesAreIgnored() throws Exception {
        PushNotifications.deliver(notification("{type:'news', image:'http://localhost:1/a.png'}"));
        // A type other than new_feature starts nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private static NewFeatureActivity featureScreen(Bundle extras) {
        Intent intent = new Intent(app(), NewFeatureActivity.class).putExtras(extras);
        return Robolectric.buildActivity(NewFeatureActivity.class, intent).setup().get();
    }

    @Test
    public void featureScreenWithoutImageFinishesAtOnce() {
        // With no image extra, the screen closes at once.
        assertTrue(featureScreen(new Bundle()).isFinishing());
    }

    // Empty action hides its button; "close" shows a loaded interstitial and finishes.
    @Test
    public void featureScreenButtons() {
        Bundle extras = new Bundle();
        extras.putString("image", "http://localhost:1/a.png");
        extras.putString("action1", "close");
        extras.putString("action2", "");
        NewFeatureActivity screen = featureScreen(extras);
        // An empty action hides its button.
        assertEquals(View.GONE, screen.findViewById(R.id.action2).getVisibility());
        // Marks the ad as loaded so close has a ready interstitial to show.
        screen.interstitialAd.ad.onLoaded();
        screen.findViewById(R.id.action1).performClick();
        assertTrue(screen.interstitialAd.ad.showing);
        assertTrue(screen.isFinishing());
    }

    // An action that no installed app can view still closes the screen.
    @Test
    public void featureScreenActionWithNoViewerFinishes() {
        Bundle extras = new Bundle();
        extras.putString("image", "http://localhost:1/a.png");
        extras.putString("action1", "market://details?id=x");
        NewFeatureActivity screen = featureScreen(extras);
        // checkActivities makes a start with no matching activity throw, as on a device; the
        // screen must finish regardless.
        shadowOf(app()).checkActivities(true);
        screen.findViewById(R.id.action1).performClick();
        assertTrue(screen.isFinishing());
    }

    // Ads: the banner is paused, resumed and destroyed with MainActivity.
    @Test
    public void bannerFollowsTheActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Splash plus 1000 ms, so the ad manager and banner exist.
        idle(SplashFragment.SPLASH_MS + 1000);
        MainActivity activity = controller.get();
        controller.pause();
        assertTrue(activity.adManager.banner.paused);
        controller.resume();
        assertFalse(activity.adManager.banner.paused);
        // The full teardown ends in destroy, which reaches the banner.
        controller.pause().stop().destroy();
        assertTrue(activity.adManager.banner.destroyed);
    }

    // Interstitial gate: action at once without an ad; after the ad closes; at most once per 2 min.
    @Test
    public void interstitialGate() {
        MainActivity activity = startHome();
        idle(1000);
        int[] runs = {0};
        Runnable action = () -> runs[0]++;
        activity.showInterstitialThen(action);
        // No ad is loaded, so the action runs at once.
        assertEquals(1, runs[0]);

        activity.interstitialAd.ad.onLoaded();
        // With a loaded ad, the action waits for the ad to close.
        activity.showInterstitialThen(action);
        assertEquals(1, runs[0]);
        activity.interstitialAd.ad.close();
        assertEquals(2, runs[0]);

        activity.interstitialAd.ad.onLoaded();
        // This call comes within two minutes of the shown ad, so the action runs at once and the
        // loaded ad stays hidden.
        activity.showInterstitialThen(action);
        assertEquals(3, runs[0]);
        assertFalse(activity.interstitialAd.ad.showing);
    }
}
