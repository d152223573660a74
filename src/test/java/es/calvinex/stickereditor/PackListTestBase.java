/*
 * Sets up the shared state for the pack list tests: seeds the sticker content provider with packs
 * backed by empty files, starts MainActivity as the launcher does, and waits until the list
 * fragment has loaded its packs and finished its status task. Subclasses call changelogSeen and
 * addPack first, then openList, then read rows through recycler and row. installMessenger
 * registers a fake messaging package; with added, it also registers a content provider that
 * answers every query with 1. PackEditorTestBase reuses its static form.
 */
package es.calvinex.stickereditor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import es.calvinex.stickereditor.stickers.StickerContentProvider;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.RatePrompt;
import unnamed.StickerPack;
import unnamed.StickerPackValidator;
import unnamed.StickerPackViewHolder;
import unnamed.StickerPacksFragment;

/** Shared set-up of the pack list tests: packs in the provider, the app started up to its list. */
public abstract class PackListTestBase {

    /**
     * app is set in setUpBase; activity and list stay null until openList runs.
     */
    Context app;
    MainActivity activity;
    StickerPacksFragment list;

    @Before
    public void setUpBase() {
        app = RuntimeEnvironment.getApplication();
        // The dialog reference is static, so it is cleared to keep one test's prompt from reaching
        // the next.
        RatePrompt.dialogRef = null;
    }

    /** The changelog of this versionName was already shown (it would cover the list otherwise). */
    void changelogSeen() {
        // commit, not apply, so the value is written before the activity reads it.
        app.getSharedPreferences("changelog", Context.MODE_PRIVATE).edit().putString("lastVersion", "1.0").commit();
    }

    /** A pack in the provider with a tray file and {@code stickers} sticker files (-1: no folder). */
    StickerPack addPack(String name, int stickers) throws Exception {
        StickerPack pack = StickerPack.create(name, "Ann");
        // Set even for -1, so that pack's provider row names a tray file that does not exist.
        pack.trayImageFile = "icon.png";
        if (stickers >= 0) {
            File dir = StickerPackValidator.getStickerPackFolder(app, pack.identifier);
            dir.mkdirs();
            // Files are created empty; the tests here check only names and presence, not image
            // content.
            new File(dir, "icon.png").createNewFile();
            for (int i = 0; i < stickers; i++) {
                new File(dir, String.format(Locale.US, "%02d.webp", i)).createNewFile();
            }
        }
        StickerContentProvider.insertStickerPack(app.getContentResolver(), pack);
        return pack;
    }

    /** Starts the app as the launcher does and waits until the list and its status are loaded. */
    void openList() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onSplashFinished();
        idle();
        list = (StickerPacksFragment) activity.getSupportFragmentManager().findFragmentByTag("home_fragment");
        // The pack list and the added-status check load in the background; statusTask is null
        // until the check starts, hence the null test before its status.
        waitFor(() -> list.stickerPacks != null && list.statusTask != null
                && list.statusTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        idle();
    }

    RecyclerView recycler() {
        return list.getView().findViewById(R.id.sticker_list);
    }

    StickerPackViewHolder row(int position) {
        idle();
        // The cast result is null when the position has no bound view holder, for example when it
        // is off screen.
        return (StickerPackViewHolder) recycler().findViewHolderForAdapterPosition(position);
    }

    <T extends Fragment> T find(Class<T> type) {
        // Unlike PackEditorTestBase.find, this does not idle first; the callers shown idle before
        // calling it, so pending transactions are committed.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void waitFor(BooleanSupplier condition) {
        // 2000 rounds of 10 ms virtual idle plus 10 ms real sleep allow about 20 seconds of real
        // time before failing, far longer than the editor base's 300 rounds.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Installs a messaging app package; with {@code added}, its check provider reports every pack added. */
    void installMessenger(String packageName, boolean added) {
        installMessenger(app, packageName, added);
    }

    /**
     * Installs the package with an enabled application; without added, no provider is registered
     * for its check authority.
     */
    static void installMessenger(Context app, String packageName, boolean added) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        if (added) {
            ProviderInfo provider = new ProviderInfo();
            // The authority is the package name plus .provider.sticker_whitelist_check, so each
            // installed package gets its own check provider.
            provider.authority = packageName + ".provider.sticker_whitelist_check";
            provider.name = AddedCheckProvider.class.getName();
            provider.packageName = packageName;
            provider.applicationInfo = info.applicationInfo;
            info.providers = new ProviderInfo[] {provider};
            // Creates the provider under that authority so content resolver queries reach it;
            // listing it in providers also exposes it through the package info.
            Robolectric.setupContentProvider(AddedCheckProvider.class, provider.authority);
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The messaging app's "is this pack added" provider, answering yes. */
    public static class AddedCheckProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"result"});
            // One row with result 1 for any Uri and arguments, which the list reads as added
            // (addedState 1 in PackListJobsTest).
            cursor.addRow(new Object[] {1});
            return cursor;
        }

        /**
         * The remaining operations are not exercised by the check and return neutral values.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
