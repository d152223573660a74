/*
 * Provides the control strip for freehand drawing. It inflates its layout, wires the undo, colour,
 * stroke width, close and brush controls, and keeps the chosen colour, width fraction and brush
 * index as panel state. That state lives here rather than in the canvas, so it reaches a
 * DrawingView only once setDrawingView attaches one; until then every control handler checks
 * drawingView for null. refreshControls copies the state back into the widgets, and a back press
 * undoes one step before it closes the panel.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.draw.DrawingView;
import es.calvinex.stickereditor.editor.ui.ColorPicker;
import es.calvinex.stickereditor.editor.ui.RadioImageButton;
import es.calvinex.stickereditor.editor.ui.SeekBar;

public class DrawingPanel extends FrameLayout implements BackPressHandler {

    public FrameLayout container;
    public CloseListener closeListener;
    public View undoButton;
    public ColorPicker colorPicker;
    public SeekBar widthSeekBar;
    public RadioImageButton[] brushButtons;

    public DrawingView drawingView;
    public float strokeWidthFraction;
    public int selectedColor;
    public int brushIndex;


    public DrawingPanel(Context context) {
        super(context);

        container = (FrameLayout)LayoutInflater.from(context).inflate(2131492963, this, false);
        addView(container);

        undoButton = findViewById(R.id.button_undo);
        // A click and a long click both undo one step.
        undoButton.setOnClickListener((v) -> undoStep());
        undoButton.setOnLongClickListener((v) -> {
            undoStep();
            return true;
        });

        colorPicker = findViewById(R.id.color_picker);
        colorPicker.setOnColorChangedListener((view, color) -> {
            selectedColor = color;
            if (drawingView != null) {
                drawingView.setColor(selectedColor);
            }
        });

        widthSeekBar = findViewById(R.id.seekbar_width);
        // The width bar runs from 0 to 100; StrokeWidthListener and refreshControls convert
        // between that range and the 0..1 strokeWidthFraction.
        widthSeekBar.setMin(0);
        widthSeekBar.setMax(100);
        widthSeekBar.setOnSeekBarChangeListener(new StrokeWidthListener(this));

        findViewById(R.id.button_close).setOnClickListener(v -> {
            if (closeListener != null) {
                closeListener.onClose();
            }
        });

        // brushCheckListener is an instance field declared further down, but field initialisers
        // run before the constructor body, so it is already set here.
        brushButtons = new RadioImageButton[brushIds.length];
        for (int i = 0; i < brushIds.length; i++) {
            brushButtons[i] = findViewById(brushIds[i]);
            brushButtons[i].setOnCheckedChangeListener(brushCheckListener);
        }

        // The first button is the normal brush, which matches brushIndex's default of 0.
        brushButtons[0].setChecked(true);

        strokeWidthFraction = .5f;
        selectedColor = Color.WHITE;

        refreshControls();

        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public static final int[] brushIds = new int[]{
            R.id.button_brush_normal, R.id.button_brush_marker
    };

    /**
     * Gives the brush buttons radio behaviour by hand: checking one unchecks all the others. Any
     * button other than the normal brush maps to index 1.
     */
    public RadioImageButton.OnCheckedChangeListener brushCheckListener = new RadioImageButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(View view, boolean checked) {
            if (checked) {
                brushIndex = view.getId() == R.id.button_brush_normal ? 0 : 1;

                for (RadioImageButton brushButton : brushButtons) {
                    if (brushButton != view) {
                        brushButton.setChecked(false);
                    }
                }

                if (drawingView != null) {
                    drawingView.setCurrentBrush(brushIndex);
                }
            }
        }
    };

    /**
     * Pushes the panel state into the widgets, mapping the width fraction onto the bar's range;
     * for example, min 0, max 100 and fraction 0.5 give progress 50.
     */
    public final void refreshControls() {

        colorPicker.setSelectedColor(selectedColor);

        SeekBar seekBar = widthSeekBar;
        float min = seekBar.getMin();
        int progress = Math.round(min + (widthSeekBar.getMax() - widthSeekBar.getMin()) * strokeWidthFraction);
        seekBar.setProgress(progress);

        undoButton.setVisibility(canUndo() ? View.VISIBLE : View.INVISIBLE);
    }

    public void setOnCloseListener(CloseListener listener) {
        closeListener = listener;
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        // Only the panel's own visibility counts, not an ancestor's. The undo button is rechecked
        // on show because undoStep only ever hides it.
        if(changedView == this && visibility == View.VISIBLE)
            undoButton.setVisibility(canUndo() ? View.VISIBLE : View.INVISIBLE);

        // The canvas takes input only while this panel is visible.
        if(changedView == this && drawingView != null)
            drawingView.setEnabled(visibility == View.VISIBLE);
    }

    public boolean canUndo() {
        if (drawingView != null) {
            return drawingView.canUndo();
        }

        return false;
    }

    /**
     * Returns false when there is no canvas or no history, which onBackPressed takes as the cue to
     * close. The button is hidden once the last step has been undone.
     */
    public final boolean undoStep() {
        if (drawingView == null) {
            return false;
        }

        if (!canUndo()) {
            undoButton.setVisibility(View.INVISIBLE);
            return false;
        }

        drawingView.undo();

        if (!canUndo()) {
            undoButton.setVisibility(View.INVISIBLE);
        }

        return true;
    }

    public final DrawingView.DrawingListener drawingListener = new DrawingControllerListener(this);

    /**
     * The listener handed to the DrawingView. It keeps only the panel, which the static
     * updateControls and animateVisibility overloads reach through it.
     */
    public static class DrawingControllerListener implements DrawingView.DrawingListener {
        public final DrawingPanel panel;

        public DrawingControllerListener(DrawingPanel panel) {
            this.panel = panel;
        }
    }

    /**
     * Copies the current colour, width and brush into the new canvas so that it matches the
     * controls, then routes the canvas's callbacks to drawingListener.
     */
    public void setDrawingView(DrawingView drawingView) {
        this.drawingView = drawingView;

        this.drawingView.setColor(selectedColor);
        this.drawingView.setStrokeWidth(strokeWidthFraction);

        this.drawingView.setCurrentBrush(brushIndex);

        this.drawingView.setListener(drawingListener);
    }

    @Override
    public boolean onBackPressed(Object data) {

        if (!undoStep()) {
            if (closeListener != null) {
                closeListener.onClose();
            }
        }
        return true;
    }

    public static void updateControls(DrawingPanel panel) {
        panel.refreshControls();
    }

    public static void updateControls(DrawingControllerListener listener) {
        updateControls(listener.panel);
    }

    public static void animateVisibility(DrawingControllerListener listener, boolean visible) {
        animateVisibility(listener.panel, visible);
    }

    /**
     * Fades the container in or out over 150 ms. The container is made visible first so that a
     * fade-out can be seen too, and it ends up GONE when hiding, so it no longer takes space or
     * touches.
     */
    public static void animateVisibility(DrawingPanel panel, boolean visible) {
        panel.container.setVisibility(View.VISIBLE);
        float fromAlpha = visible ? 0f : 1f;
        float toAlpha = visible ? 1f : 0f;
        panel.container.setAlpha(fromAlpha);

        panel.container.animate()
                .alpha(toAlpha)
                .setDuration(150)
                .withEndAction(() -> panel.container.setVisibility(visible ? View.VISIBLE : View.GONE))
                .start();
    }
}
