package unnamed;

import android.view.View;

/**
 * On the overlay shown while the manual eraser is busy: takes the taps so nothing below gets them.
 */
public class EraserOverlayClickListener implements View.OnClickListener {

    public final BackgroundEraserView2 owner;

    public EraserOverlayClickListener(BackgroundEraserView2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
    }
}
