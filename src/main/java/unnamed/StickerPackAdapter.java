/*
 * Adapter for the pack editor. Position 0 binds the header through ImageItemViewHolder, and
 * positions 1 to 30 bind sticker slots through SelectableViewHolder, each looked up with
 * stickerAt. Selection state lives in selectedItems and inSelectionMode. AdapterItemListener
 * changes that state on taps, redraws the cell and reports the count to selectionListener. Outside
 * selection mode, tapping an empty slot asks EditPackFragment for an image, and tapping a filled
 * one opens StickerOptionsDialog targeted at that fragment.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The pack editor's rows: a header (tray icon, name, publisher) at position 0, then the 30 sticker
 * slots; adapter position p shows slot p - 1. Filled slots can be selected for deletion.
 */
public class StickerPackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The slot count is fixed, so getItemCount always returns 31, however many stickers the pack
     * holds.
     */
    public static final int SLOT_COUNT = 30;

    public interface SelectionListener {
        void onSelectionChanged(StickerPackAdapter adapter, int count);
    }

    public final StickerPack stickerPack;
    public final SelectionListener selectionListener;
    public boolean inSelectionMode;
    /**
     * A LinkedHashSet keeps selection order and holds a sticker at most once.
     */
    public final Collection<Sticker> selectedItems = new LinkedHashSet<>();

    public StickerPackAdapter(StickerPack stickerPack, SelectionListener selectionListener) {
        this.stickerPack = stickerPack;
        this.selectionListener = selectionListener;
    }

    /** The sticker shown at an adapter position; null for the header or an empty slot. */
    public static Sticker stickerAt(StickerPackAdapter adapter, int adapterPosition) {
        if (adapterPosition < 1) return null;
        return adapter.stickerPack.getSticker(adapterPosition - 1);
    }

    public void setSelectionMode(boolean selectionMode) {
        inSelectionMode = selectionMode;
        // This rebinds every row but leaves selectedItems as it is, so clearing the selection is
        // up to the caller.
        notifyDataSetChanged();
    }

    public Collection<Sticker> getSelectedStickers() {
        // Returns the live set rather than a copy, so changes made through it show up in the
        // adapter.
        return selectedItems;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public void selectSticker(Sticker sticker) {
        // This neither redraws the cell nor notifies the listener; callers use refreshItem and
        // onSelectionChanged for that.
        selectedItems.add(sticker);
    }

    /** Redraws the cell at adapterPosition so its indicator shows its current selection state. */
    public void refreshItem(int adapterPosition) {
        notifyItemChanged(adapterPosition);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the header and type 0 is a slot; onCreateViewHolder chooses the holder by
        // these values.
        return position == 0 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return SLOT_COUNT + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1)
            return ImageItemViewHolder.create(parent, new AdapterImageListener(this));
        return SelectableViewHolder.create(parent, new AdapterItemListener(this));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ImageItemViewHolder) {
            ImageItemViewHolder header = (ImageItemViewHolder) holder;
            header.title.setText(stickerPack.name);
            header.subtitle.setText(stickerPack.publisher);
            // Without a tray image, the header shows its add view instead of an icon.
            boolean noTray = TextUtils.isEmpty(stickerPack.trayImageFile);
            if (noTray) {
                header.image.setImageDrawable(null);
            } else {
                // Uses icon_large.webp when hasLargeIcon reports one for the pack; otherwise it
                // uses the tray file.
                String file = StickerPackValidator.hasLargeIcon(holder.itemView.getContext(), stickerPack.identifier)
                        ? "icon_large.webp" : stickerPack.trayImageFile;
                ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(
                        StickerPackValidator.buildAssetUri(stickerPack.identifier, file));
                // The tray files are rewritten at the same Uri, so the disk cache is off.
                builder.disableDiskCache();
                header.image.setImageRequest(builder.build());
            }
            header.addView.setVisibility(noTray ? View.VISIBLE : View.GONE);
        } else {
            SelectableViewHolder cell = (SelectableViewHolder) holder;
            Sticker sticker = stickerAt(this, position);
            if (sticker != null) {
                cell.image.setImageRequest(ImageRequestBuilder.newBuilderWithSource(
                        StickerPackValidator.buildAssetUri(stickerPack.identifier, sticker.fileName)).build());
            } else {
                cell.image.setImageDrawable(null);
            }
            // Empty slots show the add view; filled slots hide it.
            cell.addView.setVisibility(sticker == null ? View.VISIBLE : View.GONE);
            // The indicator shows only for a filled slot whose sticker is in selectedItems,
            // whether or not selection mode is on.
            cell.selectedIndicator.setVisibility(sticker != null && selectedItems.contains(sticker)
                    ? View.VISIBLE : View.GONE);
            // The label is the adapter position, which is the 1-based slot number: slot 0 shows
            // "1".
            cell.title.setText(String.valueOf(position));
        }
    }

    /** Taps on a slot: toggle it in selection mode, else pick an image (empty) or show its options. */
    public static class AdapterItemListener implements SelectableViewHolder.SelectableItemListener {
        public final StickerPackAdapter owner;

        public AdapterItemListener(StickerPackAdapter owner) {
            this.owner = owner;
        }

        public void onItemClick(SelectableViewHolder holder) {
            // The header (0) and a holder with no position (-1) are ignored.
            int position = holder.getAdapterPosition();
            if (position < 1) return;
            int slot = position - 1;
            Sticker sticker = stickerAt(owner, position);
            // selectionListener must be an EditPackFragment.EditPackSelectionListener, or this
            // cast throws a ClassCastException.
            EditPackFragment fragment = ((EditPackFragment.EditPackSelectionListener) owner.selectionListener).owner;
            if (owner.inSelectionMode) {
                // Empty slots cannot be selected.
                if (sticker == null) return;
                // remove returns false when the sticker is absent, so one call toggles it: absent
                // stickers are added and present ones removed.
                if (!owner.selectedItems.remove(sticker))
                    owner.selectedItems.add(sticker);
                owner.refreshItem(position);
                owner.selectionListener.onSelectionChanged(owner, owner.getSelectedCount());
            } else if (sticker == null) {
                // The 0-based slot index is passed on, not the adapter position.
                EditPackFragment.requestImage(fragment, slot);
            } else {
                // 0x5000 is the sticker options kind; the low byte carries the slot.
                StickerOptionsDialog dialog = StickerOptionsDialog.newInstance(sticker);
                // For example, slot 7 gives request code 0x5007; slots go up to 29 and so fit in
                // the low byte.
                dialog.setTargetFragment(fragment, 0x5000 | slot);
                dialog.show(fragment.requireFragmentManager(), null);
            }
        }
    }

    /** The header's taps; ImageItemViewHolder reaches the fragment through owner. */
    public static class AdapterImageListener implements ImageItemViewHolder.ImageItemListener {
        public final StickerPackAdapter owner;

        public AdapterImageListener(StickerPackAdapter owner) {
            this.owner = owner;
        }
    }
}
