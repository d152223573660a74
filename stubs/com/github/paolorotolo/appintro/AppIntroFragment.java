// Stand-in for AppIntro's AppIntroFragment (one slide: title, image, description).
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

public class AppIntroFragment extends Fragment {

    public static AppIntroFragment newInstance(SliderPage page) {
        Bundle args = new Bundle();
        args.putString("title", page.title);
        args.putString("desc", page.description);
        args.putInt("drawable", page.imageDrawable);
        args.putInt("bg_color", page.bgColor);
        args.putInt("title_color", page.titleColor);
        args.putInt("desc_color", page.descColor);
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a bare column of title, image and description in code, where the library inflates its
     * own styled slide layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(args.getInt("bg_color"));
        TextView title = new TextView(getContext());
        title.setText(args.getString("title"));
        title.setTextColor(args.getInt("title_color"));
        title.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(getContext());
        image.setImageResource(args.getInt("drawable"));
        TextView desc = new TextView(getContext());
        desc.setText(args.getString("desc"));
        desc.setTextColor(args.getInt("desc_color"));
        desc.setGravity(Gravity.CENTER);
        layout.addView(title);
        layout.addView(image);
        layout.addView(desc);
        return layout;
    }
}
