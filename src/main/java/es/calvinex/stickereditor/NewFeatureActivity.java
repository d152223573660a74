/*
 * Displays a new-feature image whose URL comes from the intent, with up to two action buttons and
 * an optional interstitial ad. Each button either closes the screen or opens its action as a URI.
 * When the intent's required version is above the installed version code, the second button points
 * to the app's store listing instead. The ad loads in onCreate unless displayAd is false, and it
 * appears, if loaded by then, when the user leaves through a close button or back.
 */
package es.calvinex.stickereditor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.AdHelper;
import unnamed.ErrorReporter;
import unnamed.InterstitialAd;
import unnamed.MessageBuilder;
import unnamed.StickerPackValidator;

public class NewFeatureActivity extends AppCompatActivity {

    public InterstitialAd interstitialAd;
    public SimpleDraweeView imageView;

    /**
     * Does nothing if no ad was created or it has not finished loading.
     */
    public void showAdIfLoaded() {
        if (interstitialAd != null) {
            if (interstitialAd.ad.isLoaded()) {
                interstitialAd.ad.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492894);
        StickerPackValidator.setTaskDescriptionIcon(this,2131623936,2131099697);
        String url = getIntent().getStringExtra("image");
        // With no image there is nothing to show, so the activity ends before any view is set up.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        imageView = findViewById(2131296416);
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
        // With the disk cache off, the image is fetched again instead of being read from disk.
        requestBuilder.disableDiskCache();
        ImageRequest request = requestBuilder.build();
        imageView.setImageRequest(request);
        String requiredVersion = getIntent().getStringExtra("requiredVersion");

        Button actionBtn1 = findViewById(2131296266);
        String action1 = getIntent().getStringExtra("action1");

        setupButton(actionBtn1, action1, null);

        // A missing or non-numeric requiredVersion throws NumberFormatException and leaves this
        // false. If the installed version cannot be read, versionCode stays Long.MAX_VALUE, so the
        // app is not treated as outdated. Example: required 120 and installed 110 gives true.
        boolean appOutdated = false;
        try {
            long requiredCode = Long.parseLong(requiredVersion);
            long versionCode = Long.MAX_VALUE;
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                // getLongVersionCode exists from API 28; older versions use the int versionCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = info.getLongVersionCode();
                } else {
                    versionCode = info.versionCode;
                }
            } catch (Exception ignore) {
            }
            appOutdated = versionCode < requiredCode;
        } catch (NumberFormatException ignore) {
        }

        Button actionBtn2 = findViewById(2131296267);
        String action2 = getIntent().getStringExtra("action2");
        if (appOutdated) {
            // The store link replaces any action2 from the intent and gets its own label.
            action2 = MessageBuilder
                    .builder("http://play.google.com/store/apps/details?id=")
                    .append(getPackageName()).toString();
            setupButton(actionBtn2, action2, getString(2131820730));
        }
        else {
            setupButton(actionBtn2, action2, null);
	}

        // Defaults to true, so the ad is loaded unless the intent carries false.
        boolean displayAd = getIntent().getBooleanExtra("displayAd", true);
        if (displayAd) {
            interstitialAd = new InterstitialAd(this);
            // The ad unit id is resolved from two string resources.
            interstitialAd.setAdUnitId(AdHelper.resolveString(
                    this, new int[] { 2131820591, 2131820592 }));
            try {
                interstitialAd.loadAd(AdHelper.newRequest());
            } catch (Exception e) {
                // After a failed load no ad is kept, so showAdIfLoaded later does nothing.
                interstitialAd = null;
                Bundle bundle = MessageBuilder.bundleOf("activity", "NewFeatureActivity", "method", "onCreate");
                bundle.putString("message", MessageBuilder.builder("loadAd: ").append(e.toString()).toString());
                ErrorReporter.getInstance(this).report(bundle);
            }
        }
    }

    /**
     * A null or empty action hides the button. "close" shows a loaded ad and finishes. Any other
     * action is opened as an ACTION_VIEW URI, and the screen finishes even if no app can handle
     * it. A non-null overrideText replaces the default label.
     */
    public final void setupButton(Button btn, String action, String overrideText) {
        if (TextUtils.isEmpty(action)) {
            btn.setVisibility(View.GONE);
            return;
        }
        btn.setVisibility(View.VISIBLE);
        if ("close".equals(action)) {
            if (overrideText != null) btn.setText(overrideText);
            else btn.setText(2131820611);
            btn.setOnClickListener((View view) -> {
                showAdIfLoaded();
                finish();
            });
        }
        else {
            if (overrideText != null) btn.setText(overrideText);
            else btn.setText(android.R.string.ok);
            btn.setOnClickListener((View view) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignore) {
                }
                finish();
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The ad is shown after the default back handling has started finishing the activity.
        super.onBackPressed();
        showAdIfLoaded();
    }
}
