package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * An adapter over a plain list of items; subclasses create the rows.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List items;

    public BaseListAdapter(List<?> items) {
        this.items = items;
    }

    /**
     * Null for a position outside the list (as RecyclerView.NO_POSITION).
     */
    public Object getItem(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
}
