/*
 * Holds the icon, title and content views of one changelog row and fills them from a
 * ChangelogEntry; create inflates the row layout with the parent only for layout parameters,
 * without attaching it, as RecyclerView expects.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.calvinex.stickereditor.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;
    public TextView titleView;
    public TextView contentView;

    public static ItemViewHolder create(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(2131492904, parent, false);
        return new ItemViewHolder(v);
    }

    public ItemViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon);
        titleView = itemView.findViewById(2131296572);
        contentView = itemView.findViewById(R.id.content);
    }

    public void bind(ChangelogEntry entry) {

        if (entry.iconRes > 0) {
            iconView.setImageResource(entry.iconRes);
        }

        // An entry without a positive icon resource leaves the icon INVISIBLE rather than GONE, so
        // the icon keeps its space in the row while hidden.
        iconView.setVisibility(entry.iconRes > 0 ? View.VISIBLE : View.INVISIBLE);
        titleView.setText(entry.title);
        contentView.setText(entry.content);
    }
}
