package unnamed;

import android.net.Uri;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * Adds the stock sticker picked in StickerPickerView to the editor as an image sticker and
 * returns to the main controls.
 */
public class NewStickerListener implements StickerPickerView.OnNewStickerListener {
    public final StickerEditFragment fragment;

    public NewStickerListener(StickerEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStickerChoosen(StickerData data) {
        SimpleDraweeView view = new SimpleDraweeView(fragment.requireContext());
        view.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(data.image)).build());
        StickerEditFragment.attachView(fragment, view);
        // The image arrives later, so the sticker gets a fixed square size (a third of the canvas).
        ViewGroup.LayoutParams p = view.getLayoutParams();
        p.width = p.height = Math.max(fragment.stickerContainer.getWidth() / 3,
                Math.round(96 * fragment.getResources().getDisplayMetrics().density));
        view.setLayoutParams(p);
        StickerEditFragment.dismissActiveTool(fragment);
    }
}
