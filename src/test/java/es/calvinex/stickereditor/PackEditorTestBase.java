/*
 * Sets up Robolectric pack editor tests that drive the app through its own entry points instead of
 * building the editor alone. Before every test, setUpEditorBase clears static state, marks the
 * changelog as seen and grants storage permissions. addPack writes real PNG and WebP files and
 * inserts the pack into the content provider. openEditor then starts MainActivity, waits for the
 * list to load and opens that pack in the editor. The other helpers read the editor's grid, find
 * fragments, capture and answer intents started for a result, register fake image sources or the
 * messaging app, and pump the main looper with idle and waitFor.
 */
package es.calvinex.stickereditor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import es.calvinex.stickereditor.stickers.StickerContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import unnamed.EditPackFragment;
import unnamed.RatePrompt;
import unnamed.Sticker;
import unnamed.StickerPack;
import unnamed.StickerPackValidator;
import unnamed.StickerPacksFragment;

/** Shared set-up of the pack editor tests: the app started to its list, then a pack opened in the editor. */
public abstract class PackEditorTestBase {

    /**
     * app is set in setUpEditorBase; activity, list and editor stay null until openEditor has run.
     */
    Application app;
    MainActivity activity;
    StickerPacksFragment list;
    EditPackFragment editor;

    @Before
    public void setUpEditorBase() throws Exception {
        // FileProvider keeps its roots in a static cache; each test has new app folders.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // The dialog reference is static, so without this it would carry over from an earlier test
        // in the same JVM.
        RatePrompt.dialogRef = null;
        // commit, not apply, so the value is on disk before MainActivity starts and the changelog
        // dialog does not open over the list.
        app.getSharedPreferences("changelog", Context.MODE_PRIVATE).edit().putString("lastVersion", "1.0").commit();
        // Granted up front so no storage permission request interrupts the flows under test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A pack in the provider: a tray icon (when {@code tray}) and a sticker in each of the first {@code stickers} slots. */
    StickerPack addPack(String name, boolean tray, int stickers) throws Exception {
        StickerPack pack = StickerPack.create(name, "Ann");
        File dir = StickerPackValidator.getStickerPackFolder(app, pack.identifier);
        dir.mkdirs();
        // Without tray, trayImageFile keeps what create gave it and no icon file is written.
        if (tray) {
            pack.trayImageFile = "icon.png";
            writeImage(new File(dir, "icon.png"), Color.RED, Bitmap.CompressFormat.PNG);
        }
        for (int i = 0; i < stickers; i++) {
            // US locale keeps the digits ASCII: slot 0 gives 00.webp and slot 11 gives 11.webp.
            String file = String.format(Locale.US, "%02d.webp", i);
            writeImage(new File(dir, file), Color.BLUE, Bitmap.CompressFormat.WEBP_LOSSLESS);
            // Each sticker gets an empty emoji list, the pack's identifier and its slot as order,
            // and goes into slot i.
            Sticker sticker = new Sticker(file, new ArrayList<>());
            sticker.packIdentifier = pack.identifier;
            sticker.order = i;
            pack.setSticker(i, sticker);
        }
        // Inserted only after the files are on disk, so the provider row never names a missing
        // file.
        StickerContentProvider.insertStickerPack(app.getContentResolver(), pack);
        return pack;
    }

    /**
     * Writes a 64 by 64 ARGB bitmap of one colour at quality 100, creating parent folders first,
     * and returns the same file.
     */
    static File writeImage(File file, int color, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /** Starts the app as the launcher does, waits for the list, then opens the pack as the list does. */
    void openEditor(StickerPack pack) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ends the splash directly instead of waiting for its timer.
        activity.onSplashFinished();
        idle();
        list = (StickerPacksFragment) activity.getSupportFragmentManager().findFragmentByTag("home_fragment");
        // stickerPacks stays null until the background load delivers, so this polls rather than
        // idling once.
        waitFor(() -> list.stickerPacks != null);
        // Opens the pack the way a row tap does: the list is the target and the request code is 2,
        // the code the list expects for editor results.
        activity.onOpenPack(pack, list, 2);
        idle();
        editor = (EditPackFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_pack_fragment");
        // loadTask is null until the editor starts loading, so both checks are needed; the idle
        // after it lets work posted by the finished load run.
        waitFor(() -> editor.loadTask != null && editor.loadTask.getStatus() == AsyncTask.Status.FINISHED);
        idle();
    }

    RecyclerView grid() {
        return editor.getView().findViewById(R.id.sticker_list);
    }

    View cell(int adapterPosition) {
        idle();
        // Idles first so the grid is laid out; a position with no bound view holder returns null,
        // and itemView then throws.
        return grid().findViewHolderForAdapterPosition(adapterPosition).itemView;
    }

    File packFile(StickerPack pack, String name) {
        return new File(StickerPackValidator.getStickerPackFolder(app, pack.identifier), name);
    }

    <T extends Fragment> T find(Class<T> type) {
        // Idles so pending fragment transactions are committed, then returns the first fragment of
        // the type or fails the test.
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    ShadowActivity.IntentForResult nextForResult() {
        idle();
        // Pops the oldest intent started for a result and not yet read; null when none is pending.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    void deliver(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // Answers as if the started activity had finished, then idles so the result callbacks run.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
    }

    /** A camera app and a gallery app on the device. */
    void installImageSources() {
        addActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera", "Camera");
        addActivity(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "com.example.gallery", "Gallery");
    }

    /**
     * Registers a resolve entry so PackageManager queries for this intent list an app with this
     * package and label; the activity name is the package plus .Main.
     */
    void addActivity(Intent intent, String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.nonLocalizedLabel = label;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Installs the messaging app; with {@code added}, its check provider reports every pack added. */
    void installMessenger(boolean added) {
        PackListTestBase.installMessenger(app, "com.whatsapp", added);
    }

    static void idle() {
        // Advances the paused main looper by 50 ms of virtual time, running every task due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Up to 300 rounds of 10 ms virtual idle plus 10 ms real sleep, about 3 seconds of real time
     * for background threads, then the test fails.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
