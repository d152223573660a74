/*
 * Dialog listing the apps that can supply an image: camera apps pointed at a fresh temporary
 * output file, followed by image pickers. The choices fill a grid whose column count follows the
 * screen width. Tapping a choice passes its intent and this dialog's target request code to the
 * target fragment, then closes the dialog.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import es.calvinex.stickereditor.R;

public class ImageSourceFragment extends AppCompatDialogFragment
        implements ImageSourceAdapter.Callback {

    /**
     * The title travels in arguments, and onCreateView reads them without a null check, so
     * instances should be built here.
     */
    public static ImageSourceFragment newInstance(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_TITLE", title);

        ImageSourceFragment instance = new ImageSourceFragment();
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sources_fragment, container, false);
        TextView title = view.findViewById(R.id.title);
        RecyclerView list = view.findViewById(R.id.list);

        Bundle data = getArguments();
        String text = data.getString("KEY_TITLE");
        if (!TextUtils.isEmpty(text)) {
            title.setText(text);
        }

        Context context = view.getContext();
        PackageManager manager = context.getPackageManager();
        List<ShareTarget> sources = new ArrayList<>();

        Uri target;
        // Under the validator's device check on API 24 and up, newTempImageUri supplies the file;
        // every other case uses the external variant.
        if (StickerPackValidator.isHuawei() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            target = FileUtils.newTempImageUri(context);
        } else {
            target = FileUtils.newExternalTempImageUri(context);
        }

        // From API 24, a file URI handed to another app throws FileUriExposedException, so the
        // path is wrapped in a content URI from this app's FileProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            target = FileProvider.getUriForFile(context, "es.calvinex.stickereditor.filecontentprovider",
                    new File(target.getPath()));
        }

        Bundle extras = new Bundle();
        // Without a URI, the capture intents carry no output extra.
        if (target != null) {
            extras.putParcelable(MediaStore.EXTRA_OUTPUT, target);
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        sources.addAll(StickerPackValidator.resolveShareTargets(manager, intent, extras));

        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        sources.addAll(StickerPackValidator.resolveShareTargets(manager, intent, null));

        list.setAdapter(new ImageSourceAdapter(sources, this));

        // Each column takes 72 dp, with 32 dp of margin. For example, a 360 dp wide screen gives
        // (360 - 32) / 72 = 4.55, which truncates to 4 columns.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        int spanCount = (int) ((dpWidth - 32) / 72);


        // With fewer sources than columns, the grid narrows to the source count, keeping at least
        // one column.
        if (sources.size() < spanCount) {
            spanCount = sources.size();
        }

        list.setLayoutManager(new GridLayoutManager(requireActivity(), Math.max(1, spanCount)));

        return view;
    }

    @Override
    public void onSourceSelected(ShareTarget target) {
        // Without a target fragment implementing Callback, the choice is dropped, but the dialog
        // still closes.
        if (getTargetFragment() instanceof Callback) {
            ((Callback) getTargetFragment()).onIntentSelected(getTargetRequestCode(), target.intent);
        }
        dismiss();
    }

    public interface Callback {
        void onIntentSelected(int requestCode, Intent data);
    }

}
