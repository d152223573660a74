/*
 * Row view holder for the sticker pack list: it shows a pack's title, publisher, tray icon and a
 * preview of its stickers, and opens the pack editor when the row is tapped. create inflates the
 * row layout, the constructor looks up the child views and sets the click handler, and bind fills
 * the views for one pack. The click handler reads the pack from the adapter at the holder's
 * current position, not from the bound field.
 */
package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.ui.StickerPackPreview;

public class StickerPackViewHolder extends RecyclerView.ViewHolder {
    /**
     * The pack last passed to bind; it may be null.
     */
    public StickerPack stickerPack;
    public final TextView titleView;
    public final TextView publisherView;
    public final SimpleDraweeView trayIconView;
    public final View placeholderView;
    public final StickerPackPreview stickerPackPreview;

    /**
     * The listener passed in must be StickerPacksFragment.PackListAdapter, because the click
     * handler casts it to that type.
     */
    public static StickerPackViewHolder create(ViewGroup parent, Listener listener) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_pack_row, parent, false);
        return new StickerPackViewHolder(view, listener);
    }

    public StickerPackViewHolder(View view, final Listener clickListener) {
        super(view);
        titleView = view.findViewById(R.id.sticker_pack_title);
        publisherView = view.findViewById(R.id.sticker_pack_publisher);
        trayIconView = view.findViewById(R.id.sticker_pack_tray_icon);

        final View previewContainer = view.findViewById(R.id.sticker_previews_container);
        // The placeholder and the preview share one container, and bind makes exactly one of them
        // visible.
        placeholderView = previewContainer.findViewById(R.id.sticker_preview_placeholder);
        stickerPackPreview = previewContainer.findViewById(R.id.sticker_preview);

        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null listener or a missing pack click listener leaves the tap with no
                        // effect.
                        if (clickListener != null) {
                            StickerPacksFragment.PackListAdapter adapter =
                                    (StickerPacksFragment.PackListAdapter) clickListener;
                            if (adapter.packClickListener != null) {
                                // Reading the item at getAdapterPosition follows the row's current
                                // place in the adapter.
                                StickerPack pack = (StickerPack) adapter.data.getItem(getAdapterPosition());
                                if (pack != null) {
                                    StickerPacksFragment.PackClickHandler handler = adapter.packClickListener;
                                    // showInterstitial runs before the pack is opened.
                                    StickerPacksFragment.showInterstitial(handler.fragment);
                                    handler.fragment.openPackEditor(pack);
                                }
                            }
                        }
                    }
                });
    }

    public void bind(StickerPack stickerPack) {
        this.stickerPack = stickerPack;
        titleView.setText(stickerPack != null ? stickerPack.name : null);
        publisherView.setText(stickerPack != null ? stickerPack.publisher : null);

        ImageRequestBuilder uriBuilder;
        ImageRequest imageRequest;
        // Icon sources are tried in order: icon_large.webp when the validator reports one for this
        // pack, then the pack's tray image file. If neither applies, the icon is cleared with
        // resource 0.
        if (StickerPackValidator.hasLargeIcon(itemView.getContext(), stickerPack.identifier)) {
            uriBuilder = ImageRequestBuilder.newBuilderWithSource(StickerPackValidator.buildAssetUri(stickerPack.identifier,
                    "icon_large.webp"));
            // Skipping the disk cache makes each bind read the current file at that asset URI
            // instead of a copy stored on disk.
            uriBuilder.disableDiskCache();
            imageRequest = uriBuilder.build();
            trayIconView.setImageRequest(imageRequest);
        } else if (TextUtils.isEmpty(stickerPack.trayImageFile)) {
            trayIconView.setImageResource(0);
        } else {
            uriBuilder = ImageRequestBuilder.newBuilderWithSource(StickerPackValidator.buildAssetUri(stickerPack.identifier,
                    stickerPack.trayImageFile));
            uriBuilder.disableDiskCache();
            imageRequest = uriBuilder.build();
            trayIconView.setImageRequest(imageRequest);
        }

        // A pack with no stickers shows the placeholder instead of an empty preview.
        if (this.stickerPack == null || this.stickerPack.countStickers() == 0) {
            stickerPackPreview.setVisibility(View.GONE);

            placeholderView.setVisibility(View.VISIBLE);
        } else {
            stickerPackPreview.setVisibility(View.VISIBLE);
            stickerPackPreview.setShowRemain(true);
            stickerPackPreview.setStickerPack(stickerPack);

            placeholderView.setVisibility(View.GONE);
        }
    }

    /**
     * It declares no methods and only types the object handed to the constructor.
     */
    public interface Listener {
    }

}
