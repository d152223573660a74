/*
 * Drives the pack editor through its user-facing jobs inside Robolectric. PackEditorTestBase
 * supplies the helpers: creating packs, opening the editor, reaching grid cells by adapter
 * position and answering pending startActivityForResult calls. Each test clicks real views or menu
 * items and lets the main looper run. It then checks up to three places: the editor's in-memory
 * pack, the files in the pack folder, and the pack as read back by StickerPackValidator. Grid
 * position 0 is the header, and position p after it holds sticker p - 1, as the 01.webp checks
 * show.
 */
package es.calvinex.stickereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import es.calvinex.stickereditor.editor.EditorActivity;

import java.io.File;
import java.util.List;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ErrorReporter;
import unnamed.FileUtils;
import unnamed.ImageSourceFragment;
import unnamed.PackInfoDialog;
import unnamed.StickerOptionsDialog;
import unnamed.StickerPack;
import unnamed.StickerPackDialogs;
import unnamed.StickerPackValidator;

/** The pack editor's jobs, each from where the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class PackEditorJobsTest extends PackEditorTestBase {

    @Test
    public void editorShowsHeaderSlotsAndAddButton() throws Exception {
        installMessenger(false);
        StickerPack pack = addPack("Cats", true, 1);
        openEditor(pack);

        View root = editor.getView();
        assertNotNull(((Toolbar) root.findViewById(R.id.toolbar)).getNavigationIcon());
        // 31 adapter positions: the header at 0 and 30 sticker slots, filled or not.
        assertEquals(31, grid().getAdapter().getItemCount());
        assertEquals("Cats", ((TextView) cell(0).findViewById(R.id.pack_title)).getText().toString());
        // The add marker shows only on empty slots. The header and the one filled slot hide it;
        // the next slot shows it.
        assertEquals(View.GONE, cell(0).findViewById(R.id.add).getVisibility());
        assertEquals(View.GONE, cell(1).findViewById(R.id.add).getVisibility());
        assertEquals(View.VISIBLE, cell(2).findViewById(R.id.add).getVisibility());
        // The empty view is visible here; the add tests click it to send the pack to the messaging
        // app.
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.error).getVisibility());
    }

    /** Taps {@code target}, picks the gallery in the source grid, then returns {@code edited} from the editor. */
    ShadowActivity.IntentForResult pickAndEdit(View target, File edited) throws Exception {
        // Registers the image sources the source grid lists. Two are expected below, with the
        // gallery at position 1.
        installImageSources();
        target.performClick();
        ImageSourceFragment sources = find(ImageSourceFragment.class);
        RecyclerView grid = sources.getDialog().findViewById(R.id.list);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Idles so the grid's view holders exist before one is clicked.
        idle();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult gallery = nextForResult();
        assertEquals("com.example.gallery", gallery.intent.getComponent().getPackageName());
        // The picked image is a real green PNG in the cache, so the editor receives a decodable
        // Uri to pass on.
        Uri picked = Uri.fromFile(writeImage(new File(app.getCacheDir(), "picked.png"), Color.GREEN, Bitmap.CompressFormat.PNG));
        deliver(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult edit = nextForResult();
        assertEquals(EditorActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(picked, edit.intent.getData());
        // The image editor is asked for a 512-pixel-wide WebP.
        assertEquals(512, edit.intent.getIntExtra("width", 0));
        assertEquals("webp", edit.intent.getStringExtra("compress_format"));
        deliver(edit, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(edited)));
        // Returned so callers can inspect the request; the edited file has already been delivered
        // as its result.
        return edit;
    }

    @Test
    public void pickedAndEditedImageFillsEmptySlot() throws Exception {
        StickerPack pack = addPack("Cats", true, 1);
        openEditor(pack);
        // WEBP_LOSSLESS writes a real WebP file, whose byte length is compared with the stored
        // sticker size below.
        File edited = writeImage(new File(app.getCacheDir(), "edited.webp"), Color.GREEN, Bitmap.CompressFormat.WEBP_LOSSLESS);

        pickAndEdit(cell(2), edited);

        // The slot at position 2 is sticker index 1, so its file is named 01.webp.
        assertTrue(packFile(pack, "01.webp").exists());
        assertEquals("01.webp", editor.stickerPack.getSticker(1).fileName);
        // The recorded size is the byte length of the delivered file.
        assertEquals(edited.length(), editor.stickerPack.getSticker(1).size);
        assertEquals(View.GONE, cell(2).findViewById(R.id.add).getVisibility());
        // Matching image data versions show the change was also written to the stored pack, not
        // only to the editor's copy.
        assertEquals(editor.stickerPack.imageDataVersion,
                StickerPackValidator.fetchStickerPack(app, pack.identifier).imageDataVersion);
    }

    @Test
    public void pickedImageForTrayBecomesPackIcon() throws Exception {
        // false creates the pack without a tray image, so the tray slot starts empty.
        StickerPack pack = addPack("Cats", false, 1);
        openEditor(pack);
        File edited = writeImage(new File(app.getCacheDir(), "edited.png"), Color.GREEN, Bitmap.CompressFormat.PNG);

        pickAndEdit(cell(0).findViewById(R.id.tray_image_container), edited);
        // The tray is set asynchronously, so the test polls until the pack names icon.png.
        waitFor(() -> "icon.png".equals(editor.stickerPack.trayImageFile));

        Bitmap icon = BitmapFactory.decodeFile(packFile(pack, "icon.png").getPath());
        // From the one picked image the editor writes two files: a 128-pixel-wide icon.png and a
        // 512-pixel-high icon_large.webp.
        assertEquals(128, icon.getWidth());
        assertEquals(512, BitmapFactory.decodeFile(packFile(pack, "icon_large.webp").getPath()).getHeight());
        assertEquals(View.GONE, cell(0).findViewById(R.id.add).getVisibility());
        assertEquals("icon.png", StickerPackValidator.fetchStickerPack(app, pack.identifier).trayImageFile);
    }

    @Test
    public void undecodableImageForTraySetsNoIcon() throws Exception {
        StickerPack pack = addPack("Cats", false, 1);
        openEditor(pack);
        File edited = new File(app.getCacheDir(), "edited.png");
        // Text bytes under a .png name: the file exists and is delivered, but cannot be decoded as
        // an image.
        java.nio.file.Files.write(edited.toPath(), "no image".getBytes());

        pickAndEdit(cell(0).findViewById(R.id.tray_image_container), edited);
        // The failed decode surfaces as the generic error toast, which appears only after
        // asynchronous work.
        waitFor(() -> app.getString(R.string.error_unknown).equals(ShadowToast.getTextOfLatestToast()));

        // Neither the pack nor its folder gains a tray.
        assertTrue(editor.stickerPack.trayImageFile.isEmpty());
        assertFalse(packFile(pack, "icon.png").exists());
    }

    /**
     * Clicking a filled sticker cell opens the options dialog for that sticker.
     */
    StickerOptionsDialog openOptions(int adapterPosition) {
        cell(adapterPosition).performClick();
        return find(StickerOptionsDialog.class);
    }

    /** Presses OK on the confirmation dialog shown last. */
    void confirm() {
        idle();
        // The loop keeps the last match, so if several MessageDialogs are open, the one latest in
        // the manager's list is pressed.
        DialogFragment dialog = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StickerPackDialogs.MessageDialog) dialog = (DialogFragment) f;
        }
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the work triggered by OK runs before the caller asserts.
        idle();
    }

    @Test
    public void stickerOptionsSaveReplaceAndDelete() throws Exception {
        StickerPack pack = addPack("Cats", true, 2);
        openEditor(pack);

        // Save copies sticker 0 to the public Pictures/StickerFactory folder. Exactly one
        // decodable file must appear, along with the success toast.
        openOptions(1).getView().findViewById(R.id.save_picture).performClick();
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "StickerFactory").listFiles();
        assertEquals(1, saved.length);
        assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
        assertEquals(app.getString(R.string.perm_write_gallery_success), ShadowToast.getTextOfLatestToast());

        // Replace on the second sticker asks for confirmation, then builds the tray icons from
        // that sticker.
        openOptions(2).getView().findViewById(R.id.replace).performClick();
        confirm();
        // Both waits are needed because the tray files and the toast come from asynchronous work.
        waitFor(() -> packFile(pack, "icon_large.webp").exists());
        waitFor(() -> app.getString(R.string.sticker_tray_update).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(128, BitmapFactory.decodeFile(packFile(pack, "icon.png").getPath()).getWidth());

        StickerOptionsDialog options = openOptions(1);
        // The options dialog is kept so the test can check it closed after the delete.
        options.getView().findViewById(R.id.delete).performClick();
        confirm();
        // Deleting sticker 0 empties its slot and removes 00.webp, and the slot shows the add
        // marker again.
        assertNull(editor.stickerPack.getSticker(0));
        assertFalse(packFile(pack, "00.webp").exists());
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.add).getVisibility());
        assertFalse(options.isAdded());
    }

    @Test
    public void longPressSelectsStickersAndDeletesThem() throws Exception {
        StickerPack pack = addPack("Cats", true, 3);
        openEditor(pack);

        // A long press starts selection mode and selects the cell; performLongClick returns true
        // only when a listener consumed the press.
        assertTrue(cell(1).performLongClick());
        assertEquals("1 selected", editor.actionMode.getTitle().toString());
        // In selection mode a plain click adds the cell to the selection instead of opening
        // options.
        cell(2).performClick();
        assertEquals("2 selected", editor.actionMode.getTitle().toString());
        assertEquals(View.VISIBLE, cell(2).findViewById(R.id.selected).getVisibility());

        // The delete item is invoked through the action mode callback directly, as the action bar
        // would invoke it.
        editor.actionModeCallback.onActionItemClicked(editor.actionMode, new RoboMenuItem(R.id.action_delete));
        // This confirmation is a plain AlertDialog, not a MessageDialog, so confirm() cannot find
        // it and the latest dialog is pressed instead.
        idle();
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Deleting ends selection mode.
        assertNull(editor.actionMode);
        assertNull(editor.stickerPack.getSticker(0));
        // Deleted slots stay empty: sticker 2 keeps its index rather than moving down.
        assertNull(editor.stickerPack.getSticker(1));
        assertNotNull(editor.stickerPack.getSticker(2));
        assertFalse(packFile(pack, "01.webp").exists());
        // The selection mark is cleared on a cell that still holds a sticker.
        assertEquals(View.GONE, cell(2).findViewById(R.id.selected).getVisibility());
        assertEquals(editor.stickerPack.imageDataVersion,
                StickerPackValidator.fetchStickerPack(app, pack.identifier).imageDataVersion);
    }

    @Test
    public void editInfoRenamesPack() throws Exception {
        StickerPack pack = addPack("Cats", true, 1);
        openEditor(pack);

        // The header's metadata area opens the pack info dialog, titled for editing.
        cell(0).findViewById(R.id.metadata).performClick();
        PackInfoDialog dialog = find(PackInfoDialog.class);
        assertEquals(app.getString(R.string.edit_pack_info_title), ((TextView) dialog.getDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((EditText) dialog.getDialog().findViewById(R.id.pack_name)).setText("Dogs");
        ((EditText) dialog.getDialog().findViewById(R.id.pack_publisher)).setText("Bob");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the new name and publisher reach both the header cell and the stored pack.
        idle();

        assertEquals("Dogs", ((TextView) cell(0).findViewById(R.id.pack_title)).getText().toString());
        StickerPack stored = StickerPackValidator.fetchStickerPack(app, pack.identifier);
        assertEquals("Dogs", stored.name);
        assertEquals("Bob", stored.publisher);
    }

    @Test
    public void deletePackRemovesItAndLeaves() throws Exception {
        StickerPack pack = addPack("Cats", true, 1);
        openEditor(pack);
        // The list fragment holds the pack before the delete, so its later emptiness proves the
        // removal.
        assertEquals(1, list.stickerPacks.size());

        // Delete from the editor's options menu asks through a MessageDialog, which confirm()
        // presses.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        confirm();
        // Removal completes asynchronously, so the test waits for the list to empty.
        waitFor(() -> list.stickerPacks.isEmpty());

        assertFalse(packFile(pack, "00.webp").exists());
        assertNull(StickerPackValidator.fetchStickerPack(app, pack.identifier));
        // The editor fragment is gone as well, leaving the list.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("edit_pack_fragment"));
    }

    @Test
    public void sharePackSendsExportToMessagingApp() throws Exception {
        StickerPack pack = addPack("Cats", true, 1);
        openEditor(pack);

        // Share exports the pack before starting a chooser; the one-element array lets the lambda
        // keep the started intent.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps an ACTION_SEND aimed at the messaging app's package, with the export
        // offered through the app's file content provider.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/sticker-pack", send.getType());
        assertEquals("com.whatsapp", send.getPackage());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("es.calvinex.stickereditor.filecontentprovider", stream.getAuthority());
        // The export file, named "Cats - StickerFactory" after the pack, lands in the compressed
        // work folder and is not empty.
        assertTrue(new File(FileUtils.getWorkFolder(app, "compressed"), "Cats - StickerFactory").length() > 0);
    }

    @Test
    public void addButtonAddsPackThenHandsItBack() throws Exception {
        installMessenger(false);
        StickerPack pack = addPack("Cats", true, 1);
        openEditor(pack);

        // The empty view starts the messaging app's enable-sticker-pack request. The request
        // carries the pack id, the sticker content provider authority and the pack name, and
        // grants URI read access.
        editor.getView().findViewById(R.id.empty).performClick();
        ShadowActivity.IntentForResult add = nextForResult();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", add.intent.getAction());
        assertEquals(pack.identifier, add.intent.getStringExtra("sticker_pack_id"));
        assertEquals("es.calvinex.stickereditor.stickercontentprovider", add.intent.getStringExtra("sticker_pack_authority"));
        assertEquals("Cats", add.intent.getStringExtra("sticker_pack_name"));
        assertTrue((add.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // FragmentActivity keeps the requesting fragment's index in the upper 16 bits of the
        // request code, so only the low 16 bits are compared with 201.
        assertEquals(201, add.requestCode & 0xffff);
        // Renaming the list's copy marks it, so later checks can tell whether the list received
        // the editor's pack: "old" after the cancels, "Cats" after success.
        list.stickerPacks.get(0).name = "old";

        // The messaging app refuses the pack: its message is reported and the editor stays.
        deliver(add, Activity.RESULT_CANCELED, new Intent().putExtra("validation_error", "tray too big"));
        // The newest report carries the message the messaging app returned.
        List<Bundle> reports = ErrorReporter.getInstance(app).getReports();
        assertEquals("tray too big", reports.get(reports.size() - 1).getString("message"));
        // A plain cancel changes nothing either.
        editor.getView().findViewById(R.id.empty).performClick();
        deliver(nextForResult(), Activity.RESULT_CANCELED, null);
        assertEquals("old", list.stickerPacks.get(0).name);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("edit_pack_fragment"));

        editor.getView().findViewById(R.id.empty).performClick();
        // RESULT_OK hands the pack back to the list and closes the editor. It replaces the marked
        // entry without adding a second one.
        deliver(nextForResult(), Activity.RESULT_OK, null);

        assertEquals("Cats", list.stickerPacks.get(0).name);
        assertEquals(1, list.stickerPacks.size());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("edit_pack_fragment"));
    }
}
