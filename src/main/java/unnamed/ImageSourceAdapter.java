/*
 * Binds each ShareTarget in the list to a row inflated from item_image_source, showing its icon
 * and name. The list is held by reference, so the count and rows follow its current contents.
 * Selection is passed out only through the callback.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import es.calvinex.stickereditor.R;

/**
 * The grid of image sources (camera and picker apps): icon and label; a tap hands the source to
 * the callback.
 */
public class ImageSourceAdapter extends RecyclerView.Adapter<ImageSourceAdapter.SourceHolder> {

    public interface Callback {
        void onSourceSelected(ShareTarget target);
    }

    public final List<ShareTarget> sources;
    public final Callback callback;

    public ImageSourceAdapter(List<ShareTarget> sources, Callback callback) {
        this.sources = sources;
        this.callback = callback;
    }

    @NonNull
    @Override
    public SourceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the layout params of the row's root apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_source, parent, false);
        return new SourceHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SourceHolder holder, int position) {
        final ShareTarget target = sources.get(position);
        holder.icon.setImageDrawable(target.icon);
        holder.label.setText(target.name);
        // A new listener is set on every bind, capturing this position's target. A recycled holder
        // therefore reports its current item, not the one it first showed.
        holder.itemView.setOnClickListener(v -> callback.onSourceSelected(target));
    }

    @Override
    public int getItemCount() {
        return sources.size();
    }

    public static class SourceHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView label;

        public SourceHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            label = itemView.findViewById(R.id.label);
        }
    }
}
