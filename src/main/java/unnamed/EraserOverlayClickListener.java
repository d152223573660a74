package unnamed;

import android.view.View;

/**
 * On the overlay shown while the manual eraser is busy: takes the taps so nothing below gets them.
 */
public class EraserOverlayClickListener implements View.OnClickListener {

    public final ManualBackgroundEraserView owner;

    public EraserOverlayClickListener(ManualBackgroundEraserView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
    }
}
