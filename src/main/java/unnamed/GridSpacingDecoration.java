/*
 * RecyclerView calls getItemOffsets for each child view. The adapter position, shifted back by
 * headerCount, gives the cell's index and its column. Integer division then splits each gap
 * between two neighbouring cells so every inner gap adds up to exactly spacing.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the cells of a vertical grid (and around it when includeEdge). The first
 * headerCount items span the whole row and get no gaps; the cells after them start at column 0.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    public final int spanCount;
    public final int spacing;
    public final boolean includeEdge;
    public final int headerCount;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this(spanCount, spacing, includeEdge, 0);
    }

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge, int headerCount) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.headerCount = headerCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view) - headerCount;
        // Header rows get zero offsets. So does a view with no adapter position, because -1 minus
        // headerCount is negative.
        if (position < 0) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int column = position % spanCount;
        if (includeEdge) {
            // For example, spanCount 3 and spacing 30 give columns 0, 1 and 2 the left/right
            // offsets 30/10, 20/20 and 10/30. The inner gaps are then 10+20=30, and each outer
            // edge is 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount)
                outRect.top = spacing;
            outRect.bottom = spacing;
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Without edges the first row has no top offset and no cell has a bottom offset, so
            // spacing shows only between rows.
            if (position >= spanCount)
                outRect.top = spacing;
        }
    }
}
