/*
 * Covers each job of the pack list screen end to end: listing packs with icon and preview, marking
 * added packs, creating and opening packs, taking editor results and imports, the menu actions,
 * the changelog and the rate prompt. Each test first seeds provider packs or preferences. It then
 * calls openList from PackListTestBase, which starts MainActivity and waits for the list and its
 * status task. Finally it drives views, dialogs and menu items and checks the fragments, intents
 * and preferences that result. The fixed screen qualifiers give the row preview a known width, so
 * the number of preview slots can be asserted.
 */
package es.calvinex.stickereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ChangelogDialog;
import unnamed.EditPackFragment;
import unnamed.ItemViewHolder;
import unnamed.PackInfoDialog;
import unnamed.StickerPack;
import unnamed.StickerPackValidator;
import unnamed.StickerPackViewHolder;

/** One test per job of the pack list screen, started from the app's own entry points. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w532dp-h800dp-mdpi")
public class PackListJobsTest extends PackListTestBase {

    @Test
    public void listShowsOneRowPerPackWithIconAndPreview() throws Exception {
        changelogSeen();
        // -1 means no folder and no files, so this pack has no stickers; Cats has 12, more than
        // the preview strip holds.
        StickerPack empty = addPack("Empty", -1);
        StickerPack cats = addPack("Cats", 12);
        openList();

        // After the load, both the spinner and the empty view are hidden.
        assertEquals(View.GONE, list.getView().findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, list.getView().findViewById(R.id.empty_view).getVisibility());
        assertEquals(2, recycler().getAdapter().getItemCount());
        // The provider lists packs by identifier, newest first.
        StickerPackViewHolder catsRow = row(0);
        assertEquals("Cats", catsRow.titleView.getText().toString());
        assertEquals("Ann", catsRow.publisherView.getText().toString());
        // The tray icon is loaded from the provider's asset Uri for the pack's icon.png.
        assertTrue(requests(catsRow.trayIconView, StickerPackValidator.buildAssetUri(cats.identifier, "icon.png")));
        // 516 px for the strip: 5 slots of 8 + 92 px, so 4 images and "+8".
        waitFor(() -> catsRow.stickerPackPreview.findViewById(R.id.pack_remain) != null);
        assertEquals("+8", ((TextView) catsRow.stickerPackPreview.findViewById(R.id.pack_remain)).getText().toString());
        assertEquals(View.VISIBLE, catsRow.stickerPackPreview.getChildAt(3).getVisibility());
        // A pack with stickers shows its preview strip, not the placeholder.
        assertEquals(View.GONE, catsRow.placeholderView.getVisibility());

        // Row 1 is the older, empty pack; with no stickers the placeholder takes the preview
        // strip's place.
        StickerPackViewHolder emptyRow = row(1);
        assertEquals(empty.identifier, emptyRow.stickerPack.identifier);
        assertEquals(View.VISIBLE, emptyRow.placeholderView.getVisibility());
        assertEquals(View.GONE, emptyRow.stickerPackPreview.getVisibility());
    }

    @Test
    public void statusMarksPackAddedToTheMessagingApp() throws Exception {
        changelogSeen();
        addPack("Cats", 3);
        // The fake check provider answers 1 to every query, so after the status task the pack's
        // addedState is 1.
        installMessenger("com.whatsapp", true);
        openList();

        assertEquals(1, list.stickerPacks.get(0).addedState);
    }

    @Test
    public void addButtonCreatesPackAndOpensEditor() {
        changelogSeen();
        openList();
        // With no packs in the provider, the empty view shows.
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.empty_view).getVisibility());

        list.getView().findViewById(R.id.add).performClick();
        idle();
        PackInfoDialog dialog = find(PackInfoDialog.class);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        EditText publisher = alert.findViewById(R.id.pack_publisher);
        // The dialog pre-fills StickerFactory as the publisher, so only the name is typed.
        assertEquals("StickerFactory", publisher.getText().toString());
        ((EditText) alert.findViewById(R.id.pack_name)).setText("Dogs");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        EditPackFragment editor = (EditPackFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_pack_fragment");
        assertEquals("Dogs", editor.stickerPack.name);
        assertEquals("StickerFactory", editor.stickerPack.publisher);
        // The new pack's editor reports back to the list through the target fragment and request
        // code 2, the same code used for an existing pack.
        assertEquals(list, editor.getTargetFragment());
        assertEquals(2, editor.getTargetRequestCode());
    }

    @Test
    public void rowTapOpensPackAndEditorResultReplacesRow() throws Exception {
        changelogSeen();
        StickerPack cats = addPack("Cats", 3);
        openList();

        row(0).itemView.performClick();
        idle();
        EditPackFragment editor = (EditPackFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_pack_fragment");
        assertEquals(cats.identifier, editor.stickerPack.identifier);
        assertEquals(2, editor.getTargetRequestCode());

        editor.stickerPack.name = "Cats 2";
        // deliverPack with deleted false hands the edited pack back; the list replaces the
        // existing row, so the count stays 1 and the row takes the new name.
        editor.deliverPack(editor.stickerPack, false);
        assertEquals(1, list.stickerPacks.size());
        assertEquals("Cats 2", list.stickerPacks.get(0).name);
    }

    @Test
    public void importedPackBroadcastInsertsAtTop() throws Exception {
        changelogSeen();
        addPack("Cats", 3);
        openList();

        StickerPack imported = StickerPack.create("Imported", "Bob");
        // The import arrives as a local broadcast carrying the pack as a parcelable extra under
        // sticker_pack.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("new_sticker_pack").putExtra("sticker_pack", imported));
        idle();

        assertEquals(2, recycler().getAdapter().getItemCount());
        assertEquals("Imported", row(0).titleView.getText().toString());
    }

    @Test
    public void menuOpensStorePageAndAutoStartComponent() {
        changelogSeen();
        ComponentName autoStart = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registering the auto-start component gives the dialog an activity to open;
        // PackListRulesTest covers the case without it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autoStart);
        openList();
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.action_open_settings);
        // The settings item opens the app's store page by its package id.
        assertEquals("market://details?id=es.calvinex.stickereditor", shadow.getNextStartedActivity().getDataString());

        shadow.clickMenuItem(R.id.action_if_empty);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(2131820647), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(autoStart, started.intent.getComponent());
        // Only the low 16 bits are compared, so bits set above them by the fragment request path
        // do not matter; the request code itself is 3.
        assertEquals(3, started.requestCode & 0xffff);

        // When the auto-start screen returns, the battery optimisation settings open next.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void changelogShowsEntriesOncePerVersion() {
        // changelogSeen is not called, so lastVersion is unset and the changelog dialog appears.
        openList();
        // The dialog is added asynchronously, so it is polled for by tag.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("changelog_dialog") != null);

        ChangelogDialog dialog = (ChangelogDialog) activity.getSupportFragmentManager().findFragmentByTag("changelog_dialog");
        assertEquals(3, dialog.entries.size());
        // A detached RecyclerView is enough as a parent to create and bind rows straight from the
        // adapter.
        RecyclerView rows = new RecyclerView(activity);
        rows.setLayoutManager(new LinearLayoutManager(activity));
        ChangelogDialog.EntryAdapter adapter = new ChangelogDialog.EntryAdapter(dialog.entries);
        ItemViewHolder first = adapter.createViewHolder(rows, 0);
        adapter.bindViewHolder(first, 0);
        assertEquals("Pack preview", first.titleView.getText().toString());
        assertEquals(View.VISIBLE, first.iconView.getVisibility());
        ItemViewHolder second = adapter.createViewHolder(rows, 0);
        adapter.bindViewHolder(second, 1);
        // The second entry keeps its icon space but hides the icon: INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, second.iconView.getVisibility());
        // Showing the changelog stores the current version, 1.0, as lastVersion.
        assertEquals("1.0", app.getSharedPreferences("changelog", Context.MODE_PRIVATE).getString("lastVersion", null));
    }

    @Test
    public void ratePromptShowsAtTenthLaunchAndRateOpensStore() {
        changelogSeen();
        // Nine earlier launches are stored, so this start counts as the tenth.
        app.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE).edit().putInt("launch_count", 9).commit();
        openList();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rta_dialog_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("market://details?id=es.calvinex.stickereditor", shadowOf(activity).getNextStartedActivity().getDataString());
        // Choosing rate also stores opt_out in the same preferences.
        assertTrue(app.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE).getBoolean("opt_out", false));
    }

    /** Whether the view's controller asks the image pipeline for the image at this Uri. */
    static boolean requests(SimpleDraweeView view, Uri uri) {
        // Builds a controller for a request to the Uri and asks the view's controller whether it
        // loads the same request.
        return view.getController().isSameImageRequest(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequest.fromUri(uri)).build());
    }
}
