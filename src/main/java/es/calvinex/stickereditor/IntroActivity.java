/*
 * Shows a one-slide introduction through the AppIntro library, built from string and drawable
 * resources and fixed colours, and closes itself when the user presses either Done or Skip.
 */
package es.calvinex.stickereditor;

import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

import androidx.fragment.app.Fragment;

public class IntroActivity extends AppIntro {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title, description and image resource, followed by three colours for the slide.
        SliderPage page = new SliderPage(
                getString(2131820674),
                    getString(2131820675),
                    2131230898,
                    android.graphics.Color.WHITE,
                        android.graphics.Color.GRAY,
                        android.graphics.Color.GRAY);

        addSlide(AppIntroFragment.newInstance(page));

        setColorDoneText(android.graphics.Color.GRAY);
        setColorSkipButton(android.graphics.Color.GRAY);
        setNextArrowColor(android.graphics.Color.GRAY);
        // Dot colours of the page indicator for the current page and the other pages.
        setIndicatorColor(android.graphics.Color.DKGRAY,
                android.graphics.Color.GRAY);
    }

    @Override
    public void onDonePressed(Fragment fragment) {
        // Done and Skip both just finish, which returns to whatever started this activity.
        finish();
    }

    @Override
    public void onSkipPressed(Fragment fragment) {
        finish();
    }
}
