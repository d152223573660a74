package unnamed;

/**
 * A font art style for fancy text: font name, text colour, shadow and gradient. Flag bits say which
 * groups are set: 1 the font name, 2 the shadow, 0x80 the gradient. Shadow radius and dy are
 * fractions of the text size. It holds no per-view state, so one instance may serve many views.
 */
public class TextArt {
    public String fontName;
    public int flags;
    public int textColor;
    public float shadowRadius;
    public int shadowColor;
    public float shadowDy;
    public int[] gradientColors;

    /** Clears the flag of a group that has no values, so drawing can rely on the flags. */
    public void prepare() {
        if (fontName == null) flags &= ~1;
        if (gradientColors == null || gradientColors.length < 2) flags &= ~0x80;
    }
}
