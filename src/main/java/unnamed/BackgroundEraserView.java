/*
 * Runs a background-eraser editor: given a source bitmap, it runs a segmenter on a background
 * task, turns the output into an editable mask shown over the image, and on the done button
 * applies that mask to the source and passes the cut-out to a listener. setSourceBitmap drives the
 * flow. It sizes the mask buffers, builds a preview, shows the controls overlay, then either
 * starts ModelInitTask or calls segmentImage directly. SegmentationTask returns its mask on the
 * main thread, where it is copied into grayBitmap and expanded into resultBitmap. The done handler
 * reads resultBitmap without a null check, so setSourceBitmap must have run first.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.EraseAutoToolImageView;
import es.calvinex.stickereditor.editor.ui.SeekBar;
import es.calvinex.stickereditor.editor.ui.ToggleButton;
import es.calvinex.stickereditor.editor.ui.ToggleImageButton;
import es.calvinex.stickereditor.editor.ui.ZoomLayout;
import es.transfinite.bge.BackgroundEraserUtils;

import java.lang.ref.WeakReference;

public class BackgroundEraserView extends FrameLayout implements BackPressHandler {

    public CloseListener closeListener;
    public OnEraseCompletedListener eraseCompletedListener;

    public View controlsView;
    public EraseAutoToolImageView eraseView;
    public ImageView previewView;
    public ToggleButton restoreToggle;
    public ToggleButton eraseToggle;
    public SeekBar strokeSeekBar;
    public View maskPanel;

    public Bitmap sourceBitmap;
    /**
     * Single-channel copy of the last segmentation output, kept so reset can rebuild resultBitmap
     * from it.
     */
    public Bitmap grayBitmap;
    /**
     * ARGB mask handed to eraseView through setMaskBitmap; it starts opaque white and is rewritten
     * from grayBitmap after segmentation and on reset.
     */
    public Bitmap resultBitmap;

    public boolean panelShown;

    public BackgroundEraserView(Context context) {
        super(context);

        BackgroundEraserUtils.initialize();

        LayoutInflater.from(context).inflate(R.layout.sticker_edit_tool_bg_eraser_layout, this, true);
        setBackground(new DashedBorderDrawable(getResources().getDimensionPixelSize(R.dimen.sticker_edit_dashed_border_stroke_width)));

        controlsView = findViewById(R.id.controls);
        controlsView.setOnClickListener(new BackClickListener(this));

        eraseView = findViewById(R.id.image_mask);
        previewView = findViewById(R.id.image_preview);
        previewView.setVisibility(View.INVISIBLE);
        ZoomLayout zoomLayout = findViewById(R.id.zoomLayout);

        eraseView.setListener(touchListener);

        findViewById(R.id.done).setOnClickListener(view -> {
            if (eraseCompletedListener != null) {
                // The ARGB mask is first reduced to one channel in tempBitmap, then applied to
                // sourceBitmap to produce eraseBitmap, the result given to the listener.
                Bitmap tempBitmap = Bitmap.createBitmap(resultBitmap.getWidth(), resultBitmap.getHeight(), Bitmap.Config.ALPHA_8);
                Bitmap eraseBitmap = Bitmap.createBitmap(resultBitmap.getWidth(), resultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                BackgroundEraserUtils.rgba2gray(resultBitmap, tempBitmap);
                BackgroundEraserUtils.applyMask(sourceBitmap, tempBitmap, eraseBitmap);
                eraseCompletedListener.onEraseCompleted(eraseBitmap);
            }

            // The view closes after done even when no completion listener is set.
            if (closeListener != null) closeListener.onClose();
        });

        findViewById(R.id.reset).setOnClickListener(view -> {
            if (grayBitmap != null && resultBitmap != null) {
                // Rewrites resultBitmap from the stored segmentation output, replacing any changes
                // made to it since then; nothing happens before the first setSourceBitmap.
                BackgroundEraserUtils.gray2rgba(grayBitmap, resultBitmap);
                eraseView.invalidate();
            }
        });

        ((ToggleImageButton) findViewById(R.id.show)).setOnCheckedChangeListener(new VisibilityToggleListener(this));

        strokeSeekBar = findViewById(R.id.strokeSeekBar);
        // Progress is in density-independent units from 2 to 36, starting at 12; onProgressChanged
        // scales it by screen density, so 12 on a density-2.0 screen gives a 24 pixel stroke.
        strokeSeekBar.setMin(2);
        strokeSeekBar.setMax(36);
        strokeSeekBar.setOnSeekBarChangeListener(strokeWidthListener);
        strokeSeekBar.setProgress(12);

        restoreToggle = findViewById(R.id.toolRestore);
        eraseToggle = findViewById(R.id.toolErase);

        restoreToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unchecking the other toggle keeps at most one tool selected; draw mode is 2 for
            // restore and 0 when this toggle turns off.
            eraseToggle.setChecked(false);
            eraseView.setDrawMode(isChecked ? 2 : 0);
            // Re-apply the state when the button disagrees with the reported one
            int sign = isChecked ? 1 : -1;
            ToggleButton button = (ToggleButton) buttonView;
            if (sign * (button.isChecked() ? 1 : -1) == -1) button.setChecked(isChecked);
        });
        eraseToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Mirror of the restore handler: erase uses draw mode 1 and clears the restore toggle.
            restoreToggle.setChecked(false);
            eraseView.setDrawMode(isChecked ? 1 : 0);
            // Re-apply the state when the button disagrees with the reported one
            int sign = isChecked ? 1 : -1;
            ToggleButton button = (ToggleButton) buttonView;
            if (sign * (button.isChecked() ? 1 : -1) == -1) button.setChecked(isChecked);
        });

        maskPanel = findViewById(R.id.maskPanel);
        setMaskPanelVisible(false, false);
    }

    /**
     * With animate, nothing happens unless the requested state differs from panelShown. Without
     * it, the state is always applied at once.
     */
    public final void setMaskPanelVisible(boolean visible, boolean animate) {
        if (animate) {
            if (panelShown != visible) {
                panelShown = visible;
                // The panel must be VISIBLE for the fade to show, even when hiding. It only
                // becomes GONE in the end action, after 150 ms.
                maskPanel.setVisibility(View.VISIBLE);
                // The fade starts from the opposite alpha, so showing goes 0 to 1 and hiding goes
                // 1 to 0.
                maskPanel.setAlpha(visible ? 0f : 1f);
                maskPanel.animate().alpha(visible ? 1f : 0f).setDuration(150).withEndAction(() -> {
                    maskPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
                }).start();
            }
        } else {
            panelShown = visible;
            maskPanel.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public EraseAutoToolImageView.EraseAutoToolListener touchListener = new AutoToolListener(this);

    /**
     * Touch callback for eraseView, holding a reference back to the owning view.
     */
    public static class AutoToolListener implements EraseAutoToolImageView.EraseAutoToolListener {
        public final BackgroundEraserView eraser;

        public AutoToolListener(BackgroundEraserView eraser) {
            this.eraser = eraser;
        }

        public void handleTouch(MotionEvent event) {
        }
    }

    public SeekBar.OnSeekBarChangeListener strokeWidthListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Converts density-independent progress to pixels before passing it to eraseView.
            eraseView.setStrokeWidth(progress * getResources().getDisplayMetrics().density);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    public void setSourceBitmap(Bitmap bitmap) {
        // Passing the same bitmap again is a no-op, so segmentation is not rerun.
        if (sourceBitmap == bitmap) {
            return;
        }

        sourceBitmap = bitmap;
        // Mask buffers are reallocated only when missing or when the size changes. When sizes
        // match, the previous mask content stays until new segmentation output replaces it.
        if (resultBitmap == null || resultBitmap.getWidth() != sourceBitmap.getWidth() || resultBitmap.getHeight() != sourceBitmap.getHeight()) {
            grayBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ALPHA_8);
            resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            resultBitmap.setHasAlpha(true);
            // Opaque white fill, so the mask starts out fully filled before segmentation.
            resultBitmap.eraseColor(0xFFFFFFFF);
        }

        eraseView.setImageBitmap(sourceBitmap);

        // The preview is a separate full-size bitmap built from the source, shown in previewView,
        // which starts INVISIBLE.
        Bitmap previewBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        BackgroundEraserUtils.getBackgroundImage(sourceBitmap, previewBitmap, 0.4, 0x96);
        previewView.setImageBitmap(previewBitmap);

        boolean isModelReady = TfLiteSegmenter.isInitialized();

        // The controls overlay stays visible while the model loads or segmentation runs;
        // onSegmentationCompleted hides it.
        setControlsVisible(true);

        if (!isModelReady) {
            new ModelInitTask(getContext().getApplicationContext(), new ModelReadyCallback(this)).execute();
        } else {
            segmentImage();
        }
    }

    @Override
    public boolean onBackPressed(Object object) {

        // While the controls overlay is visible, back is consumed without closing. Otherwise the
        // close listener runs. True is returned in both cases.
        if (controlsView.getVisibility() == View.VISIBLE) return true;

        CloseListener closeListener = this.closeListener;

        if (closeListener != null) {
            closeListener.onClose();
        }

        return true;
    }

    public void release() {
    }

    public final void setControlsVisible(boolean visible) {
        controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The task captures sourceBitmap at call time, and its result is written into grayBitmap and
     * resultBitmap, which setSourceBitmap has sized to match that source.
     */
    public final void segmentImage() {
        SegmentationTask segmentationTask = new SegmentationTask(getContext(), sourceBitmap, new OnSegmentationListener() {
            @Override
            public void onSegmentationCompleted(Bitmap segmentationMask) {
                // A null mask, from a collected context, no model output or an exception, leaves
                // the current mask untouched but still hides the controls.
                if (segmentationMask != null) {
                    BitmapUtils.copyPixels(segmentationMask, grayBitmap);
                    BackgroundEraserUtils.gray2rgba(grayBitmap, resultBitmap);
                    eraseView.setMaskBitmap(resultBitmap);
                    eraseView.startSweepAnimation();
                    eraseView.invalidate();
                    // The mask panel is shown without animation once the mask is in place.
                    setMaskPanelVisible(true, false);
                }
                setControlsVisible(false);
            }
        });
        segmentationTask.execute();
    }

    public void setOnCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setOnEraseCompletedListener(OnEraseCompletedListener eraseCompletedListener) {
        this.eraseCompletedListener = eraseCompletedListener;
    }

    /**
     * Runs segmentation off the main thread and returns an ALPHA_8 mask the size of the source
     * image, or null.
     */
    public static class SegmentationTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * A weak reference so the pending task does not keep the context alive; if it has been
         * collected, no segmentation runs and null is returned.
         */
        public final WeakReference<Context> contextRef;
        public final Bitmap sourceImage;

        public final OnSegmentationListener listener;

        public SegmentationTask(Context context, Bitmap sourceImage, OnSegmentationListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.sourceImage = sourceImage;
            this.listener = listener;
        }

        @Override
        public Bitmap doInBackground(Void... voids) {
            Bitmap segmentationMask = null;

            Context context = contextRef.get();

            if (context != null) {

                Bitmap inputImage = sourceImage;

                TfLiteSegmenter.prepare();
                TfLiteSegmenter.prepare();
                // The model input is a 321x321 filtered rescale of the source, whatever its aspect
                // ratio.
                Bitmap scaledImage = Bitmap.createScaledBitmap(inputImage, 321, 321, true);

                try {
                    Bitmap mask = TfLiteSegmenter.segment(scaledImage);
                    if (mask != null) {
                        // The model's mask is scaled back to the source size without filtering,
                        // then combined with the source by blendMask into the single-channel
                        // output.
                        Bitmap scaledMask = Bitmap.createScaledBitmap(mask, sourceImage.getWidth(), sourceImage.getHeight(), false);
                        segmentationMask = Bitmap.createBitmap(sourceImage.getWidth(), sourceImage.getHeight(), Bitmap.Config.ALPHA_8);
                        BackgroundEraserUtils.blendMask(sourceImage, scaledMask, segmentationMask);
                    }
                } catch (Exception e) {
                    // Exceptions from segmentation are reported with the method name and message,
                    // and the task then returns null.
                    Bundle extraBundle = MessageBuilder.bundleOf("activity", "EraseAutoToolView", "method", "TFLite::segment");
                    extraBundle.putString("message", MessageBuilder.builder("native error: ").append(e.toString()).toString());
                    ErrorReporter.getInstance(context).report(extraBundle);
                }
            }

            return segmentationMask;
        }

        @Override
        public void onPostExecute(Bitmap segmentationMask) {
            if (listener != null) {
                listener.onSegmentationCompleted(segmentationMask);
            }
        }

    }

    /**
     * Initializes the segmenter off the main thread and reports whether it became ready.
     */
    public static class ModelInitTask extends AsyncTask<Void, Void, Boolean> {

        public WeakReference<Context> contextRef;
        public final InitCallback callback;

        public ModelInitTask(Context context, InitCallback callback) {
            this.contextRef = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        public Boolean doInBackground(Void... voids) {

            boolean isModelReady = false;

            Context context = contextRef.get();

            if (context != null) {
                try {
                    // Stays false when the context has been collected or initialization throws.
                    isModelReady = TfLiteSegmenter.initialize(context);
                } catch (Exception e) {
                    Bundle extraBundle = MessageBuilder.bundleOf("activity", "EraseAutoToolView", "method", "TFLite::initialize");
                    extraBundle.putString("message", MessageBuilder.builder("native error: ").append(e.toString()).toString());
                    ErrorReporter.getInstance(context).report(extraBundle);
                }
            }

            return isModelReady;
        }

        @Override
        public void onPostExecute(Boolean isModelReady) {
            // The callback is invoked without a null check, so one must always be passed in; it
            // receives false on any failure.
            callback.onModelReady(isModelReady);
        }

        public interface InitCallback {
            void onModelReady(boolean isReady);
        }

    }

    public interface OnSegmentationListener {
        void onSegmentationCompleted(Bitmap segmentationMask);
    }

    public interface OnEraseCompletedListener {
        void onEraseCompleted(Bitmap bitmap);
    }

}
