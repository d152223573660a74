package unnamed;

import android.view.View;

/**
 * On the overlay shown while the automatic eraser segments: takes the taps so nothing below gets them.
 */
public class BackClickListener implements View.OnClickListener {

    public final BackgroundEraserView owner;

    public BackClickListener(BackgroundEraserView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
    }
}
