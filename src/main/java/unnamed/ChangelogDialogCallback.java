package unnamed;

import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Shows the loaded changelog entries in a dialog, unless there are none or the fragment manager
 * can no longer commit.
 */
public class ChangelogDialogCallback {

    public final FragmentManager manager;

    public ChangelogDialogCallback(FragmentManager manager) {
        this.manager = manager;
    }

    public void onChangelogLoaded(List<ChangelogEntry> entries) {
        if (entries.isEmpty() || manager == null || manager.isStateSaved() || manager.isDestroyed()) {
            return;
        }
        ChangelogDialog.newInstance(entries).show(manager, "changelog_dialog");
    }
}
