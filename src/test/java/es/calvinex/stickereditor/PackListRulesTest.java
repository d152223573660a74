/*
 * Checks the rules behind the pack list jobs: the new-pack dialog refuses an empty name, and
 * editor results add or remove packs. It also checks that the auto-start action falls back to the
 * battery settings, and that an import arriving during the first load is kept. The last test
 * starts MainActivity itself instead of using openList. It holds background AsyncTasks on a paused
 * executor so it can choose when the load runs against the import.
 */
package es.calvinex.stickereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.PackInfoDialog;
import unnamed.StickerPack;
import unnamed.StickerPacksFragment;

/** The rules and branches the pack list jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w532dp-h800dp-mdpi")
public class PackListRulesTest extends PackListTestBase {

    @Test
    public void packDialogRefusesEmptyName() {
        changelogSeen();
        openList();
        list.getView().findViewById(R.id.add).performClick();
        idle();
        PackInfoDialog dialog = find(PackInfoDialog.class);
        AlertDialog alert = (AlertDialog) dialog.getDialog();

        // The name field is left empty, so confirming must show an error, keep the dialog open and
        // push no editor.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNotNull(((EditText) alert.findViewById(R.id.pack_name)).getError());
        assertTrue(alert.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("edit_pack_fragment"));
    }

    @Test
    public void editorResultInsertsNewPackAtTopAndRemovesDeletedOne() throws Exception {
        changelogSeen();
        StickerPack cats = addPack("Cats", 3);
        openList();

        StickerPack created = StickerPack.create("New", "Ann");
        // A result for request code 2, not deleted, with a pack the list lacks, puts that pack at
        // the top.
        list.updatePack(2, created, false);
        assertEquals(created, list.stickerPacks.get(0));
        assertEquals(2, recycler().getAdapter().getItemCount());

        // The same call with deleted set removes the matching pack from both the list and the
        // adapter.
        list.updatePack(2, cats, true);
        assertEquals(1, list.stickerPacks.size());
        assertEquals(1, recycler().getAdapter().getItemCount());
    }

    @Test
    public void autoStartWithoutComponentOpensBatterySettings() {
        changelogSeen();
        openList();

        // No auto-start component is registered here, so confirming opens the battery optimisation
        // settings directly.
        shadowOf(activity).clickMenuItem(R.id.action_if_empty);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** A pack imported after the first load read the provider, but before that load is delivered, is listed. */
    @Test
    public void packImportedDuringFirstLoadIsListed() throws Exception {
        changelogSeen();
        PausedExecutorService background = new PausedExecutorService();
        // From here each AsyncTask's background work queues on this executor until runAll, so the
        // load and the import can be ordered by hand.
        ShadowPausedAsyncTask.overrideExecutor(background);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onSplashFinished();
        idle();
        list = find(StickerPacksFragment.class);
        // Runs the first load's provider read now, before the imported pack is inserted, so that
        // read cannot contain it.
        background.runAll();

        StickerPack imported = addPack("Imported", 3);
        // sendBroadcastSync delivers the import on this thread at once, while the first load's
        // result is still undelivered.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(
                new Intent("new_sticker_pack").putExtra("sticker_pack", imported));
        // Runs the background work queued since then, and the idle delivers the pending results to
        // the list.
        background.runAll();
        idle();

        assertEquals(imported.identifier, list.stickerPacks.get(0).identifier);
    }
}
