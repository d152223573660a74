/*
 * Shows an image in a cropping view, lets the user rotate, flip and pick a rectangle or oval crop,
 * then writes the cropped bitmap as a PNG to a target URI and reports the outcome to a listener.
 * The cropper loads the image first, and if that fails LoadImageTask decodes it at no more than
 * 960x960 instead. The crop button stays disabled until one of those loads succeeds. The result
 * goes to the target fragment if it implements CropResultListener, otherwise to the activity.
 * Between onResume and onPause a layout listener keeps the crop view as tall as the fragment's
 * view.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.theartofdev.edmodo.cropper.CropImageView;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.ui.EditorCropImageView;
import es.calvinex.stickereditor.editor.ui.ToggleImageButton;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class CropFragment extends Fragment implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {
    public CropImageView cropView;
    public View cropButton;
    public Uri imageUri;
    public Uri targetUri;
    public View overlayView;
    public View loadingView;

    /**
     * Both URIs go into the fragment arguments under "uri" and "targetUri", which onCreate reads
     * back. A null target is replaced by a new temporary URI from FileUtils, so the crop always
     * has somewhere to be written.
     */
    public static CropFragment newInstance(Context context,
                                           Uri imageFile,
                                           Uri target) {
        Uri targetUri = target;

        if (target == null) {
            targetUri = FileUtils.newTempImageUri(context);
        }

        Bundle args = new Bundle();
        args.putParcelable("uri", imageFile);
        args.putParcelable("targetUri", targetUri);
        CropFragment fragment = new CropFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The target fragment takes precedence and passes its own request code, while the activity
     * always gets request code 0. If neither implements CropResultListener, the result is dropped
     * without notice. Callers in this class pass either a URI or an error, never both.
     */
    public void deliverResult(Uri imageUri, Throwable error) {
        final CropResultListener listener;
        final int requestCode;

        if (getTargetFragment() instanceof CropResultListener) {
            listener = (CropResultListener) getTargetFragment();
            requestCode = getTargetRequestCode();

        } else if (getActivity() instanceof CropResultListener) {
            listener = (CropResultListener) getActivity();
            requestCode = 0;

        } else {
            return;
        }

        listener.onCropResult(requestCode, imageUri, error);
    }

    /**
     * The overlay is made visible and set to the starting alpha before the 150 ms animation, so a
     * fade-in is actually seen. Only when fading out is the overlay set to GONE at the end, after
     * it has reached alpha 0.
     */
    public final void fadeOverlay(boolean fadeIn) {
        overlayView.setVisibility(View.VISIBLE);
        overlayView.setAlpha(fadeIn ? 0.0f : 1.0f);
        overlayView.animate()
                .alpha(fadeIn ? 1.0f : 0.0f)
                .setDuration(150)
                .withEndAction(() -> overlayView.setVisibility(fadeIn ? View.VISIBLE : View.GONE))
                .start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both URIs stay null.
        Bundle args = getArguments();
        if (args != null) {
            imageUri = args.getParcelable("uri");
            targetUri = args.getParcelable("targetUri");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_editor_crop, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        loadingView = view.findViewById(R.id.loading);

        // The crop button starts disabled and is enabled after a successful load (cropper or LoadImageTask).
        cropView = view.findViewById(R.id.cropImageView);
        // The outcome of this load arrives in onSetImageUriComplete, which either enables cropping
        // or starts the fallback decoder.
        cropView.setImageUriAsync(imageUri);
        cropView.setOnSetImageUriCompleteListener(this);
        cropView.setOnCropImageCompleteListener(this);

        ((EditorCropImageView) cropView).setOnTouchDownListener((v, event) -> fadeOverlay(false));
        ((EditorCropImageView) cropView).setOnTouchUpListener((v, event) -> fadeOverlay(true));
        overlayView = view.findViewById(R.id.loading_overlay);

        cropButton = view.findViewById(R.id.cropButton);
        cropButton.setEnabled(false);
        cropButton.setOnClickListener(v -> {
            // Disabling on click keeps a second crop request from being started while one is still
            // running.
            cropButton.setEnabled(false);

            // Each side of the output is capped at both the smaller screen dimension and 960. For
            // example, a 720-pixel screen requests 720x720, and a 1080-pixel screen requests
            // 960x960.
            int minScreenDimension = StickerPackValidator.getMinScreenDimension(getContext());
            cropView.getCroppedImageAsync(
                    Math.min(minScreenDimension, 960),
                    Math.min(minScreenDimension, 960));
        });

        view.findViewById(R.id.rotateCCW).setOnClickListener(v -> {
            cropView.rotateImage(-90);
        });

        view.findViewById(R.id.flipHorizontally).setOnClickListener(v -> {
            cropView.setFlippedHorizontally(!cropView.isFlippedHorizontally());
        });

        view.findViewById(R.id.flipVertically).setOnClickListener(v -> {
            cropView.setFlippedVertically(!cropView.isFlippedVertically());
        });

        ((ToggleImageButton) view.findViewById(R.id.btn_shape_rectangle)).setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View checkableView, boolean isChecked) {
                // Only a check does anything. Unchecking the other button fires its listener with
                // false, which is ignored. The rectangle frees the aspect ratio, while the oval
                // locks it to 1:1.
                if (isChecked) {
                    ((ToggleImageButton) view.findViewById(R.id.btn_shape_oval)).setChecked(false);
                    cropView.setCropShape(CropImageView.CropShape.RECTANGLE);
                    cropView.clearAspectRatio();
                }
            }
        });
        ((ToggleImageButton) view.findViewById(R.id.btn_shape_oval)).setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View checkableView, boolean isChecked) {
                if (isChecked) {
                    ((ToggleImageButton) view.findViewById(R.id.btn_shape_rectangle)).setChecked(false);
                    cropView.setCropShape(CropImageView.CropShape.OVAL);
                    cropView.setAspectRatio(1, 1);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // The removal here pairs with the addition in onResume. The isAlive check matters because
        // calling a ViewTreeObserver that is no longer alive throws IllegalStateException.
        ViewTreeObserver vto = getView().getViewTreeObserver();
        if (vto.isAlive()) {
            vto.removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ViewTreeObserver vto = getView().getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * The cropper's own load: on success the image is ready to crop; on failure the image goes
     * through the app's decoder (LoadImageTask), which carries the cropper's error on.
     */
    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        if (error == null) {
            loadingView.setVisibility(View.GONE);
            cropButton.setEnabled(true);
        } else {
            // The cropper's error is handed to the task so it can be reported if the app's own
            // decoder fails too.
            new LoadImageTask(getContext(), new LoadResultHolder(this, getContext(), error)).execute(imageUri);
        }
    }

    /**
     * The cropped bitmap is written to targetUri as PNG (keeps the transparency of an oval crop)
     * and handed on; any failure is handed on instead.
     */
    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        if (result.getError() != null) {
            deliverResult(null, result.getError());
            return;
        }
        // FileOutputStream is opened on getPath(), so targetUri must be a file-scheme URI. The
        // quality value 100 has no effect for lossless PNG.
        FileUtils.prepareForWrite(targetUri);
        try (OutputStream out = new FileOutputStream(targetUri.getPath())) {
            result.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // The early return means a write failure is reported once, as an error, and never
            // followed by the success delivery.
            deliverResult(null, e);
            return;
        }
        deliverResult(targetUri, null);
    }

    /**
     * The height is compared before it is assigned, which keeps requestLayout from starting an
     * endless chain of layout passes.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // keep the crop view at the full height of the fragment's view (a new layout only
            // when it changed, or every layout pass would ask for the next one)
            if (cropView.getLayoutParams().height != getView().getHeight()) {
                cropView.getLayoutParams().height = getView().getHeight();
                cropView.requestLayout();
            }
        }
    };


    public interface CropResultListener {
        void onCropResult(int requestCode, Uri imageUri, Throwable error);
    }

    /**
     * Holding the context through a WeakReference means the background task does not keep it
     * alive. If the context has been collected, doInBackground returns null and the failure branch
     * runs.
     */
    public static class LoadImageTask extends AsyncTask<Uri, Object, Bitmap> {
        public final WeakReference<Context> contextRef;
        public final ResultTarget resultTarget;

        public LoadImageTask(final Context context, final ResultTarget resultTarget) {
            this.contextRef = new WeakReference<>(context);
            this.resultTarget = resultTarget;
        }

        @Override
        public Bitmap doInBackground(Uri... uris) {
            final Context context = this.contextRef.get();

            // Only the first URI is decoded, bounded to 960x960.
            return context != null
                    ? StickerPackValidator.loadBitmap(context, uris[0], 960, 960)
                    : null;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            if (this.resultTarget != null) {
                // The result target must be a LoadResultHolder, which supplies the fragment, a
                // context and the cropper's earlier error.
                LoadResultHolder result = (LoadResultHolder) this.resultTarget;
                result.fragment.loadingView.setVisibility(View.GONE);

                if (bitmap != null) {
                    result.fragment.cropView.setImageBitmap(bitmap);
                    result.fragment.cropButton.setEnabled(true);

                } else {
                    // A failed decode shows a toast and reports the cropper's original error when
                    // there is one, otherwise a generic RuntimeException.
                    Toast.makeText(result.context, "Image format not supported", Toast.LENGTH_LONG).show();

                    result.fragment.deliverResult(null,
                            result.error != null ? result.error
                                    : new RuntimeException("Image cannot be loaded!"));
                }
            }
        }

        /**
         * Declares no methods; it only types the object handed to the task.
         */
        public interface ResultTarget {
        }
    }
}
