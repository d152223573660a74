/*
 * Tests the sticker editor activity end to end under Robolectric. An image URI, a format and a
 * target size go in through the intent, the crop fragment shows the image, and pressing crop hands
 * the cut bitmap to the edit fragment, which adds stickers and saves the result. The helpers chain
 * in order: imageFile makes a two-colour source, startCrop launches the activity and finds the
 * crop fragment, cropWith presses tool buttons and then crop and decodes the written file, and
 * openEditor runs these to reach the edit fragment. setUp runs AsyncTask work inline, so tests
 * only idle the main looper to see results.
 */
package es.calvinex.stickereditor.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.facebook.drawee.view.SimpleDraweeView;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.ui.StickerContainer;
import es.calvinex.stickereditor.editor.ui.ToggleImageButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import unnamed.CropFragment;
import unnamed.StickerEditFragment;
import unnamed.StickerPickerView;
import unnamed.StickerTextView;
import unnamed.TextEditorView;

@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    /**
     * Set by startCrop; tests and helpers share this one launched activity and its controller.
     */
    private Application app;
    private EditorActivity activity;
    private ActivityController<EditorActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run their background part at once; their results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage permissions are granted up front so the editor proceeds; the denial path is
        // driven by hand in deniedStoragePermissionClosesTheEditor.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static Bitmap decode(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Runs everything queued on the main looper, including AsyncTask results posted back from the
     * inline executor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 100x80 PNG: left half red, right half blue. */
    private Uri imageFile() throws Exception {
        Bitmap b = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        // Columns 50 to 99 are painted blue, so a flip or rotation shows up as a colour change at
        // known points.
        for (int x = 50; x < 100; x++) {
            for (int y = 0; y < 80; y++) {
                b.setPixel(x, y, Color.BLUE);
            }
        }
        File f = new File(app.getCacheDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /**
     * Asks for PNG output at 256x256. setup drives the activity through create, start and resume,
     * and the idle lets image loading finish before the crop fragment is looked up by its tag.
     */
    private CropFragment startCrop(Uri uri) {
        Intent intent = new Intent(app, EditorActivity.class).setData(uri)
                .putExtra("compress_format", "png").putExtra("width", 256).putExtra("height", 256);
        controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return (CropFragment) activity.getSupportFragmentManager().findFragmentByTag("crop_fragment");
    }

    /**
     * Buttons are clicked in the order given, which matters because a rotation followed by a flip
     * differs from the reverse. The crop result is then read back from the fragment's target file.
     */
    private Bitmap cropWith(CropFragment crop, int... buttons) throws Exception {
        for (int id : buttons) {
            crop.getView().findViewById(id).performClick();
        }
        crop.cropButton.performClick();
        idle();
        return decode(crop.targetUri.getPath());
    }

    /**
     * Crops with no tools, then idles again before looking up the edit fragment by its tag.
     */
    private StickerEditFragment openEditor() throws Exception {
        CropFragment crop = startCrop(imageFile());
        cropWith(crop);
        idle();
        return (StickerEditFragment) activity.getSupportFragmentManager().findFragmentByTag("editor_fragment");
    }

    private static void click(StickerEditFragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    /**
     * The oval cut of the 100x80 source is expected to come out 80x80. The corner pixel at (1,1)
     * lies outside the oval and is transparent, while the centre is opaque. Choosing oval also
     * unchecks the rectangle toggle.
     */
    @Test
    public void cropStepDeliversOvalCropToEditor() throws Exception {
        CropFragment crop = startCrop(imageFile());
        assertEquals(View.GONE, crop.loadingView.getVisibility());
        assertTrue(crop.cropButton.isEnabled());

        Bitmap out = cropWith(crop, R.id.btn_shape_oval);
        assertFalse(((ToggleImageButton) crop.getView().findViewById(R.id.btn_shape_rectangle)).isChecked());
        assertEquals(80, out.getWidth());
        assertEquals(80, out.getHeight());
        assertEquals(0, Color.alpha(out.getPixel(1, 1)));
        assertEquals(255, Color.alpha(out.getPixel(40, 40)));

        StickerEditFragment editor = (StickerEditFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("editor_fragment");
        assertNotNull(editor);
        // The editor receives the same 80-pixel-wide crop as its source.
        assertEquals(80, editor.sourceBitmap.getWidth());
    }

    @Test
    public void rotateAndFlipChangeTheCroppedImage() throws Exception {
        CropFragment crop = startCrop(imageFile());
        // A horizontal flip swaps the halves: blue at x=5, red at x=95.
        Bitmap flipped = cropWith(crop, R.id.flipHorizontally);
        assertEquals(Color.BLUE, flipped.getPixel(5, 40));
        assertEquals(Color.RED, flipped.getPixel(95, 40));

        crop = startCrop(imageFile());
        Bitmap rotated = cropWith(crop, R.id.rotateCCW, R.id.flipVertically);
        // The rotation swaps the dimensions from 100x80 to 80x100.
        assertEquals(80, rotated.getWidth());
        assertEquals(100, rotated.getHeight());
        // CCW puts the right (blue) half on top; the vertical flip brings it back down.
        assertEquals(Color.RED, rotated.getPixel(40, 5));
        assertEquals(Color.BLUE, rotated.getPixel(40, 95));
    }

    @Test
    public void imageTheCropperCannotOpenLoadsThroughLoadImageTask() throws Exception {
        // An asset URI that the cropper cannot open falls back to LoadImageTask; the stock image
        // is expected to crop to 64 pixels wide.
        CropFragment crop = startCrop(Uri.parse("asset:///stock/circles/0.png"));
        assertEquals(View.GONE, crop.loadingView.getVisibility());
        assertTrue(crop.cropButton.isEnabled());
        assertEquals(64, cropWith(crop).getWidth());
    }

    @Test
    public void undecodableImageEndsWithToastAndFinish() throws Exception {
        // Bytes that are no image must end in a toast and a finished activity.
        File f = new File(app.getCacheDir(), "bad.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("not an image".getBytes());
        }
        startCrop(Uri.fromFile(f));
        assertTrue(ShadowToast.showedToast("Image format not supported"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Opening a tool hides the toolbar, and back first closes the tool without leaving. Once a
     * sticker view has been added, back asks before discarding; confirming finishes with
     * RESULT_CANCELED.
     */
    @Test
    public void toolOpensAndBackReturnsThenDiscardIsAsked() throws Exception {
        StickerEditFragment f = openEditor();
        View toolbar = f.getView().findViewById(R.id.toolbar);
        click(f, R.id.newSticker);
        assertTrue(f.activeTool instanceof StickerPickerView);
        assertEquals(View.GONE, toolbar.getVisibility());

        activity.onBackPressed();
        assertNull(f.activeTool);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertFalse(activity.isFinishing());

        f.addStickerView(new ImageView(activity));
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * With nothing added, back finishes at once and shows no dialog.
     */
    @Test
    public void backWithoutChangesLeavesAtOnce() throws Exception {
        StickerEditFragment f = openEditor();
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textStickerIsAddedThenEditedByLongPress() throws Exception {
        StickerEditFragment f = openEditor();
        // The container already holds one child, so after the text sticker is added the count is 2
        // and the sticker sits at index 1. Tapping background_text is expected to set text type 2.
        click(f, R.id.textSticker);
        StickerTextView panel = f.textEditView;
        panel.getTextSticker().setText("Hi");
        panel.findViewById(R.id.background_text).performClick();
        panel.findViewById(R.id.te_done).performClick();
        idle();
        assertNull(f.activeTool);
        assertEquals(2, f.stickerContainer.getChildCount());
        TextSticker sticker = (TextSticker) f.stickerContainer.getChildAt(1);
        assertEquals("Hi", sticker.getText());
        assertEquals(2, sticker.getTextType());

        // long press on the sticker opens a new editor bound to it; back keeps the sticker
        longPress(f.stickerContainer, sticker);
        StickerTextView editor = (StickerTextView) f.activeTool;
        assertNotNull(editor);
        assertEquals("Hi", editor.getTextSticker().getText());
        assertEquals(0f, sticker.getAlpha(), 0f);
        editor.getTextSticker().setText("");
        activity.onBackPressed();
        assertEquals(1f, sticker.getAlpha(), 0f);
        assertEquals(-1, f.stickerLayer.indexOfChild(editor));

        // editing to an empty text removes the sticker
        longPress(f.stickerContainer, sticker);
        editor = (StickerTextView) f.activeTool;
        editor.getTextSticker().setText("");
        editor.findViewById(R.id.te_done).performClick();
        idle();
        assertEquals(1, f.stickerContainer.getChildCount());
        assertEquals(-1, f.stickerLayer.indexOfChild(editor));
    }

    @Test
    public void textPanelKeepsTheKeyboardUp() throws Exception {
        StickerEditFragment f = openEditor();
        // Window focus is given first, and the looper is advanced 300 ms after opening the panel,
        // so any delayed keyboard request has run before the check.
        controller.windowFocusChanged(true);
        click(f, R.id.textSticker);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    private static void longPress(StickerContainer container, View sticker) {
        // getLeft and getTop are relative to the parent, which matches the container's coordinates
        // because the sticker is a direct child.
        float x = sticker.getLeft() + sticker.getWidth() / 2f, y = sticker.getTop() + sticker.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the clock 100 ms past the long-press timeout lets the pending long-press
        // callback fire before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        long t2 = SystemClock.uptimeMillis();
        // The up event reuses t as its down time so both events form one gesture.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t2, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void fancyTextUsesTheChosenFontArt() throws Exception {
        // No font server is reachable, so the fetches fail, the loading view ends up gone and the
        // list shows the two fonts present. Picking position 1 selects DejaVuSansMono-Bold; back
        // then adds a sticker with the same text, art and typeface as the panel.
        StickerEditFragment f = openEditor();
        click(f, R.id.fancyTextSticker);
        TextEditorView panel = f.fancyTextEditView;
        panel.getFancyTextSticker().setText("Art");
        panel.findViewById(R.id.fontsButton).performClick();
        idle();
        // no font server: the fetches fail, the loading state ends and the fonts present are listed
        assertEquals(View.GONE, panel.findViewById(R.id.loading).getVisibility());
        RecyclerView list = panel.findViewById(R.id.text_font_list);
        assertEquals(2, list.getAdapter().getItemCount());
        idle();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.text_editor).getVisibility());
        assertEquals("DejaVuSansMono-Bold", panel.getFancyTextSticker().getArt().fontName);

        panel.findViewById(R.id.back_button).performClick();
        idle();
        FancyTextSticker added = (FancyTextSticker) f.stickerContainer.getChildAt(1);
        assertEquals("Art", added.getText());
        assertEquals("DejaVuSansMono-Bold", added.getArt().fontName);
        assertEquals(panel.getFancyTextSticker().getTypeface(), added.getTypeface());
    }

    @Test
    public void stockStickerIsPickedFromTheGrid() throws Exception {
        // The picker opens with two categories and five items in the first one. Picking category 1
        // and then grid item 2 closes the tool and adds a SimpleDraweeView at index 1 of the
        // container.
        StickerEditFragment f = openEditor();
        click(f, R.id.newSticker);
        StickerPickerView picker = f.stickerPickerView;
        assertEquals(2, picker.categoryList.getAdapter().getItemCount());
        assertEquals(5, picker.itemGrid.getAdapter().getItemCount());

        picker.categoryList.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(1, picker.categoryId);
        picker.itemGrid.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertNull(f.activeTool);
        assertTrue(f.stickerContainer.getChildAt(1) instanceof SimpleDraweeView);
    }

    @Test
    public void saveWritesTrimmedStickerAndReturnsIt() throws Exception {
        StickerEditFragment f = openEditor();
        // Saving sets RESULT_OK with the fragment's target URI as data. The file is the 256x256
        // size from the intent, transparent near the top edge at (128,2) and opaque in the centre.
        click(f, R.id.done);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri result = shadowOf(activity).getResultIntent().getData();
        assertEquals(f.targetUri, result);
        Bitmap saved = decode(result.getPath());
        assertEquals(256, saved.getWidth());
        assertEquals(256, saved.getHeight());
        assertEquals(0, Color.alpha(saved.getPixel(128, 2)));
        assertEquals(255, Color.alpha(saved.getPixel(128, 128)));
    }

    @Test
    public void saveTrimKeepsContentOnTheLastColumn() throws Exception {
        // In an otherwise transparent 30x30 bitmap, the only content is a green line in the last
        // column, x=29, rows 10 to 20.
        Bitmap b = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        for (int y = 10; y <= 20; y++) {
            b.setPixel(29, y, Color.GREEN);
        }
        Uri target = Uri.fromFile(new File(app.getCacheDir(), "trim.png"));
        // The task is built directly with a detached fragment reference, and execute runs inline
        // because of setUp.
        new StickerEditFragment.SaveStickerTask(app, target, b, 9, 27, 0, Bitmap.CompressFormat.PNG,
                new unnamed.EditorRef(new StickerEditFragment())).execute();
        idle();
        Bitmap saved = decode(target.getPath());
        // The output is 9x27, and the green column moves from x=29 to x=8, the last column of the
        // output, so trimming does not drop the edge.
        assertEquals(9, saved.getWidth());
        assertEquals(27, saved.getHeight());
        assertEquals(Color.GREEN, saved.getPixel(8, 13));
    }

    @Test
    public void deniedStoragePermissionClosesTheEditor() throws Exception {
        StickerEditFragment f = openEditor();
        // -1 is PackageManager.PERMISSION_DENIED for both permissions; the editor must finish with
        // RESULT_CANCELED.
        f.onRequestPermissionsResult(1, StickerEditFragment.PERMISSIONS, new int[]{-1, -1});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
