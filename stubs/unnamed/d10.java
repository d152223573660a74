// Stand-in for Fresco's GenericDraweeHierarchy: how a drawee view shows its image.
package unnamed;

import android.widget.ImageView;

public class d10 {
    public final ImageView.ScaleType scaleType;

    public d10(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }
}
