// Stand-in for Fresco's ScalingUtils.ScaleType constants; c = FIT_CENTER.
package unnamed;

import android.widget.ImageView;

public class o00 {
    public static final ImageView.ScaleType c = ImageView.ScaleType.FIT_CENTER;
}
