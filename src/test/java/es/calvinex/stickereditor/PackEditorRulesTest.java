/*
 * Checks the pack editor's guards and failure paths under Robolectric. The cases are adding or
 * sharing an incomplete pack, back on a new pack, permission results, the not-added dialog, a
 * failing export and an empty source list. The tests reuse PackEditorTestBase's helpers for
 * opening the editor, clicking cells and answering pending activity results.
 */
package es.calvinex.stickereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ImageSourceFragment;
import unnamed.Sticker;
import unnamed.StickerPack;

/** The rules and error paths the pack editor's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PackEditorRulesTest extends PackEditorTestBase {

    /**
     * Lets the looper show the dialog, then reads the message view of the newest one; the error
     * checks compare it with string resources.
     */
    String latestDialogMessage() {
        idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void addWithoutTrayOrStickersShowsErrorInsteadOfAdding() throws Exception {
        installMessenger(false);
        openEditor(addPack("Cats", false, 1));
        editor.getView().findViewById(R.id.empty).performClick();
        // A pack made without a tray fails on the icon check first.
        assertEquals(app.getString(R.string.error_message_icon), latestDialogMessage());

        // With a tray set and every sticker removed, the check fails on stickers instead. Neither
        // attempt starts the add request.
        editor.stickerPack.trayImageFile = "icon.png";
        editor.stickerPack.getStickers().clear();
        editor.getView().findViewById(R.id.empty).performClick();
        assertEquals(app.getString(R.string.error_message_stickers), latestDialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void shareWithoutTrayShowsError() throws Exception {
        openEditor(addPack("Cats", false, 1));
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals(app.getString(R.string.error_message_icon), latestDialogMessage());
        // Share stops at the same icon check, before any chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A new pack filled in the editor: back first adds it to the messaging app, then hands it to the list. */
    @Test
    public void backOnNewPackWithContentAddsItThenLeaves() throws Exception {
        installMessenger(false);
        StickerPack pack = StickerPack.create("New", "Ann");
        openEditor(pack);
        // StickerPack.create yields a pack the editor treats as new.
        assertTrue(editor.createNew);
        editor.stickerPack.trayImageFile = "icon.png";
        editor.stickerPack.setSticker(0, new Sticker("00.webp", new java.util.ArrayList<>()));

        // Back is intercepted: the editor starts the add request and stays added until the result
        // returns.
        activity.onBackPressed();
        ShadowActivity.IntentForResult add = nextForResult();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", add.intent.getAction());
        assertTrue(editor.isAdded());

        // Even a cancelled add hands the new pack to the list and closes the editor.
        deliver(add, Activity.RESULT_CANCELED, null);
        assertEquals(pack.identifier, list.stickerPacks.get(0).identifier);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("edit_pack_fragment"));
    }

    /** A new pack with a tray but no stickers cannot be added: back is not blocked, the pack goes to the list. */
    @Test
    public void backOnNewPackWithoutStickersIsNotBlocked() throws Exception {
        installMessenger(false);
        StickerPack pack = StickerPack.create("New", "Ann");
        openEditor(pack);
        editor.stickerPack.trayImageFile = "icon.png";

        // onBackPressed returns false, so the activity's own back handling goes ahead; the pack is
        // still handed to the list.
        assertFalse(editor.onBackPressed(activity));
        assertEquals(pack.identifier, list.stickerPacks.get(0).identifier);
    }

    @Test
    public void deniedStoragePermissionShowsNoSources() throws Exception {
        openEditor(addPack("Cats", true, 0));
        installImageSources();
        // Request 0x1003 with result -1, the platform's PERMISSION_DENIED, opens no source picker.
        // Result 0, PERMISSION_GRANTED, opens it with target request code 0x3003.
        editor.onRequestPermissionsResult(0x1003, new String[] {"p"}, new int[] {-1});
        idle();
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof ImageSourceFragment);
        }
        editor.onRequestPermissionsResult(0x1003, new String[] {"p"}, new int[] {0});
        assertEquals(0x3003, find(ImageSourceFragment.class).getTargetRequestCode());
    }

    /** A first add (request 200) cancelled without data shows the not-added dialog; its update button opens the installed app's store page. */
    @Test
    public void cancelledFirstAddShowsNotAddedDialog() throws Exception {
        PackListTestBase.installMessenger(app, "com.whatsapp.w4b", false);
        openEditor(addPack("Cats", true, 1));
        // Called directly, so the add goes out with request code 200 instead of the add button's
        // 201.
        editor.addToWhatsApp(editor.stickerPack.identifier, "Cats", false);
        ShadowActivity.IntentForResult add = nextForResult();
        assertEquals(200, add.requestCode & 0xffff);
        deliver(add, Activity.RESULT_CANCELED, null);

        // The not-added dialog's neutral button opens the installed messaging app's store page,
        // addressed to the store app's package.
        DialogFragment notAdded = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sticker_pack_not_added");
        ((AlertDialog) notAdded.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.whatsapp.w4b", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // The dismissed dialog reports the cancel: the pack was not added and the editor stays.
        idle();
        assertTrue(editor.isAdded());
    }

    @Test
    public void failedExportSharesNothing() throws Exception {
        // A slash in the pack name makes the export fail. The test waits for the temp-file error
        // toast and checks that no chooser started.
        openEditor(addPack("AC/DC", true, 1));
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        waitFor(() -> app.getString(R.string.temp_file_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noImageSourcesShowsEmptySourceList() throws Exception {
        openEditor(addPack("Cats", true, 0));
        // With no image sources registered, tapping the first empty slot still opens the source
        // picker, which lists nothing.
        cell(1).performClick();
        RecyclerView sources = find(ImageSourceFragment.class).getDialog().findViewById(R.id.list);
        assertEquals(0, sources.getAdapter().getItemCount());
    }
}
