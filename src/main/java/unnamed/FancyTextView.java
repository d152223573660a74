/*
 * A read-only text view that passes TextArt attach and detach calls to its own TextArtPainter and
 * has the painter update after each layout.
 */
package unnamed;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

/** A read-only text view drawing a TextArt (see TextArtPainter). */
public class FancyTextView extends AppCompatTextView {
    private final TextArtPainter painter = new TextArtPainter(this);

    public FancyTextView(Context context) {
        super(context);
    }

    public void attachArt(TextArt art) {
        painter.attach(art);
    }

    public void detachArt(TextArt art) {
        painter.detach(art);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Called after the parent's layout so the update follows the finished layout pass.
        painter.update();
    }
}
