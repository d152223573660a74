package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.EditorActivity;

/**
 * Creates the editor screen's banner in the adView container, using the ad unit id that
 * AdHelper.resolveString returns.
 */
public class EditorInitRunnable implements Runnable {

    public final EditorActivity activity;
    public final Context context;

    public EditorInitRunnable(EditorActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        String adUnitId = AdHelper.resolveString(context, new int[]{2131820587, 2131820587, 2131820589, 2131820589, 2131820588, 2131820588});

        ViewGroup adView = activity.findViewById(R.id.adView);

        activity.adManager = new AdHelper.AdManager(adView, adUnitId);
    }
}
