package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import es.calvinex.stickereditor.ui.StickerPackPreview;

/**
 * List row for one pack: title, publisher, tray icon, and either a preview strip or a placeholder.
 */
public abstract class StickerPackViewHolder extends RecyclerView.ViewHolder {
    public StickerPack stickerPack;
    public final TextView titleView;
    public final TextView publisherView;
    public final SimpleDraweeView trayIconView;
    public final View placeholderView;
    public final StickerPackPreview stickerPackPreview;


    public StickerPackViewHolder(View view, final ClickListener clickListener) {
        super(view);
        titleView = view.findViewById(R.id.sticker_pack_title);
        publisherView = view.findViewById(R.id.sticker_pack_publisher);
        trayIconView = view.findViewById(R.id.sticker_pack_tray_icon);

        final View previewContainer = view.findViewById(R.id.sticker_previews_container);
        placeholderView = previewContainer.findViewById(R.id.sticker_preview_placeholder);
        stickerPackPreview = previewContainer.findViewById(R.id.sticker_preview);

        // A click looks the pack up in the adapter's pack list rather than using the bound
        // stickerPack field.
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            RecyclerView.ViewHolder holder = StickerPackViewHolder.this;
                            StickerPackPicker.PackAdapter adapter =
                                    (StickerPackPicker.PackAdapter) clickListener;
                            // Does nothing without a pack click listener or when the lookup
                            // returns null.
                            if (adapter.packClickListener != null) {
                                StickerPack pack = adapter.packs.getPack(holder.c());
                                if (pack != null) {
                                    StickerPackPicker.PackClickHandler handler =
                                            (StickerPackPicker.PackClickHandler) adapter.packClickListener;
                                    // prepareForSelection runs before the pack is selected.
                                    StickerPackPicker.prepareForSelection(handler.this$0);
                                    handler.this$0.selectStickerPack(pack);
                                }
                            }
                        }
                    }
                });
    }

    public void bind(StickerPack stickerPack) {
        this.stickerPack = stickerPack;
        // These lines tolerate null, but the icon lookup below dereferences stickerPack, so bind
        // needs a non-null pack.
        titleView.setText(stickerPack != null ? stickerPack.name : null);
        publisherView.setText(stickerPack != null ? stickerPack.publisher : null);

        ImageRequestBuilder uriBuilder;
        ImageRequest imageRequest;
        // Icon order: the large icon asset if present, then the tray image file, otherwise no
        // image.
        if (StickerPackValidator.hasLargeIcon(itemView.getContext(), stickerPack.identifier)) {
            uriBuilder = ImageRequestBuilder.a(StickerPackValidator.buildAssetUri(stickerPack.identifier,
                    "icon_large.webp"));
            uriBuilder.k = false;
            imageRequest = uriBuilder.a();
            trayIconView.setImageRequest(imageRequest);
        } else if (TextUtils.isEmpty(stickerPack.trayImageFile)) {
            // Resource 0 clears the icon.
            trayIconView.setImageResource(0);
        } else {
            uriBuilder = ImageRequestBuilder.a(StickerPackValidator.buildAssetUri(stickerPack.identifier,
                    stickerPack.trayImageFile));
            uriBuilder.k = false;
            imageRequest = uriBuilder.a();
            trayIconView.setImageRequest(imageRequest);
        }

        // Exactly one of preview and placeholder is visible. The placeholder shows when the pack
        // has no stickers.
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

    public interface ClickListener {
    }

}
