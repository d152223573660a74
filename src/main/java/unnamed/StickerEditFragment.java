/*
 * Runs the sticker editor screen. It loads the source image into a working copy and lets the user
 * layer text, fancy text, drawn strokes, erased background and picked stickers over it. On Done it
 * renders the capture view into a bitmap, which SaveStickerTask trims, scales and writes to the
 * target URI. Each editing tool is a view added to the sticker layer; showTool and
 * showMainControls switch between one visible tool and the main toolbar, and sticker touches are
 * disabled while a tool is open. Results, errors and cancellation all leave through
 * finishWithResult, which passes them to the target fragment or the host activity.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.FancyTextSticker;
import es.calvinex.stickereditor.editor.LockContainer;
import es.calvinex.stickereditor.editor.TextSticker;
import es.calvinex.stickereditor.editor.draw.DrawingView;
import es.calvinex.stickereditor.editor.ui.StickerContainer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class StickerEditFragment extends Fragment implements BackPressHandler {
    /**
     * Storage read and write access, checked on every resume and requested with code 1, which
     * onRequestPermissionsResult matches.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static interface EditResultListener {
        /**
         * requestCode is the target fragment's request code, or 0 when the activity receives the
         * result; uri is null for errors and cancellation and is the target URI on success.
         */
        void onResult(int resultCode, Uri uri, Throwable error, boolean cancelled);
    }
    public Uri sourceUri;
    /**
     * Decoded original image; the two eraser tools are given this bitmap, not the working copy.
     */
    public Bitmap sourceBitmap;
    /**
     * Same-size ARGB_8888 copy of the source that imageView displays; helper classes reach it
     * through getWorkingBitmap.
     */
    public Bitmap workingBitmap;
    public ImageView imageView;
    public View captureView;
    public StickerContainer stickerContainer;
    public FrameLayout stickerLayer;
    public DrawingView drawingView;
    /**
     * The one tool view currently shown, or null while the main toolbar is visible.
     */
    public View activeTool;
    public View toolbar;
    public View doneButton;
    public LockContainer lockContainer;

    public ManualBackgroundEraserView eraserView;
    public BackgroundEraserView restoreView;
    public StickerTextView textEditView;
    public TextEditorView fancyTextEditView;
    public DrawingPanel brushTool;
    public StickerPickerView stickerPickerView;

    /**
     * Set once the discard dialog is accepted, so that later back presses are no longer
     * intercepted.
     */
    public boolean exitConfirmed = false;

    public Uri targetUri;
    public Bitmap.CompressFormat compressFormat;
    /**
     * Zero means unset; the save task then uses 512 for width and height.
     */
    public int targetWidth, targetHeight, maxSize;
    /**
     * Set by helper classes through setModified; when true, a back press always asks for discard
     * confirmation.
     */
    public boolean hasChanges = false;

    public StickerContainer.StickerListener stickerListener = new StickerEditListener() {
        @Override
        public void onStickerSelected(StickerContainer view, View child) {
            // Whenever a sticker is selected, the done button is made visible at zero alpha and
            // then faded in over 150 ms.
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setAlpha(0f);
            doneButton.animate()
                    .setDuration(150L)
                    .alpha(1f)
                    .start();
        }

        @Override
        public void onStickerTapped(StickerContainer view, View child) {
            // A text or fancy text sticker opens its own editor on tap; taps on other sticker
            // types do nothing.
            if (child instanceof TextSticker) {
                showTextEditor(StickerEditFragment.this, (TextSticker) child);
            }
            else if (child instanceof FancyTextSticker) {
                showFancyTextEditor(StickerEditFragment.this, (FancyTextSticker) child);
            }
        }

        @Override
        public void onStickerMoved(StickerContainer view, View child) {
        }

        @Override
        public void onSelectionCleared() {
            doneButton.setVisibility(View.GONE);
        }

        @Override
        public StickerEditFragment getFragment() {
            return StickerEditFragment.this;
        }

        @Override
        public void onFadeComplete() {
            // Hides the done button in the same way as clearing the selection.
            onSelectionCleared();
        }
    };

    /**
     * The fragment's StickerListener, as the container's touch handler sees it: it fades the done
     * button out through the fragment while a sticker is dragged.
     */
    public interface StickerEditListener extends StickerContainer.StickerListener {
        StickerEditFragment getFragment();

        void onFadeComplete();
    }

    /**
     * Gives the picker the fragment's current context, which is null while the fragment is
     * detached.
     */
    public StickerPickerView.StickerProvider stickerProvider = new StickerPickerView.StickerProvider() {
        @Override
        public Context getContext() {
            return StickerEditFragment.this.getContext();
        }
    };

    /**
     * A null targetUri is replaced by a new temporary image URI. Option keys that the bundle lacks
     * are stored as null or 0, and without options none are stored, so onCreate falls back to WEBP
     * and zero sizes.
     */
    public static StickerEditFragment newInstance(Context context, Uri sourceUri, Uri targetUri, Bundle options) {
        Bundle args = new Bundle();
        Uri target = targetUri == null ? FileUtils.newTempImageUri(context) : targetUri;
        args.putParcelable("sourceUri", sourceUri);
        args.putParcelable("targetUri", target);
        if (options != null) {
            args.putString("compress_format", options.getString("compress_format"));
            args.putInt("width", options.getInt("width"));
            args.putInt("height", options.getInt("height"));
            args.putInt("max_size", options.getInt("max_size"));
        }
        StickerEditFragment fragment = new StickerEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            sourceUri = args.getParcelable("sourceUri");
            targetUri = args.getParcelable("targetUri");
            String format = args.getString("compress_format");
            // WEBP is the default: only the exact string "png" selects PNG, and null or any other
            // value keeps WEBP.
            compressFormat = Bitmap.CompressFormat.WEBP;
            if (!"webp".equals(format)) {
                if ("png".equals(format)) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                }
            }
            targetWidth = args.getInt("width", 0);
            targetHeight = args.getInt("height", 0);
            maxSize = args.getInt("max_size", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sticker_edit_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!StickerPackValidator.hasPermissions(getContext(), PERMISSIONS)) {
            requestPermissions(PERMISSIONS, 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both erasers are created only when their button is first used, so either may still be
        // null here.
        if (eraserView != null) {
            eraserView.release();
        }
        if (restoreView != null) {
            restoreView.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Any answer for which allZero is false ends the editor with an error result.
            if (!StickerPackValidator.allZero(grantResults)) {
                finishWithResult(null, new IllegalStateException("permissions are required"), false);
                return;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sourceBitmap = StickerPackValidator.loadBitmapFromUri(getContext(), sourceUri);
        // When decoding fails, the error is reported and none of the views below are wired, so the
        // buttons get no listeners.
        if (sourceBitmap == null) {
            finishWithResult(null, new IllegalStateException("Image cannot be loaded"), false);
        }
        else {
            // Drawing the source onto a new ARGB_8888 bitmap gives a mutable, same-size copy with
            // an alpha channel.
            workingBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            StickerPackValidator.drawBitmapOnto(sourceBitmap, workingBitmap);

            imageView = view.findViewById(R.id.imageSticker);
            imageView.setImageBitmap(workingBitmap);
            captureView = view.findViewById(R.id.captureView);
            stickerContainer = view.findViewById(R.id.stickerContainer);
            stickerContainer.setListener(stickerListener);
            lockContainer = view.findViewById(R.id.lockContainer);
            stickerLayer = view.findViewById(R.id.stickerLayer);
            stickerLayer.setBackground(new DashedBorderDrawable(getResources().getDimensionPixelSize(R.dimen.borderSize)));

            drawingView = view.findViewById(R.id.drawingView);
            // Drawing input stays off until the brush tool is first opened.
            drawingView.setEnabled(false);

            toolbar = view.findViewById(R.id.toolbar);

            doneButton = view.findViewById(R.id.done);
            doneButton.setOnClickListener(v -> {
                // The render covers the whole sticker layer. Pixels outside the capture view stay
                // transparent, and SaveStickerTask's bounding box later cuts them away.
                Bitmap bitmap = Bitmap.createBitmap(stickerLayer.getWidth(), stickerLayer.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                int saveCount = 0;
                // Moves the canvas origin to the capture view's offset inside its parent so the
                // view is drawn where it appears; for example, left 40 and top 0 shift the drawing
                // 40 px right. The matrix is set only when there is an offset, and the saved count
                // restores it afterwards.
                if (captureView.getLeft() != 0 || captureView.getTop() != 0) {
                    saveCount = canvas.save();
                    Matrix matrix = new Matrix();
                    matrix.postTranslate(captureView.getLeft(), captureView.getTop());
                    canvas.setMatrix(matrix);
                }
                captureView.draw(canvas);
                if (captureView.getLeft() != 0 || captureView.getTop() != 0) {
                    canvas.restoreToCount(saveCount);
                }
                // Inside this lambda, this is the fragment, so EditorRef carries the fragment back
                // to onPostExecute.
                new SaveStickerTask(
                        requireContext(),
                        targetUri,
                        bitmap,
                        targetWidth,
                        targetHeight,
                        maxSize,
                        compressFormat,
                        new EditorRef(this)).execute();
            });

            view.findViewById(R.id.textSticker).setOnClickListener((v) -> {
                // One shared editor for new text stickers is created once and then reused with its
                // text cleared on each open; finished text goes to TextStickerCopier.
                if (textEditView == null) {
                    textEditView = new StickerTextView(requireContext());
                    textEditView.setOnCloseListener(this::showMainControls);
                    textEditView.setOnDoneListener(new TextStickerCopier(this));
                    stickerLayer.addView(textEditView);
                }
                textEditView.getTextSticker().setText(null);
                showTool(textEditView);
            });

            view.findViewById(R.id.fancyTextSticker).setOnClickListener((v) -> {
                if (fancyTextEditView == null) {
                    fancyTextEditView = new TextEditorView(requireContext());
                    fancyTextEditView.setOnCloseListener(this::showMainControls);
                    fancyTextEditView.setOnDoneListener(new FancyTextStickerCopier(this));
                    stickerLayer.addView(fancyTextEditView);
                }
                // Each open resets the text and applies a fresh default art from the editor.
                fancyTextEditView.getFancyTextSticker().setText(null);
                fancyTextEditView.getFancyTextSticker().setArt(fancyTextEditView.getNewDefaultArt());
                showTool(fancyTextEditView);
            });

            view.findViewById(R.id.removeBackground).setOnClickListener(v -> {
                // Each eraser is built once from the original source bitmap, reused on later opens
                // and released in onDestroy.
                if (eraserView == null) {

                    eraserView = new ManualBackgroundEraserView(requireContext());
                    eraserView.setSourceBitmap(sourceBitmap);
                    eraserView.setOnCloseListener(this::showMainControls);
                    eraserView.setOnEraseCompletedListener(new EraseDoneListener(this));
                    stickerLayer.addView(eraserView);
                }
                showTool(eraserView);
            });
            view.findViewById(R.id.restoreBackground).setOnClickListener(v -> {
                if (restoreView == null) {
                    restoreView = new BackgroundEraserView(requireContext());
                    restoreView.setSourceBitmap(sourceBitmap);
                    restoreView.setOnCloseListener(this::showMainControls);
                    restoreView.setOnEraseCompletedListener(new EraseCompletedHandler(this));
                    stickerLayer.addView(restoreView);
                }
                showTool(restoreView);
            });
            view.findViewById(R.id.draw).setOnClickListener(v -> {
                // Creating the brush tool also enables the drawing view, which stays enabled from
                // then on.
                if (brushTool == null) {
                    brushTool = new DrawingPanel(requireContext());
                    brushTool.setDrawingView(drawingView);
                    brushTool.setOnCloseListener(this::showMainControls);
                    drawingView.setEnabled(true);
                    stickerLayer.addView(brushTool);
                }
                showTool(brushTool);
            });
            view.findViewById(R.id.newSticker).setOnClickListener(v -> {
                if (stickerPickerView == null) {
                    stickerPickerView = new StickerPickerView(requireContext());
                    stickerPickerView.setOnCloseListener(this::showMainControls);
                    stickerPickerView.setStickerProvider(stickerProvider);
                    // Stickers chosen in the picker go to NewStickerListener, which holds the
                    // fragment.
                    stickerPickerView.setOnNewStickerListener(new NewStickerListener(this));
                    stickerLayer.addView(stickerPickerView);
                }
                showTool(stickerPickerView);
            });
        }
    }

    @Override
    public boolean onBackPressed(Object sender) {
        // An open tool that handles back presses gets the first chance, and a true answer from it
        // consumes the press.
        if (activeTool instanceof BackPressHandler) {
            if (((BackPressHandler) activeTool).onBackPressed(this)) {
                return true;
            }
        }
        // After the discard dialog has been accepted, back presses pass through.
        if (exitConfirmed) {
            return false;
        }
        boolean confirmNeeded = false;
        // More than one child in the sticker container, undoable brush strokes or a set hasChanges
        // flag each count as work to lose; for example, one child, no brush tool and no changes
        // lead straight to return false.
        if (stickerContainer.getChildCount() > 1) {
            confirmNeeded = true;
        }
        else {
            confirmNeeded = brushTool != null && brushTool.canUndo();
        }

        if (hasChanges) {
            confirmNeeded = true;
        }

        if (confirmNeeded) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.confirm_discard);
            builder.setPositiveButton(android.R.string.ok, (d,w) -> {
                exitConfirmed = true;
                finishWithResult(null, null, true);
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
            // Returning true keeps the press from closing the screen while the dialog is up; OK
            // then finishes with cancelled set to true.
            return true;
        }

        return false;
    }

    /**
     * Builds a new editor for an existing text sticker, tagged with that sticker; its close and
     * done listeners receive the fragment, the editor and the sticker.
     */
    public static void showTextEditor(StickerEditFragment fragment, TextSticker sticker) {
        StickerTextView editor = new StickerTextView(fragment.requireContext());
        editor.setTextSticker(sticker);
        editor.setTag(sticker);
        editor.setOnCloseListener(new TextStickerCloseListener(fragment, editor, sticker));
        editor.setOnDoneListener(new TextStickerDoneListener(fragment, editor, sticker));
        fragment.stickerLayer.addView(editor);
        fragment.showTool(editor);
        // Hide the original sticker while it is being edited
        sticker.setAlpha(0f);
    }

    /**
     * Works like showTextEditor, but for fancy text stickers and their editor.
     */
    public static void showFancyTextEditor(StickerEditFragment fragment, FancyTextSticker sticker) {
        TextEditorView editor = new TextEditorView(fragment.requireContext());
        editor.setFancyTextSticker(sticker);
        editor.setTag(sticker);
        editor.setOnCloseListener(new FancyTextStickerCloseListener(fragment, editor, sticker));
        editor.setOnDoneListener(new FancyTextStickerDoneListener(fragment, editor, sticker));
        fragment.stickerLayer.addView(editor);
        fragment.showTool(editor);
        // Hide the original sticker while it is being edited
        sticker.setAlpha(0f);
    }

    /**
     * Reverses showTool: hides and forgets the active tool, shows the toolbar and done button
     * again, and re-enables sticker touches.
     */
    public final void showMainControls() {
        if (activeTool != null) {
            activeTool.setVisibility(View.GONE);
            activeTool = null;
        }
        toolbar.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        stickerContainer.setEnabled(true);
    }

    /**
     * The target fragment takes priority and supplies its request code; otherwise the host
     * activity gets code 0; with neither, the result is dropped.
     */
    public void finishWithResult(Uri result, Throwable error, boolean cancelled) {
        EditResultListener listener = null;
        int requestCode = 0;
        if (getTargetFragment() instanceof EditResultListener) {
            listener = (EditResultListener) getTargetFragment();
            requestCode = getTargetRequestCode();
        }
        else if (getActivity() instanceof EditResultListener) {
            listener = (EditResultListener) getActivity();
        }

        if (listener != null) {
            listener.onResult(requestCode, result, error, cancelled);
        }
    }
    /**
     * Off the main thread, trims transparent borders from the rendered bitmap, scales it into the
     * target size and writes it to the output file; onPostExecute receives the URI on success or
     * null on failure.
     */
    public static class SaveStickerTask extends AsyncTask<Void, Void, Uri> {
        public interface SaveCallback {
        }

        /**
         * The context is held weakly, so the task does not keep it alive; if the reference has
         * been cleared, the task returns null without saving.
         */
        public final WeakReference<Context> contextRef;
        public final Uri outputUri;
        public final Bitmap.CompressFormat format;
        public final Bitmap bitmap;
        public final int maxWidth;
        public final int maxHeight;
        public final SaveCallback callback;

        public SaveStickerTask(Context ctx, Uri outputUri, Bitmap bitmap, int maxW, int maxH, int maxS, Bitmap.CompressFormat format, SaveCallback callback) {
            this.contextRef = new WeakReference<>(ctx);
            this.outputUri = outputUri;
            this.bitmap = bitmap;
            this.format = format;
            this.maxWidth = maxW;
            this.maxHeight = maxH;
            this.callback = callback;
        }

        @Override
        public Uri doInBackground(Void... voids) {
            Context ctx = contextRef.get();
            if (ctx != null) {

                // Find the bounding box of the non-transparent pixels
                Rect any = new Rect(bitmap.getWidth() - 1, bitmap.getHeight() - 1, 0, 0);
                // One row buffer is reused for every scanline.
                int[] pixels = new int[bitmap.getWidth()];
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    bitmap.getPixels(pixels, 0, pixels.length, 0, y, pixels.length, 1);
                    int firstPixel = -1;
                    int lastPixel = -1;
                    for (int x = 0; x < pixels.length; x++) {
                        // Only the exact int value 0 counts as transparent.
                        if (pixels[x] != Color.TRANSPARENT) {
                            firstPixel = x;
                            break;
                        }
                    }
                    if (firstPixel != -1) {
                        // The right-to-left scan stops at firstPixel, so it always finds at least
                        // that pixel.
                        for (int x = pixels.length - 1; x >= firstPixel; x--) {
                            if (pixels[x] != Color.TRANSPARENT) {
                                lastPixel = x;
                                break;
                            }
                        }
                    }

                    if (firstPixel != -1) {
                        any.left = Math.min(any.left, firstPixel);
                        any.right = Math.max(any.right, lastPixel);
                        any.top = Math.min(any.top, y);
                        any.bottom = Math.max(any.bottom, y);
                    }

                }
                // If top is still greater than bottom, no row had content and the whole bitmap is
                // kept. Otherwise an 8 px margin is added and clamped to the bitmap; for example,
                // content at x 20..60 and y 30..70 in a 100x100 bitmap becomes 12..68 and 22..78.
                if (any.top > any.bottom) {
                    any.set(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
                }
                else {
                    any.left = Math.max(any.left - 8, 0);
                    any.right = Math.min(any.right + 8, bitmap.getWidth() - 1);
                    any.top = Math.max(any.top - 8, 0);
                    any.bottom = Math.min(any.bottom + 8, bitmap.getHeight() - 1);
                }

                // right and bottom are inclusive pixel indices, so the size is one more than the span.
                Bitmap saveBitmap = Bitmap.createBitmap(bitmap, any.left, any.top, any.width() + 1, any.height() + 1);

                // The output is opened through a plain file path, so outputUri must carry a
                // filesystem path.
                FileUtils.prepareForWrite(outputUri);
                try (OutputStream out = new FileOutputStream(outputUri.getPath())) {
                    // A width or height of 0 or less falls back to 512; for example, newInstance
                    // without options stores 0, which gives a 512 by 512 box.
                    StickerPackValidator.saveScaledBitmap(
                            saveBitmap,
                            out,
                            maxWidth > 0 ? maxWidth : 512,
                            maxHeight > 0 ? maxHeight : 512,
                            ImageView.ScaleType.FIT_CENTER,
                            format);
                    return outputUri;

                }
                catch (IOException e) {
                    // A write failure is reported with the exception text, and the task then falls
                    // through to return null.
                    Bundle params = MessageBuilder.bundleOf("activity", "EditorActivity",
                            "method", "SaveStickerBitmapTask::doInBackground");
                    params.putString("message", e.toString());
                    ErrorReporter.getInstance(ctx).report(params);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Uri uri) {
            // The only callback built in this class is the EditorRef from the done button, which
            // holds the fragment.
            EditorRef ref = (EditorRef) callback;
            Context context = ref.fragment.getContext();
            // A null context means the fragment is detached, so neither the toast nor the result
            // is delivered.
            if (context != null) {
                if (uri == null) {
                    // A null URI shows a short toast and leaves the editor open; on success, the
                    // fragment's targetUri is returned.
                    Toast.makeText(context, 2131820720, Toast.LENGTH_SHORT).show();
                }
                else {
                    StickerEditFragment fragment = ref.fragment;
                    fragment.finishWithResult(fragment.targetUri, null, false);
                }
            }
        }
    }
    /**
     * Added stickers wrap their content and are centered, and they are marked deletable,
     * selectable and raiseOnSelect.
     */
    public final void addStickerView(View view) {
        StickerContainer.StickerLayoutParams params = new StickerContainer.StickerLayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
                );
        params.gravity = Gravity.CENTER;
        params.deletable = true;
        params.selectable = true;
        params.raiseOnSelect = true;
        stickerContainer.addView(view, params);
    }

    /**
     * Opening the tool that is already active only reapplies the hidden-toolbar state; a different
     * tool first hides the previous one.
     */
    public final void showTool(View tool) {
        if (activeTool != null) {
            if (activeTool != tool) {
                activeTool.setVisibility(View.GONE);
            }
        }

        tool.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        stickerContainer.setEnabled(false);
        activeTool = tool;
    }

    /**
     * Static accessors through which listener classes outside the fragment read and change its
     * state.
     */
    public static Bitmap getWorkingBitmap(StickerEditFragment fragment) {
        return fragment.workingBitmap;
    }

    public static void attachView(StickerEditFragment fragment, View view) {
        fragment.addStickerView(view);
    }

    /**
     * Returns the same flag it stored.
     */
    public static boolean setModified(StickerEditFragment fragment, boolean modified) {
        fragment.hasChanges = modified;
        return modified;
    }

    public static ImageView getImageView(StickerEditFragment fragment) {
        return fragment.imageView;
    }

    /**
     * Closes any open tool in the same way as the close listeners of the reused tools.
     */
    public static void dismissActiveTool(StickerEditFragment fragment) {
        fragment.showMainControls();
    }

}
