/*
 * Runs a two-step image flow. On first creation it shows a crop fragment for the image URI from
 * the launching intent. When the crop reports a URI, it adds an edit fragment for that URI and
 * passes along the intent extras. The edit step's result finishes the activity, and the output URI
 * is returned as RESULT_OK data when there is one. Failures are sent to ErrorReporter and shown as
 * a toast, and lifecycle callbacks pause, resume or destroy the ad manager if one was set.
 */
package es.calvinex.stickereditor.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import es.calvinex.stickereditor.R.dimen;
import es.calvinex.stickereditor.R.drawable;
import es.calvinex.stickereditor.R.id;
import es.calvinex.stickereditor.R.layout;
import es.calvinex.stickereditor.R.string;

import unnamed.ActivityHelper;
import unnamed.AdHelper;
import unnamed.BackPressHandler;
import unnamed.CropFragment;
import unnamed.DashedBorderDrawable;
import unnamed.EditorInitRunnable;
import unnamed.ErrorReporter;
import unnamed.FileUtils;
import unnamed.MessageBuilder;
import unnamed.StickerEditFragment;
import unnamed.StickerPackValidator;

public class EditorActivity extends AppCompatActivity implements CropFragment.CropResultListener, StickerEditFragment.EditResultListener {
    /**
     * Can stay null, so every lifecycle use here checks it first.
     */
    public AdHelper.AdManager adManager;

    /**
     * Adds rather than replaces, so the crop fragment stays under the edit fragment in the
     * container. Once state is saved the commit is skipped, because committing then would throw,
     * and the fragment is simply not shown.
     */
    public final void showFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.isStateSaved()) {
            FragmentTransaction ft = fm.beginTransaction();
            // Zero ids mean no enter, exit, pop-enter or pop-exit animation.
            ft.setCustomAnimations(0, 0, 0, 0);
            ft.add(id.main_container, fragment, tag);
            ft.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout.activity_main);

        StickerPackValidator.setTaskDescriptionIcon(this, drawable.ic_logo_main, android.R.color.black);

        findViewById(id.main_container).setBackground(new DashedBorderDrawable(getResources().getDimensionPixelSize(dimen.sb_editor_frame_margin)));

        ActivityHelper.applyDefaults(this);

        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // existing fragments and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            final Uri imageUri = getIntent().getData();
            // The crop writes to a fresh temp URI, and the input URI is null when the intent
            // carried no data.
            Fragment fragment = CropFragment.newInstance(this, imageUri, FileUtils.newTempImageUri(this));
            showFragment(fragment, "crop_fragment");
        }

        // Posted on every onCreate, recreation included, to run half a second later on the main
        // thread's looper.
        new Handler().postDelayed(new EditorInitRunnable(this, this), 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // adManager may never have been set. Pending callbacks are removed before the ad is
        // destroyed, so a queued run cannot touch it afterwards.
        if (adManager != null) {
            adManager.handler.removeCallbacks(adManager.refreshRunnable);
            if (adManager.banner != null) {
                adManager.banner.destroy();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onDestroy, but pauses the ad instead of destroying it, so onResume can restart
        // the ad.
        if (adManager != null) {
            adManager.handler.removeCallbacks(adManager.refreshRunnable);
            if (adManager.banner != null) {
                adManager.banner.pause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adManager != null) {
            adManager.resume();
        }
    }

    @Override
    public void onCropResult(int requestCode, @Nullable Uri inputUri, @Nullable Throwable error) {
        // An error wins over any URI. It is reported with activity and method keys plus the error
        // text, a long toast is shown, and the activity closes with no result set, so the caller
        // gets the default canceled result.
        if (error != null) {
            Bundle bundle = MessageBuilder.bundleOf("activity", "EditorActivity", "method", "onCropResult");
            bundle.putString("message", MessageBuilder.builder("Error:").append(error.toString()).toString());
            ErrorReporter.getInstance(this).report(bundle);
            Toast.makeText(this, string.unknown_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The cropped URI becomes the edit fragment's input, with another fresh temp URI as its
        // output. A null URI without an error is treated as an unknown failure.
        if (inputUri != null) {
            Fragment fragment = StickerEditFragment.newInstance(this, inputUri, FileUtils.newTempImageUri(this), getIntent().getExtras());
            showFragment(fragment, "editor_fragment");
        } else {
            Toast.makeText(this, string.unknown_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onResult(int requestCode, @Nullable Uri outputUri, @Nullable Throwable error, boolean cancelled) {
        // Cancel finishes at once and skips both error reporting and the result.
        if (cancelled) {
            finish();
            return;
        }
        // Unlike in onCropResult, an error here is only reported and does not stop the flow, so a
        // non-null output URI is still returned.
        if (error != null) {
            Bundle bundle = MessageBuilder.bundleOf("activity", "EditorActivity", "method", "onEditResult");
            bundle.putString("message", MessageBuilder.builder("Error:").append(error.toString()).toString());
            ErrorReporter.getInstance(this).report(bundle);
        }
        if (outputUri != null) {
            Intent result = new Intent();
            result.setData(outputUri);
            setResult(Activity.RESULT_OK, result);
        } else {
            Toast.makeText(this, string.unknown_error, Toast.LENGTH_SHORT).show();
        }
        // Every non-cancel path ends the activity, and RESULT_OK is set only when an output URI
        // came back.
        finish();
    }

    @Override
    public void onBackPressed() {
        // The fragment showing in main_container gets the press first and consumes it by returning
        // true; otherwise the default back handling runs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(id.main_container);
        if (fragment instanceof BackPressHandler) {
            if (((BackPressHandler) fragment).onBackPressed(this)) {
                return;
            }
        }
        super.onBackPressed();
    }
}
