/*
 * Shows the eraser view's preview while the toggle is checked; hiding uses INVISIBLE, so the
 * preview keeps its layout space.
 */
package unnamed;

import android.view.View;

import es.calvinex.stickereditor.editor.ui.ToggleImageButton;

// Just toggles the preview view's visibility
public class VisibilityToggleListener implements ToggleImageButton.OnCheckedChangeListener {
    public final BackgroundEraserView owner;

    public VisibilityToggleListener(BackgroundEraserView owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(View v, boolean isChecked) {
        owner.previewView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
    }
}
