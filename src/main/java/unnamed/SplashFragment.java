/*
 * A fragment that shows a centred logo and runs finishSplash after it has been resumed for
 * SPLASH_MS. The delayed runnable is posted in onResume and removed in onPause, so a pause
 * restarts the full delay on the next resume. The finished flag makes the hand-off run once.
 * finishSplash opens the intro when the stored flag is unset, then either asks MainActivity for
 * the home fragment (after a restore) or calls the activity's SplashCallback.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import es.calvinex.stickereditor.IntroActivity;
import es.calvinex.stickereditor.MainActivity;
import es.calvinex.stickereditor.R;

/**
 * Shows the logo for SPLASH_MS, then tells the activity once (only while resumed, so its
 * fragment change can commit). On the first launch it also opens the intro.
 */
public class SplashFragment extends Fragment {

    public static final long SPLASH_MS = 1000;

    public interface SplashCallback {
        void onSplashFinished();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single stored Runnable is used so that removeCallbacks in onPause matches the instance
     * that was posted.
     */
    private final Runnable finish = this::finishSplash;
    private boolean finished;
    /**
     * Records whether this instance came back from saved state; finishSplash uses it to choose the
     * hand-off path.
     */
    private boolean restored;

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restored = savedInstanceState != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        ImageView logo = new ImageView(inflater.getContext());
        logo.setImageResource(R.drawable.ic_logo_main);
        layout.addView(logo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!finished) {
            // Once finished, a later resume posts nothing.
            handler.postDelayed(finish, SPLASH_MS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(finish);
    }

    private void finishSplash() {
        // This also drops a run that was already queued when the fragment stopped being resumed.
        if (finished || !isResumed()) {
            return;
        }
        // The flag is set before the hand-off, so a resume during it cannot post another finish.
        finished = true;
        SharedPreferences preferences = requireContext().getSharedPreferences("splash", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("intro_shown", false)) {
            // The flag is written before the intro starts, so later launches skip the intro even
            // if this one is closed at once.
            preferences.edit().putBoolean("intro_shown", true).apply();
            startActivity(new Intent(requireContext(), IntroActivity.class));
        }
        if (restored) {
            // The recreated activity has already done the rest of the set-up; only the home
            // screen is still missing.
            ((MainActivity) requireActivity()).replaceFragment(StickerPacksFragment.newInstance(), "home_fragment", false);
        } else {
            ((SplashCallback) requireActivity()).onSplashFinished();
        }
    }
}
