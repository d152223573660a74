/*
 * Shows changelog entries as rows in a vertical RecyclerView, with a title and an OK button.
 * newInstance stores the list on the fragment. onCreateDialog hands that same list to an
 * EntryAdapter, which binds each entry into an ItemViewHolder row.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import es.calvinex.stickereditor.R;

/**
 * The "what's new" dialog: one ItemViewHolder row per changelog entry. The entries are not
 * saved, so a dialog recreated by the system shows an empty list.
 */
public class ChangelogDialog extends DialogFragment {

    /**
     * Starts empty, so a fragment created without newInstance still gives the adapter a list.
     */
    public List<ChangelogEntry> entries = new ArrayList<>();

    public static ChangelogDialog newInstance(List<ChangelogEntry> entries) {
        ChangelogDialog dialog = new ChangelogDialog();
        dialog.entries = entries;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter holds this same list object, not a copy.
        list.setAdapter(new EntryAdapter(entries));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.changelog_title)
                .setView(list)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public static class EntryAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        public final List<ChangelogEntry> entries;

        public EntryAdapter(List<ChangelogEntry> entries) {
            this.entries = entries;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return ItemViewHolder.create(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            // Positions run below getItemCount, so they stay within entries.
            holder.bind(entries.get(position));
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}
