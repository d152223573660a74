package es.calvinex.stickereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import es.calvinex.stickereditor.ui.SquareFrameLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ErrorReporter;
import unnamed.ItemSelectionDialog;
import unnamed.RatePrompt;
import unnamed.StickerPack;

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
        ItemSelectionDialog dialog = find(ItemSelectionDialog.class);
        AlertDialog alert = (AlertDialog) dialog.getDialog();

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNotNull(((EditText) alert.findViewById(R.id.pack_name)).getError());
        assertTrue(alert.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("edit_pack_fragment"));
    }

    @Test
    public void statusWithoutAnswerFromMessagingAppIsNotAdded() throws Exception {
        changelogSeen();
        addPack("Cats", 3);
        installMessenger("com.whatsapp", false);
        openList();

        assertEquals(0, list.stickerPacks.get(0).version);
    }

    @Test
    public void statusWithoutMessagingAppIsUnknown() throws Exception {
        changelogSeen();
        addPack("Cats", 3);
        openList();

        assertEquals(-1, list.stickerPacks.get(0).version);
    }

    @Test
    public void editorResultInsertsNewPackAtTopAndRemovesDeletedOne() throws Exception {
        changelogSeen();
        StickerPack cats = addPack("Cats", 3);
        openList();

        StickerPack created = StickerPack.create("New", "Ann");
        list.updatePack(2, created, false);
        assertEquals(created, list.stickerPacks.get(0));
        assertEquals(2, recycler().getAdapter().getItemCount());

        list.updatePack(2, cats, true);
        assertEquals(1, list.stickerPacks.size());
        assertEquals(1, recycler().getAdapter().getItemCount());
    }

    @Test
    public void autoStartWithoutComponentOpensBatterySettings() {
        changelogSeen();
        openList();

        shadowOf(activity).clickMenuItem(R.id.action_if_empty);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void changelogNotShownAgainForSameVersion() {
        changelogSeen();
        openList();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("changelog_dialog"));
    }

    @Test
    public void rateLaterStartsCountingAgain() {
        changelogSeen();
        SharedPreferences prefs = app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
        prefs.edit().putInt("rta_launch_times", 9).commit();
        openList();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        assertFalse(prefs.contains("rta_launch_times"));
        assertTrue(prefs.getLong("rta_ask_later_date", 0) > 0);
        assertFalse(prefs.getBoolean("rta_opt_out", false));
    }

    @Test
    public void rateNoOptsOutAndPromptStaysAway() {
        changelogSeen();
        SharedPreferences prefs = app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
        prefs.edit().putInt("rta_launch_times", 9).commit();
        openList();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("rta_opt_out", false));

        RatePrompt.dialogRef = null;
        openList();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void validationErrorIsReported() {
        changelogSeen();
        openList();
        list.addToWhatsApp("pack1", "Cats", true);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(201, sent.requestCode & 0xffff);

        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("validation_error", "tray too big"));

        List<Bundle> reports = ErrorReporter.getInstance(app).getReports();
        assertEquals("tray too big", reports.get(reports.size() - 1).getString("message"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("sticker_pack_not_added"));
    }

    @Test
    public void notAddedUpdateOpensStorePageOfInstalledApp() {
        changelogSeen();
        installMessenger("com.whatsapp.w4b", false);
        openList();
        list.addToWhatsApp("pack1", "Cats", false);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        idle();

        DialogFragment notAdded = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sticker_pack_not_added");
        ((AlertDialog) notAdded.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.whatsapp.w4b", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void squareFrameInHeightModeTakesTheHeight() {
        SquareFrameLayout layout = new SquareFrameLayout(app);
        layout.setDimension(SquareFrameLayout.DimensionMode.HEIGHT);
        layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY));

        assertEquals(96, layout.getMeasuredWidth());
        assertEquals(96, layout.getMeasuredHeight());
    }
}
