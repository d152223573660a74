package unnamed;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Layout;
import android.widget.TextView;

/**
 * The drawing of a TextArt on a text view, shared by FancyTextView and EditableFancyText: text
 * colour, shadow (sized by the text size) and a vertical gradient over the text height.
 */
public class TextArtPainter {
    private final TextView view;
    private TextArt art;
    private float baseRadius, baseDx, baseDy;
    private int baseColor;
    private float shaderHeight = -1;

    public TextArtPainter(TextView view) {
        this.view = view;
    }

    public void attach(TextArt art) {
        if (this.art == null) {
            // the view's own shadow, restored on detach
            baseRadius = view.getShadowRadius();
            baseDx = view.getShadowDx();
            baseDy = view.getShadowDy();
            baseColor = view.getShadowColor();
        }
        this.art = art;
        shaderHeight = -1;
        view.setTextColor(art.textColor);
        update();
    }

    public void detach(TextArt art) {
        if (this.art == null) return;
        this.art = null;
        view.getPaint().setShader(null);
        view.setShadowLayer(baseRadius, baseDx, baseDy, baseColor);
        view.invalidate();
    }

    /** Applies the sizes that follow the text size and layout; called after every layout. */
    public void update() {
        if (art == null) return;
        float size = view.getTextSize();
        if ((art.flags & 2) != 0) {
            float radius = art.shadowRadius * size, dy = art.shadowDy * size;
            if (radius != view.getShadowRadius() || dy != view.getShadowDy() || art.shadowColor != view.getShadowColor())
                view.setShadowLayer(radius, 0, dy, art.shadowColor);
        }
        if ((art.flags & 0x80) != 0) {
            Layout layout = view.getLayout();
            float height = layout != null ? layout.getHeight() : view.getLineHeight();
            if (height != shaderHeight) {
                shaderHeight = height;
                view.getPaint().setShader(new LinearGradient(0, 0, 0, Math.max(1, height),
                        art.gradientColors, null, Shader.TileMode.CLAMP));
                view.invalidate();
            }
        }
    }
}
