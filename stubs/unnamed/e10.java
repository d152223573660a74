// Stand-in for Fresco's GenericDraweeHierarchyBuilder: l = the actual image scale type; a() = build().
package unnamed;

import android.content.res.Resources;
import android.widget.ImageView;

public class e10 {
    public ImageView.ScaleType l;

    public e10(Resources resources) {
    }

    public d10 a() {
        return new d10(l);
    }
}
