/*
 * Sets each item's offsets. Every item after the first gets a leading gap, and with includeEdge
 * the first item does too. With includeEdge the last item also gets a trailing gap. The gaps go
 * left and right for a horizontal LinearLayoutManager, and top and bottom for any other layout
 * manager.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gaps between the items of a linear list, along its orientation (and before the first and after
 * the last item when includeEdge).
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    public final int spacing;
    public final boolean includeEdge;

    public SpacingDecoration(int spacing, boolean includeEdge) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position, such as one being removed, gets no offsets.
        if (position == RecyclerView.NO_POSITION) return;
        int before = position > 0 || includeEdge ? spacing : 0;
        // For example, with 5 items and includeEdge, item 0 gets a gap before, items 1 to 3 a gap
        // before, and item 4 gaps before and after.
        int after = includeEdge && position == state.getItemCount() - 1 ? spacing : 0;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == RecyclerView.HORIZONTAL) {
            outRect.set(before, 0, after, 0);
        } else {
            outRect.set(0, before, 0, after);
        }
    }
}
