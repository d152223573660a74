/*
 * Binds one sticker cell of a selectable grid and routes its taps to the owning
 * StickerPackAdapter. A click forwards the holder to the adapter's item listener. A long press
 * toggles the item while selection mode is on. Otherwise the long press starts selection mode
 * through a support action mode on the fragment's activity, selects the pressed sticker and
 * reports the new selection count. The listener must be a StickerPackAdapter.AdapterItemListener
 * whose adapter's selection listener is an EditPackFragment.EditPackSelectionListener, or the
 * casts throw ClassCastException.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import es.calvinex.stickereditor.R;

public class SelectableViewHolder extends RecyclerView.ViewHolder {

    public SimpleDraweeView image;
    public TextView title;

    public interface SelectableItemListener {
    }

    public View addView;

    public final View selectedIndicator;

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches item views itself.
     */
    public static SelectableViewHolder create(ViewGroup parent, SelectableItemListener listener) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(2131492924, parent, false);
        return new SelectableViewHolder(view, listener);
    }

    public SelectableViewHolder(View itemView, final SelectableItemListener listener) {
        super(itemView);
        image = (SimpleDraweeView) itemView.findViewById(2131296416);
        title = itemView.findViewById(2131296420);
        addView = itemView.findViewById(R.id.add);
        selectedIndicator = itemView.findViewById(2131296522);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, a click does nothing.
                if (listener != null) {
                    ((StickerPackAdapter.AdapterItemListener) listener).onItemClick(SelectableViewHolder.this);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press reports handled when it toggled the item in selection mode or
                // when selection mode actually started, so no click follows.
                boolean handled = false;
                // With a null listener, the long press returns false and nothing changes.
                if (listener != null) {
                    StickerPackAdapter.AdapterItemListener itemListener = (StickerPackAdapter.AdapterItemListener) listener;
                    if (itemListener.owner.inSelectionMode) {
                        itemListener.onItemClick(SelectableViewHolder.this);
                        handled = true;
                    } else {
                        // The sticker is looked up at the current adapter position. When none is
                        // found, no selection starts and the press returns false.
                        Sticker sticker = StickerPackAdapter.stickerAt(itemListener.owner, getAdapterPosition());
                        if (sticker != null) {
                            EditPackFragment.EditPackSelectionListener selectionListener = (EditPackFragment.EditPackSelectionListener) itemListener.owner.selectionListener;
                            // selection mode needs an activity to host the action mode
                            boolean started;
                            // A fragment that has no activity gets no action mode, so the press
                            // returns false.
                            if (selectionListener.owner.getActivity() == null) {
                                started = false;
                            } else {
                                itemListener.owner.setSelectionMode(true);
                                EditPackFragment fragment = selectionListener.owner;
                                // The started action mode is stored on the fragment, so the
                                // fragment holds the current one.
                                EditPackFragment.setActionMode(fragment, ((AppCompatActivity) fragment.getActivity()).startSupportActionMode(selectionListener.owner.actionModeCallback));
                                started = true;
                            }
                            if (started) {
                                itemListener.owner.setSelectionMode(true);
                                // The sticker is selected and its cell redrawn, then the new
                                // count is reported so the action mode can update.
                                itemListener.owner.selectSticker(sticker);
                                itemListener.owner.refreshItem(getAdapterPosition());
                                ((EditPackFragment.EditPackSelectionListener) itemListener.owner.selectionListener).onSelectionChanged(itemListener.owner, itemListener.owner.getSelectedCount());
                                handled = true;
                            }
                        }
                    }
                }
                return handled;
            }
        });
    }

}
