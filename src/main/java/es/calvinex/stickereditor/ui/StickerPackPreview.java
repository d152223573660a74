/*
 * A horizontal strip of thumbnails for a sticker pack, with an optional "+N" label for the
 * stickers that don't fit. refreshChildren works out how many images fit in the measured width,
 * inflates any missing image children, points them at the pack's asset files and hides the rest.
 * setStickerPack, setMaxItems, a size change and state restore all lead to refreshChildren.
 * SavedState carries maxItems, showRemain and the pack across view recreation.
 */
package es.calvinex.stickereditor.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.Locale;

import es.calvinex.stickereditor.R;
import unnamed.StickerPack;
import unnamed.StickerPackValidator;

public class StickerPackPreview extends LinearLayout {
    public int maxItems = 5;
    public StickerPack stickerPack;
    public boolean showRemain;

    public StickerPackPreview(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public StickerPackPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public StickerPackPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Hides every child, images and the "+N" label alike, used when there is no pack or no room.
     */
    public final void hideChildren() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setVisibility(View.GONE);
        }
    }

    public final void refreshChildren() {
        if (stickerPack == null) {
            hideChildren();
            return;
        }

        int width = getMeasuredWidth();
        int padLeft = getResources().getDimensionPixelSize(R.dimen.pack_preview_padding_left);
        int imageSize = getResources().getDimensionPixelSize(R.dimen.pack_preview_image_size);
        // Each slot takes padding plus image size, e.g. width 300, padding 8 and image 52 give 300
        // / 60 = 5 slots, then capped at maxItems.
        int fits = Math.min(width / (padLeft + imageSize), maxItems);
        if (fits == 0) {
            hideChildren();
            return;
        }

        int count = stickerPack.countStickers();
        int remain = 0;
        // When the pack overflows, the last slot is given to the label, e.g. 12 stickers in 5
        // slots give remain 12 - 4 = 8 and limit 4, so 4 images plus "+8" cover all 12. The slot
        // is reserved whenever the count exceeds the slots, even if showRemain is false.
        if (count > fits) {
            remain = count - (fits - 1);
        }
        int limit = remain != 0 ? fits - 1 : fits;
        limit = Math.max(0, Math.min(limit, count));

        TextView remainText = findViewById(R.id.pack_remain);

        // Counts the image children already present: all children except the label, which this
        // code keeps last.
        int first = getChildCount() > 0 ? getChildCount() - (remainText != null ? 1 : 0) : 0;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = first; i < limit; i++) {
            inflater.inflate(R.layout.preview_image, this, true);
        }
        if (remainText != null) {
            // Moves the label back to the end after new images were inflated after it, so indices
            // 0..limit-1 are images, which the cast below requires.
            bringChildToFront(remainText);
        }

        for (int i = 0; i < limit; i++) {
            SimpleDraweeView view = (SimpleDraweeView)getChildAt(i);
            Uri uri = StickerPackValidator.buildAssetUri(stickerPack.identifier, stickerPack.getStickers().get(i).fileName);
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
            // The request skips Fresco's disk cache, so the asset URI is read again rather than
            // served from disk.
            builder.disableDiskCache();

            view.setImageRequest(builder.build());
            view.setVisibility(View.VISIBLE);
        }

        // Hides surplus images left from an earlier, larger layout; the label is hidden here too
        // and shown again below if needed.
        for (int i = limit; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.GONE);
        }

        if (showRemain && remain > 0) {
            if (remainText == null) {
                // Inflated without attaching and then added, so it lands after all image children.
                remainText = (TextView)inflater.inflate(R.layout.preview_remain, this, false);
                remainText.setId(R.id.pack_remain);
                addView(remainText);
            }
            remainText.setText(String.format(Locale.US, "+%d", remain));
            remainText.setVisibility(View.VISIBLE);
        } else if (remainText != null) {
            remainText.setVisibility(View.GONE);
        }
    }

    public int getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(int maxItems) {
        if (maxItems != this.maxItems) {
            this.maxItems = maxItems;
            refreshChildren();
        }
    }

    /**
     * Only stores the flag; the change shows at the next refreshChildren.
     */
    public void setShowRemain(boolean showRemain) {
        if (this.showRemain != showRemain) {
            this.showRemain = showRemain;
        }
    }

    public StickerPack getStickerPack() {
        return stickerPack;
    }

    /**
     * Compares by reference, so changing the stickers of the same pack object does not refresh
     * here.
     */
    public void setStickerPack(StickerPack pack) {
        if (stickerPack != pack) {
            stickerPack = pack;
            refreshChildren();
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        // The parent's own state must be restored from the wrapped super state, not from
        // SavedState itself.
        super.onRestoreInstanceState(ss.getSuperState());

        maxItems = ss.maxItems;
        stickerPack = ss.stickerPack;
        showRemain = ss.showRemain;

        refreshChildren();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.maxItems = maxItems;
        ss.showRemain = showRemain;
        ss.stickerPack = stickerPack;

        return ss;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Deferred to the message queue so refreshChildren runs after this layout pass, once
        // getMeasuredWidth holds the new width.
        post(this::refreshChildren);
    }

    public static class SavedState extends BaseSavedState {
        public int maxItems;
        public boolean showRemain;
        public StickerPack stickerPack;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in exactly the order writeToParcel writes: maxItems, showRemain as 1 or 0, then
         * the pack.
         */
        public SavedState(Parcel in) {
            super(in);
            this.maxItems = in.readInt();
            this.showRemain = in.readInt() == 1;
            this.stickerPack = in.readParcelable(StickerPack.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.maxItems);
            out.writeInt(this.showRemain ? 1 : 0);
            out.writeParcelable(this.stickerPack, 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
