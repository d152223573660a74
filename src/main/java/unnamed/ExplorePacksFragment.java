package unnamed;

import androidx.fragment.app.Fragment;

/**
 * The explore screen pushed from the list's explore row. It shows nothing yet.
 */
public class ExplorePacksFragment extends Fragment {

    public static ExplorePacksFragment newInstance() {
        return new ExplorePacksFragment();
    }
}
