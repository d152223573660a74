/*
 * Hosts an image background eraser with three tools (magic, flood fill and lasso) and keeps
 * resultBitmap as sourceBitmap with a combined mask applied. setSourceBitmap must run before any
 * tool, undo or Done, because it allocates resultBitmap and workingMask. applyMask then rebuilds
 * workingMask from each eraser state's mask plus initialMask and redraws. Undo first drops pending
 * strokes, then pops the history stack, and finally falls back to reset. Done copies the result
 * into the editor's working bitmap and closes. The active tool is kept in eraseType as a string
 * resource id, which the radio listener, setEraseType and syncToolUi all share.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.EraseToolImageView;
import es.calvinex.stickereditor.editor.ui.ProgressBar;
import es.calvinex.stickereditor.editor.ui.RadioImageButton;
import es.calvinex.stickereditor.editor.ui.SeekBar;
import es.calvinex.stickereditor.editor.ui.ToggleButton;
import es.calvinex.stickereditor.editor.ui.ZoomLayout;
import es.transfinite.bge.BackgroundEraserUtils;
import es.transfinite.bge.FloodFillBackgroundEraser;
import es.transfinite.bge.MagicBackgroundEraser;

import java.util.Stack;

public class ManualBackgroundEraserView extends FrameLayout implements BackPressHandler {

    public interface EraseCompletedListener {
    }

    public Bitmap sourceBitmap;
    public Bitmap resultBitmap;

    /**
     * Both states are created lazily. applyMask, reset and release skip a null state, and release
     * sets them back to null.
     */
    public FloodFillState floodFillState = null;
    public MagicState magicState = null;

    public enum MagicMode {
        NONE, FOREGROUND, BACKGROUND
    }

    public ViewGroup controlsContainer;
    public ProgressBar progressBar;
    public View overlay;
    public boolean controlsVisible;

    public SeekBar toleranceBar;

    public View magicPanel;
    public ToggleButton foregroundToggle;
    public ToggleButton backgroundToggle;

    public ImageView previewView;
    /**
     * Alpha-only mask that the magic tool's strokes are rendered into. It is sized to sourceBitmap
     * and recycled whenever a new source is set.
     */
    public Bitmap magicMask;

    public EraseToolImageView eraseView;

    public Bitmap workingMask;
    public Path lassoPath;
    /**
     * When set, it is merged into every rebuilt mask and re-rendered as the lasso mask on reset
     * and on lasso undo.
     */
    public Bitmap initialMask;
    /**
     * When true, setEraseType asks for confirmation before switching tools. The dialog's OK button
     * and reset both clear it.
     */
    public boolean confirmPending = false;
    /**
     * Each entry holds what one undo press restores. A magic erase pushes one only when it was not
     * cancelled.
     */
    public Stack<HistoryEntry> history = new Stack<>();

    /**
     * Index 0 must stay the magic radio, because the constructor checks radioButtons[0] as the
     * starting tool.
     */
    public static final int[] RADIO_IDS = {
            R.id.magicRadio,
            R.id.floodFillRadio,
            R.id.lassoRadio};

    public RadioImageButton[] radioButtons;

    /**
     * Holds one of the erase_mode string resource ids, or 0 until setEraseType first stores a
     * mode.
     */
    public int eraseType;
    public int tolerance;

    public CloseListener closeListener;
    public EraseCompletedListener eraseCompletedListener;

    public ManualBackgroundEraserView(Context context) {
        super(context);

        BackgroundEraserUtils.initialize();

        LayoutInflater.from(context).inflate(R.layout.view_erase, this, true);
        setBackground(new DashedBorderDrawable(getResources().getDimensionPixelSize(R.dimen.item_padding)));

        controlsContainer = findViewById(R.id.controlsContainer);
        progressBar = findViewById(R.id.progressBar);
        overlay = findViewById(R.id.overlay);
        overlay.setOnClickListener(new EraserOverlayClickListener(this));

        toleranceBar = findViewById(R.id.toleranceBar);
        // Tolerance runs from 0 to 100, and seekListener copies every change into tolerance.
        toleranceBar.setMin(0);
        toleranceBar.setMax(100);
        toleranceBar.setOnSeekBarChangeListener(seekListener);

        magicPanel = findViewById(R.id.magicPanel);
        foregroundToggle = findViewById(R.id.foregroundToggle);
        backgroundToggle = findViewById(R.id.backgroundToggle);

        foregroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            backgroundToggle.setChecked(false);
            setMagicControl(isChecked ? MagicMode.FOREGROUND : MagicMode.NONE);

            // re-sync the button when its checked state disagrees with the event
            int sign = isChecked ? -1 : 1;
            if (sign * (((ToggleButton) buttonView).isChecked() ? -1 : 1) == -1) {
                ((ToggleButton) buttonView).setChecked(isChecked);
            }
        });
        backgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            foregroundToggle.setChecked(false);
            setMagicControl(isChecked ? MagicMode.BACKGROUND : MagicMode.NONE);

            // re-sync the button when its checked state disagrees with the event
            int sign = isChecked ? -1 : 1;
            if (sign * (((ToggleButton) buttonView).isChecked() ? -1 : 1) == -1) {
                ((ToggleButton) buttonView).setChecked(isChecked);
            }
        });

        eraseView = findViewById(R.id.eraseToolImageView);
        previewView = findViewById(R.id.previewView);
        ZoomLayout zoomLayout = findViewById(R.id.zoomLayout);

        eraseView.setListener(eraseListener);
        findViewById(R.id.undo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending strokes are discarded first, without touching history. Only a press with
                // no strokes unwinds a history step.
                if (eraseView.hasBackgroundStrokes() || eraseView.hasForegroundStrokes()) {
                    eraseView.clearBackground();
                    eraseView.clearForeground();
                } else {
                    if (!history.isEmpty()) {
                        HistoryEntry entry = history.pop();

                        switch (entry.actionType) {
                            case FLOOD_FILL:
                                // Flood-fill undo restores in place and then reaches the applyMask
                                // below. It expects floodFillState to exist.
                                FloodFillBackgroundEraser.restoreToState(floodFillState.handle, sourceBitmap, entry.savedState);
                                break;

                            case MAGIC:
                                setBusy(true);
                                magicState.restoreTo(sourceBitmap, entry.savedState, (eraser, cancelled) -> {
                                    setBusy(false);
                                    applyMask();
                                    eraseView.invalidate();
                                });
                                // Returns here because the mask is rebuilt and the busy state
                                // cleared in the restore callback, once the restore reports back.
                                return;

                            case LASSO:
                                // A null path means the lasso was empty before this step, so the
                                // lasso is cleared.
                                if (entry.path != null) {
                                    eraseView.setLassoPath(entry.path);
                                } else {
                                    eraseView.clearLasso();
                                }
                                lassoPath = entry.path;
                                eraseView.renderLassoMask(initialMask);
                                break;
                        }

                        applyMask();
                        eraseView.invalidate();
                    } else {
                        // With nothing left to undo, a plain press falls back to a full reset.
                        reset();
                    }
                }
            }
        });
        findViewById(R.id.undo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                reset();
                // The long press is consumed, so the regular click does not follow the reset.
                return true;
            }
        });
        findViewById(R.id.done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an erase-completed listener, Done only closes. With one, the mask is
                // applied first so resultBitmap is current before it is drawn onto the editor's
                // working bitmap. The listener must be an EraseDoneListener.
                if (eraseCompletedListener != null) {
                    applyMask();
                    EraseDoneListener editorListener = (EraseDoneListener) eraseCompletedListener;
                    StickerPackValidator.drawBitmapOnto(resultBitmap, StickerEditFragment.getWorkingBitmap(editorListener.editor));
                    StickerEditFragment.getImageView(editorListener.editor).invalidate();
                    StickerEditFragment.setModified(editorListener.editor, true);
                }
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
        findViewById(R.id.magicErase).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a previous operation is running, which is while the progress bar
                // shows.
                if (progressBar.isShowing()) {
                    return;
                }

                if (magicState == null) {
                    magicState = new MagicState();
                }

                if (magicMask == null) {
                    // Created once per source bitmap at the source's size. setSourceBitmap
                    // recycles it.
                    magicMask = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ALPHA_8);
                }

                eraseView.renderEraseMask(magicMask);
                // A positive result runs the erase and zero shows the empty-mask toast. A negative
                // value does nothing and shows no message.
                final int validity = MagicBackgroundEraser.checkMask(magicState.handle, magicMask);
                if (validity > 0) {
                    setBusy(true);
                    // The state is saved before erasing so that undo can restore it. The entry is
                    // pushed only when the erase was not cancelled, but strokes are cleared and
                    // the mask rebuilt either way.
                    final int state = MagicBackgroundEraser.saveState(magicState.handle);
                    magicState.erase(sourceBitmap, magicMask, 1, (eraser, cancelled) -> {
                        if (!cancelled) {
                            history.push(new HistoryEntry(HistoryEntry.ActionType.MAGIC, state));
                        }
                        applyMask();
                        eraseView.clearBackground();
                        eraseView.clearForeground();
                        eraseView.invalidate();
                        setBusy(false);
                    });
                } else if (validity == 0) {
                    Toast.makeText(getContext(), R.string.magic_mask_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });

        radioButtons = new RadioImageButton[RADIO_IDS.length];
        for (int i = 0; i < RADIO_IDS.length; i++) {
            radioButtons[i] = findViewById(RADIO_IDS[i]);
            radioButtons[i].setOnCheckedChangeListener(radioListener);
        }
        // Starts on the magic tool, matching RADIO_IDS[0].
        radioButtons[0].setChecked(true);

        // Default tolerance, which syncToolUi pushes into the seek bar on the next line.
        tolerance = 15;
        syncToolUi();

        controlsVisible = true;
    }

    /**
     * Clears strokes, lasso, history and both erasers' states. The initial lasso mask is re-rendered
     * before the result is rebuilt.
     */
    public final void reset() {
        eraseView.clearLasso();
        eraseView.clearForeground();
        eraseView.clearBackground();
        if (initialMask != null) {
            eraseView.renderLassoMask(initialMask);
        }
        if (floodFillState != null) {
            FloodFillBackgroundEraser.reset(floodFillState.handle);
        }
        if (magicState != null) {
            MagicBackgroundEraser.reset(magicState.handle);
        }
        applyMask();
        eraseView.invalidate();

        confirmPending = false;
        lassoPath = null;
        history.clear();
    }

    /**
     * Frees both eraser handles and nulls the states. A second call then does nothing, and the
     * next magic erase creates a fresh MagicState.
     */
    public void release() {
        if (floodFillState != null) {
            FloodFillBackgroundEraser.release(floodFillState.handle);
            floodFillState = null;
        }
        if (magicState != null) {
            MagicBackgroundEraser.release(magicState.handle);
            magicState = null;
        }
    }

    public void setOnCloseListener(CloseListener listener) {
        closeListener = listener;
    }

    public void setOnEraseCompletedListener(EraseCompletedListener listener) {
        eraseCompletedListener = listener;
    }

    public void setSourceBitmap(Bitmap bitmap) {
        // Passing the same bitmap again does nothing, so masks and history are kept.
        if (sourceBitmap == bitmap) {
            return;
        }

        sourceBitmap = bitmap;

        // resultBitmap and workingMask are reallocated only when the size changes. For example,
        // two 512x512 sources in a row reuse one pair of bitmaps.
        if (resultBitmap == null ||
                resultBitmap.getWidth() != sourceBitmap.getWidth() ||
                resultBitmap.getHeight() != sourceBitmap.getHeight()) {
            resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            resultBitmap.setHasAlpha(true);
            workingMask = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ALPHA_8);
        }

        // The magic mask is always dropped, so the next magic erase allocates one at the new size.
        if (magicMask != null) {
            magicMask.recycle();
            magicMask = null;
        }

        // resultBitmap starts as an unmasked copy of the source.
        StickerPackValidator.drawBitmapOnto(sourceBitmap, resultBitmap);
        eraseView.setImageBitmap(resultBitmap);

        // A separate bitmap holds the preview image, which setMagicControl shows only while the
        // foreground toggle is on in magic mode.
        Bitmap tmpBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        BackgroundEraserUtils.getBackgroundImage(sourceBitmap, tmpBitmap, 0.4, 150);
        previewView.setImageBitmap(tmpBitmap);
    }

    public static class HistoryEntry {
        public enum ActionType {FLOOD_FILL, MAGIC, LASSO}
        public ActionType actionType;
        public int savedState;
        public Path path;

        /**
         * savedState is passed back to the matching eraser's restore call on undo.
         */
        public HistoryEntry(ActionType actionType, int savedState) {
            this.actionType = actionType;
            this.savedState = savedState;
        }
        /**
         * Copies the path so later changes to the caller's Path cannot alter this entry. A null
         * path stays null, and undo treats that as an empty lasso.
         */
        public HistoryEntry(Path path) {
            actionType = ActionType.LASSO;
            if (path != null) {
                this.path = new Path(path);
            }
        }
    };

    public static void resetToolUi(ManualBackgroundEraserView self) {
        self.syncToolUi();
    }

    public static void animateControls(final ManualBackgroundEraserView self, final boolean state) {
        // Does nothing when the controls are already in the requested state.
        if (self.controlsVisible != state) {
            self.controlsVisible = state;

            // The container is made visible for the fade in both directions. It is set to GONE
            // only after a fade-out finishes.
            self.controlsContainer.setVisibility(View.VISIBLE);
            self.controlsContainer.setAlpha(state ? 0.0f : 1.0f);

            self.controlsContainer.animate()
                    .alpha(state ? 1.0f : 0.0f).setDuration(150)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            self.controlsContainer.setVisibility(state ? View.VISIBLE : View.GONE);
                        }
                    })
                    .start();
        }
    }

    public static void applyEraseType(ManualBackgroundEraserView self, final int newType) {
        self.setEraseType(newType);
    }

    public final void syncToolUi() {
        // Pushes tolerance and eraseType back into the controls. An eraseType matching no mode,
        // such as 0, leaves the magic radio selected.
        toleranceBar.setProgress(tolerance);

        int id = R.id.magicRadio;

        switch (eraseType) {
            case R.string.erase_mode_flood_fill:   id = R.id.floodFillRadio; break;
            case R.string.erase_mode_magic:        id = R.id.magicRadio;     break;
            case R.string.erase_mode_lasso:        id = R.id.lassoRadio;     break;
        }

        ((RadioImageButton) findViewById(id)).setChecked(true);
    }

    private void setEraseType(final int newType) {
        // Choosing the current type again does nothing. This is also what ends the retry from the
        // default case.
        if (newType == eraseType) {
            return;
        }

        // With unconfirmed work, switching asks first. OK clears the flag and re-enters, and
        // Cancel, back or an outside tap puts the radios back on the current type.
        if (confirmPending) {
            ManualBackgroundEraserView.ConfirmCallback callback = new ManualBackgroundEraserView.ConfirmCallback() {
                @Override
                public void onOk() {
                    confirmPending = false;
                    applyEraseType(ManualBackgroundEraserView.this, newType);
                }
                @Override
                public void onCancel() {
                    // restore the radio buttons to the current erase type
                    resetToolUi(ManualBackgroundEraserView.this);
                }

            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.erase_confirm);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onOk();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onCancel();
                    dialog.dismiss();
                }
            });

            builder.setOnCancelListener(dialog -> callback.onCancel());
            builder.show();
            return;
        }

        // Each case sets which controls show and the eraser's work and input modes before
        // eraseType is stored.
        switch (newType) {
            case R.string.erase_mode_flood_fill:
                toleranceBar.setVisibility(View.VISIBLE);
                magicPanel.setVisibility(View.GONE);

                eraseView.setWorkMode(EraseToolImageView.WorkMode.FLOOD_FILL);
                eraseView.setInputMode(EraseToolImageView.InputMode.NONE);
                break;

            case R.string.erase_mode_magic:
                toleranceBar.setVisibility(View.GONE);
                magicPanel.setVisibility(View.VISIBLE);

                eraseView.setWorkMode(EraseToolImageView.WorkMode.MAGIC);

                // Both toggles are unchecked when entering magic mode, so stroke input stays off
                // until one is picked.
                backgroundToggle.setChecked(false);
                foregroundToggle.setChecked(false);

                eraseView.setInputMode(EraseToolImageView.InputMode.NONE);
                break;

            case R.string.erase_mode_lasso:
                toleranceBar.setVisibility(View.GONE);
                magicPanel.setVisibility(View.GONE);

                eraseView.setWorkMode(EraseToolImageView.WorkMode.LASSO);
                eraseView.setInputMode(EraseToolImageView.InputMode.LASSO);
                break;

            default:
                // An unknown type is replaced by magic. The recursion ends because magic is a
                // handled case.
                setEraseType(R.string.erase_mode_magic);
                return;
        }

        eraseType = newType;

        // In magic mode, the preview's visibility follows the foreground toggle.
        if (eraseType == R.string.erase_mode_magic) {
            previewView.setVisibility(foregroundToggle.isChecked() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public EraseToolImageView.EraseToolListener eraseListener = new ToolListener(this);

    public static class ToolListener implements EraseToolImageView.EraseToolListener {
        public final ManualBackgroundEraserView owner;

        public ToolListener(ManualBackgroundEraserView owner) {
            this.owner = owner;
        }
    }

    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Updates on every change, whether it comes from the user or from syncToolUi.
            tolerance = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    public RadioImageButton.OnCheckedChangeListener radioListener = new RadioImageButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(View v, boolean isChecked) {
            // Unchecks are ignored, so only the newly checked button drives a switch.
            if (isChecked) {
                // Unchecking every other radio keeps a single tool selected.
                for (RadioImageButton button : radioButtons) {
                    if (button != v) {
                        button.setChecked(false);
                    }
                }

                int newType;

                switch (v.getId()) {
                    case R.id.floodFillRadio:   newType = R.string.erase_mode_flood_fill;   break;
                    case R.id.lassoRadio:       newType = R.string.erase_mode_lasso;        break;
                    case R.id.magicRadio:       newType = R.string.erase_mode_magic;        break;
                    default:
                        return;
                }

                ManualBackgroundEraserView.applyEraseType(ManualBackgroundEraserView.this, newType);
            }
        }
    };

    private void setMagicControl(MagicMode mode) {
        switch (mode) {
            case NONE:
                eraseView.setInputMode(EraseToolImageView.InputMode.NONE);
                break;

            case FOREGROUND:
                // The input mode is set only when it actually changes.
                if (eraseView.getInputMode() != EraseToolImageView.InputMode.FOREGROUND) {
                    eraseView.setInputMode(EraseToolImageView.InputMode.FOREGROUND);
                }
                break;

            case BACKGROUND:
                if (eraseView.getInputMode() != EraseToolImageView.InputMode.BACKGROUND) {
                    eraseView.setInputMode(EraseToolImageView.InputMode.BACKGROUND);
                }
                break;
        }

        // The preview shows only for foreground strokes in magic mode, and every other case hides
        // it.
        previewView.setVisibility(eraseType == R.string.erase_mode_magic && mode == MagicMode.FOREGROUND ? View.VISIBLE : View.INVISIBLE);
    }

    public final void applyMask() {
        // Starts from full alpha everywhere. Each existing eraser mask and then initialMask are
        // merged in, in this order: magic, then flood fill, then the initial mask. It needs
        // setSourceBitmap to have run first.
        workingMask.eraseColor(0xFFFFFFFF);

        if (magicState != null) {
            MagicBackgroundEraser.mergeMask(magicState.handle, workingMask);
        }
        if (floodFillState != null) {
            FloodFillBackgroundEraser.mergeMask(floodFillState.handle, workingMask);
        }
        if (initialMask != null) {
            BackgroundEraserUtils.mergeMask(initialMask, workingMask);
        }

        BackgroundEraserUtils.applyMask(sourceBitmap, workingMask, resultBitmap);
        eraseView.invalidate();
    }

    @Override
    public boolean onBackPressed(Object arg) {
        // While busy, back is refused and the view stays open.
        if (progressBar.isShowing()) {
            return false;
        }

        if (closeListener != null) {
            closeListener.onClose();
        }
        return true;
    }

    public final void setBusy(boolean busy) {
        // The overlay covers the view while busy, and its click handler is set in the constructor.
        overlay.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        if (busy) {
            progressBar.show();
        } else {
            progressBar.hide();
        }
    }

    /**
     * Lets the confirmation dialog in setEraseType route OK, Cancel and dismissal to two outcomes.
     */
    public interface ConfirmCallback {

        void onOk();

        void onCancel();

    }

}
