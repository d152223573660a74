/*
 * Shows the user's sticker packs in a list and keeps that list current. PackLoadTask reads all
 * packs off the main thread and hands them to loadCallback, which stores them in stickerPacks,
 * refreshes the views and starts PackStatusTask to mark each pack with its added state. The list
 * survives recreation through the saved-state bundle, so onResume loads only while the list is
 * still null. updatePack and the new-pack broadcast edit the list in place and notify the adapter
 * by position. onResume also runs two checks once per fragment instance: a changelog dialog when
 * the app version has changed, and a rating prompt.
 */
package unnamed;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.calvinex.stickereditor.MainActivity;
import es.calvinex.stickereditor.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StickerPacksFragment extends AddStickerPackFragment implements PackInfoDialog.PackInfoListener, EditPackFragment.PackUpdateTarget {

    /**
     * Null until the first load finishes or state is restored; the code treats null as "not
     * loaded", which is distinct from an empty list.
     */
    public ArrayList<StickerPack> stickerPacks;

    public PackLoadTask packLoadTask;
    public PackStatusTask statusTask;

    /**
     * These flags guard the changelog check and the rating prompt so that each runs at most once
     * per fragment instance.
     */
    public boolean changelogShown;
    public boolean rateDialogShown;

    public View loadingView;
    public View emptyView;
    public RecyclerView recyclerView;

    /**
     * Tracks registration so the receiver is registered once in onResume, and is unregistered only
     * if it was registered.
     */
    public boolean receiverRegistered;

    public interface PackOpenListener {
        void onOpenPack(StickerPack pack, Fragment fragment, int requestCode);
    }

    /**
     * Opens the explore screen by pushing it onto the activity, which the cast assumes is a
     * MainActivity.
     */
    public final PackListAdapter.AddClickListener exploreListener = () -> {
        ExplorePacksFragment fragment = ExplorePacksFragment.newInstance();
        ((MainActivity)getActivity()).pushFragment(fragment, "explore_packs_fragment");
    };

    public final PackLoadTask.LoadCallback loadCallback = new PackLoadTask.LoadCallback() {

        @Override
        public void onLoadStarted() {
        }

        // A result that arrives after the fragment has lost its context is dropped, and errors are
        // ignored. In both cases updateViews is not called, so the loading view stays up.
        @Override
        public void onPacksLoaded(ArrayList<StickerPack> result, String error) {
            Context context = getContext();
            if (context == null) {
                return;
            }

            if (error == null) {
                stickerPacks = result;
                updateViews();

                // The status lookup needs a non-null list, because startStatusLoad turns the list
                // into an array.
                if (stickerPacks != null) {
                    startStatusLoad();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        if (bundle != null) {
            // Restoring the list here lets onResume skip the reload after recreation.
            stickerPacks = bundle.getParcelableArrayList("sticker_packs");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(2131492930, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(2131230873);

        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        }

        loadingView = view.findViewById(R.id.loading);
        emptyView = view.findViewById(R.id.empty_view);
        recyclerView = view.findViewById(R.id.sticker_list);

        Context context = view.getContext();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        View addButton = view.findViewById(R.id.add);
        addButton.setOnClickListener(v -> {
            PackInfoDialog dialog = PackInfoDialog.newInstance(
                    null, "StickerFactory", getString(2131820695));
            // onPackInfoEntered checks for request code 1 to turn the entered id and name into a
            // new pack.
            dialog.setTargetFragment(StickerPacksFragment.this, 1);
            dialog.show(getFragmentManager(), null);
        });

        // Before the first load only the spinner shows; a restored list is drawn at once.
        if (stickerPacks == null) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            updateViews();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(2131558401, menu);

        boolean hasAutoStart = StickerPackValidator.findAutoStartComponent(getActivity()) != null;
        // The menu item shows when an auto-start component is found or the device runs API 23 (M)
        // or later.
        hasAutoStart = hasAutoStart || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        menu.findItem(R.id.action_if_empty).setVisible(hasAutoStart);

        int tintColor = StickerPackValidator.getThemeColor(getContext(), R.attr.actionMenuTextColor);
        StickerPackValidator.tintMenuIcons(menu, tintColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context context = getContext();

        switch (item.getItemId()) {
            case android.R.id.home:
                break;

            case R.id.action_open_settings:
                String packageName = context.getPackageName();

                try {
                    // Opens this app's store page, falling back to the web page when no app
                    // handles the market scheme.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                    startActivity(marketIntent);
                }

                break;

            case R.id.action_if_empty:
                // Shows a two-button dialog only when hasAutoStartSettings reports true or the
                // device runs API 23 or later. The positive button gets whatever
                // findAutoStartComponent returns, and the dialog cannot be closed by touching
                // outside it.
                if (StickerPackValidator.hasAutoStartSettings(context) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    OpenSettingsAction settingsAction = new OpenSettingsAction(this, context);
                    DeclineAction declineAction = new DeclineAction(this);

                    ComponentName launchComponent = StickerPackValidator.findAutoStartComponent(context);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                            .setTitle(2131820648)
                            .setMessage(2131820647)
                            .setNegativeButton(2131820645, new DeclineClickListener(declineAction))
                            .setPositiveButton(2131820646, new OpenComponentClickListener(launchComponent, settingsAction));

                    Dialog alert = dialog.create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();

                }
                break;

                // Unhandled items fall through to the base class; handled ones return true.
                default:
                    return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any earlier load that is still running is cancelled before a new one starts, so only the
        // newest task delivers its result.
        if (stickerPacks == null) {
            if (packLoadTask != null && !packLoadTask.isCancelled()) {
                packLoadTask.cancel(true);
            }

            packLoadTask = new PackLoadTask(getContext());
            packLoadTask.setCallback(loadCallback);
            packLoadTask.execute();
        } else {
            // When a list is already in hand, the views are redrawn and the added states are
            // looked up again on every resume.
            updateViews();
            startStatusLoad();
        }

        if (!receiverRegistered) {
            Context context = requireContext();
            LocalBroadcastManager.getInstance(context).registerReceiver(newPackReceiver,
                    new IntentFilter("new_sticker_pack"));
            receiverRegistered = true;
        }

        Context context = getContext();
        SessionTracker.onResume(context);

        // Compares the stored last version with the installed versionName and starts a
        // ChangelogTask when they differ; for example, stored 1.2 and installed 1.3 shows it,
        // while equal values do not. The current version is then stored in every case, and any
        // failure is swallowed, so a failing check does not stop onResume.
        if (!changelogShown) {
            Context c = getContext();
            FragmentManager manager = getFragmentManager();

            try {
                String lastVersion = StickerPackValidator.getLastChangelogVersion(c);
                String currentVersion = "";
                try {
                    currentVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
                } catch (Exception ignored) {

                }

                if (!lastVersion.equals(currentVersion)) {
                    new ChangelogTask(c, 2131755008, new ChangelogDialogCallback(manager), lastVersion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                c.getSharedPreferences("changelog", Context.MODE_PRIVATE).edit().putString("lastVersion", currentVersion).apply();
            } catch (Exception ignored) {
            }

            changelogShown = true;
        }

        if (!rateDialogShown) {
            boolean show = false;

            // Unless the user has opted out, the prompt shows once launchTimes reaches
            // criteriaLaunchTimes. Below that count it shows only when both installDate and
            // askLaterDate are at least criteriaDays old; for example, with criteriaDays 3, an
            // install 5 days ago and an ask-later 1 day ago, nothing shows.
            if (!RatePrompt.optOut) {
                if (RatePrompt.launchTimes < RatePrompt.config.criteriaLaunchTimes) {
                    long threshold = TimeUnit.DAYS.toMillis(RatePrompt.config.criteriaDays);

                    if (new Date().getTime() - RatePrompt.installDate.getTime() >= threshold
                            && new Date().getTime() - RatePrompt.askLaterDate.getTime() >= threshold) {
                        show = true;
                    }
                } else {
                    show = true;
                }
            }

            if (show) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // A weakly held dialog that is still alive means a prompt is already on screen, so
                // no second one is built.
                if (RatePrompt.dialogRef == null || RatePrompt.dialogRef.get() == null) {
                    // Each text falls back to its RatePromptStrings default when its config id is
                    // 0.
                    int titleResId = RatePrompt.Config.getTitleResId(RatePrompt.config) != 0
                            ? RatePrompt.Config.getTitleResId(RatePrompt.config) : RatePromptStrings.rta_dialog_title;

                    int messageResId = RatePrompt.Config.getMessageResId(RatePrompt.config) != 0
                            ? RatePrompt.Config.getMessageResId(RatePrompt.config) : RatePromptStrings.rta_dialog_message;

                    int cancelTextResId = RatePrompt.Config.getCancelButtonResId(RatePrompt.config) != 0
                            ? RatePrompt.Config.getCancelButtonResId(RatePrompt.config) : RatePromptStrings.rta_dialog_cancel;

                    int noButtonTextResId = RatePrompt.Config.getNoButtonResId(RatePrompt.config) != 0
                            ? RatePrompt.Config.getNoButtonResId(RatePrompt.config) : RatePromptStrings.rta_dialog_no;

                    int okButtonTextResId = RatePrompt.Config.getOkButtonResId(RatePrompt.config) != 0
                            ? RatePrompt.Config.getOkButtonResId(RatePrompt.config) : RatePromptStrings.rta_dialog_ok;

                    builder.setTitle(titleResId);
                    builder.setMessage(messageResId);

                    boolean cancelable = RatePrompt.config.cancelable;
                    builder.setCancelable(cancelable);

                    builder.setPositiveButton(okButtonTextResId, new RateYesClickListener(context));
                    builder.setNeutralButton(cancelTextResId, new RateCancelClickListener(context));
                    builder.setNegativeButton(noButtonTextResId, new RateNoClickListener(context));

                    RateCancelListener cancelListener = new RateCancelListener(context);
                    builder.setOnCancelListener(cancelListener);

                    builder.setOnDismissListener(new RateDismissListener());

                    // Holding the dialog weakly means the static reference does not keep a
                    // dismissed dialog alive.
                    RatePrompt.dialogRef = new WeakReference<>(builder.show());
                }
            }

            // This is set even when the criteria were not met, so the check runs once per fragment
            // instance.
            rateDialogShown = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The status lookup is cancelled while paused; onResume starts a fresh one.
        if (statusTask != null && !statusTask.isCancelled()) {
            statusTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching the callback before cancelling means the task can no longer reach this
        // destroyed fragment.
        if (packLoadTask != null && !packLoadTask.isCancelled()) {
            packLoadTask.setCallback(null);
            packLoadTask.cancel(true);
        }

        if (receiverRegistered) {
            Context context = requireContext();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(newPackReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the list, which may be null, lets onCreate restore it and skip the reload.
        outState.putParcelableArrayList("sticker_packs", stickerPacks);
    }

    @Override
    public void onPackInfoEntered(int requestCode, String id, String name) {
        // Only request 1, from the add button, is handled; the new pack opens in the editor with
        // request code 2.
        switch (requestCode) {
            case 1:
                StickerPack pack = StickerPack.create(id, name);

                if (getActivity() instanceof PackOpenListener) {
                    ((PackOpenListener)getActivity()).onOpenPack(pack, this, 2);
                }
        }
    }

    public final void openPackEditor(StickerPack pack) {
        if (getActivity() instanceof PackOpenListener) {
            ((PackOpenListener)getActivity()).onOpenPack(pack, this, 2);
        }
    }

    /**
     * Finds the pack by identifier, then handles one of three cases. A deleted pack that is found
     * is removed. A kept pack that is not found is inserted at the top, and an interstitial is
     * shown when the fragment is attached. A kept pack that is found is replaced; for example, an
     * update to the pack at index 2 redraws only that row. A deleted pack that is not in the list
     * changes nothing.
     */
    @Override
    public void updatePack(int requestCode, StickerPack pack, boolean wasDeleted) {
        if (stickerPacks == null) {
            return;
        }

        int position = -1;
        for (int i = 0; i < stickerPacks.size(); i++) {
            StickerPack item = stickerPacks.get(i);
            // Packs without an identifier never match.
            if (item.identifier != null && item.identifier.equals(pack.identifier)) {
                position = i;
                break;
            }
        }

        // Pack being deleted
        if (position != -1 && wasDeleted) {
            stickerPacks.remove(position);
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyItemRangeRemoved(position, 1);
            }
        } else if (position == -1 && !wasDeleted) {
            // Pack being added
            stickerPacks.add(0, pack);

            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyItemRangeInserted(0, 1);
            }

            if (getActivity() != null) {
                ((MainActivity)getActivity()).showInterstitialThen(null);
            }
        } else if (position != -1) {
            // Pack being updated
            stickerPacks.set(position, pack);

            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyItemChanged(position);
            }
        }
    }

    public final BroadcastReceiver newPackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("new_sticker_pack".equals(intent.getAction())) {
                StickerPack pack = intent.getParcelableExtra("sticker_pack");
                // Before the first load the list is null. That load may have read the packs before
                // this one was stored, so it is started again and reads the imported pack too.
                if (stickerPacks == null) {
                    packLoadTask.cancel(true);
                    packLoadTask = new PackLoadTask(getContext());
                    packLoadTask.setCallback(loadCallback);
                    packLoadTask.execute();
                    return;
                }

                // Otherwise the imported pack goes to the top of the list, the same place
                // updatePack puts new packs.
                stickerPacks.add(0, pack);

                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyItemRangeInserted(0, 1);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 3 leads on to the battery optimisation settings; other results are ignored.
        if (requestCode == 3) {
            StickerPackValidator.openBatteryOptimizationSettings(getContext());
        }
    }

    /**
     * Shows either the empty view or the list, depending on whether stickerPacks has items, and
     * hides the spinner in both cases. The adapter is built only once; later calls swap the
     * current list into its data and notify it.
     */
    public final void updateViews() {
        if (emptyView != null) {
            if (stickerPacks == null || stickerPacks.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        if (recyclerView != null) {
            if (stickerPacks != null && !stickerPacks.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);

                PackListAdapter adapter = (PackListAdapter)recyclerView.getAdapter();
                if (adapter == null) {
                    adapter = new PackListAdapter(stickerPacks, exploreListener);
                    adapter.packClickListener = new PackClickHandler(this);
                    recyclerView.setAdapter(adapter);
                } else {
                    PackListData data = adapter.data;
                    data.items = stickerPacks;
                    data.notifyDataSetChanged();
                }

                adapter.notifyDataSetChanged();
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The arguments are an empty bundle.
     */
    public static StickerPacksFragment newInstance() {
        Bundle args = new Bundle();
        StickerPacksFragment fragment = new StickerPacksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds the pack list and the row binder; PackListAdapter delegates item lookup, counts and
     * ids to it.
     */
    public static class PackListData extends BaseListAdapter {

        public StickerPackViewHolder.Listener itemBinder;

        public PackListData(List<StickerPack> packs, StickerPackViewHolder.Listener binder) {
            super(packs);
            itemBinder = binder;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return StickerPackViewHolder.create(parent, itemBinder);
        }
    }

    /**
     * Every position reports view type 1, so each row is built as a StickerPackViewHolder and
     * bound to the pack at that position. The adapter itself is the binder passed to the rows.
     */
    public static class PackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickerPackViewHolder.Listener {

        public PackListData data;
        public final AddClickListener addClickListener;
        public PackClickHandler packClickListener;

        public PackListAdapter(List<StickerPack> packs, AddClickListener clickListener) {
            this.data = new PackListData(packs, this);
            this.addClickListener = clickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                RecyclerView.ViewHolder holder = AddPackViewHolder.create(parent);
                holder.itemView.setOnClickListener((v) -> {
                    if (addClickListener != null) {
                        addClickListener.onAddClick();
                    }
                });

                return holder;
            }

            return StickerPackViewHolder.create(parent, data.itemBinder);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StickerPack pack = (StickerPack)data.getItem(position);
            StickerPackViewHolder viewHolder = (StickerPackViewHolder)holder;
            viewHolder.bind(pack);
        }

        @Override
        public int getItemCount() {
            return data.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return data.getItemId(position);
        }

        public interface AddClickListener {
            void onAddClick();
        }
    }

    /**
     * Takes a row tap from StickerPackViewHolder to the fragment that shows the list.
     */
    public static class PackClickHandler {
        public final StickerPacksFragment fragment;

        public PackClickHandler(StickerPacksFragment fragment) {
            this.fragment = fragment;
        }
    }

    public static class AddPackViewHolder extends RecyclerView.ViewHolder {

        /**
         * Inflates the add-pack row without attaching it to the parent, as RecyclerView expects.
         */
        public static AddPackViewHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(2131492933, parent, false);
            return new AddPackViewHolder(view);
        }

        public AddPackViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Checks, off the main thread, whether each pack has been added, writing 1 or 0 into it, or -1
     * when PackageUtils reports it is not available. If the context has been collected, the packs
     * are returned unchanged.
     */
    public static class PackStatusTask extends AsyncTask<StickerPack, Void, List<StickerPack>> {

        /**
         * Held weakly so that a running task does not keep the context alive.
         */
        public final WeakReference<Context> contextRef;
        public final StatusCallback callback;

        public PackStatusTask(Context context, StatusCallback callback) {
            contextRef = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        public List<StickerPack> doInBackground(StickerPack... packs) {
            Context context = contextRef.get();

            if (context != null) {
                for (StickerPack pack : packs) {
                    int addedState = -1;

                    if (PackageUtils.isAvailable(context)) {
                        addedState = PackageUtils.isPackAdded(context, pack.identifier) ? 1 : 0;
                    }

                    pack.setAddedState(addedState);
                }
            }

            return Arrays.asList(packs);
        }

        @Override
        public void onPostExecute(List<StickerPack> result) {
            if (callback != null) {
                callback.onStatusLoaded(new ArrayList<>(result));
            }
        }

        public interface StatusCallback {
            void onStatusLoaded(ArrayList<StickerPack> result);
        }
    }

    /**
     * Reads every pack through fetchAllStickerPacks and returns a pair of an error message and a
     * list. A collected context or a thrown exception yields an error and no list.
     */
    public static class PackLoadTask extends AsyncTask<Void, Void, Pair<String, ArrayList<StickerPack>>> {

        public final WeakReference<Context> contextRef;
        public LoadCallback callback;

        public PackLoadTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        /**
         * onDestroy sets this to null so that a cancelled task cannot call into the fragment.
         */
        public void setCallback(LoadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onPreExecute() {
            if (callback != null) {
                callback.onLoadStarted();
            }
        }

        @Override
        public Pair<String, ArrayList<StickerPack>> doInBackground(Void... unused) {
            Pair<String, ArrayList<StickerPack>> result;

            try {
                Context context = contextRef.get();
                if (context != null) {

                    ArrayList<StickerPack> packs = StickerPackValidator.fetchAllStickerPacks(context, true);
                    result = new Pair<>(null, packs);
                } else {
                    result = new Pair<>("could not fetch sticker packs", null);
                }
            } catch (Exception e) {
                result = new Pair<>(e.getMessage(), null);
            }

            return result;
        }

        @Override
        public void onPostExecute(Pair<String, ArrayList<StickerPack>> result) {
            if (callback != null) {
                // An error takes precedence over a list; when both are null, as when
                // fetchAllStickerPacks returns null, no callback is made.
                if (result.first != null) {
                    callback.onPacksLoaded(null, result.first);
                } else if (result.second != null) {
                    callback.onPacksLoaded(result.second, null);
                }
            }
        }

        public interface LoadCallback {
            void onLoadStarted();

            void onPacksLoaded(ArrayList<StickerPack> result, String error);
        }
    }

    /**
     * Requires an attached fragment, since requireContext throws otherwise, and a non-null
     * stickerPacks, which is turned into an array for the task.
     */
    public final void startStatusLoad() {
        Context context = requireContext();

        // The result holds the same pack objects with updated added states, wrapped in a new list.
        statusTask = new PackStatusTask(context, (ArrayList<StickerPack> result) -> {
            stickerPacks = result;

            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PackListAdapter) recyclerView.getAdapter()).data.items = stickerPacks;
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        statusTask.execute(stickerPacks.toArray(new StickerPack[stickerPacks.size()]));
    }

    /**
     * Static helpers for outside callers: one shows an interstitial with no follow-up, and the
     * other replaces the list without refreshing the views.
     */
    public static void showInterstitial(StickerPacksFragment f) {
        if (f.getActivity() != null) {
            ((MainActivity)f.getActivity()).showInterstitialThen(null);
        }
    }

    public static ArrayList<StickerPack> setPacks(StickerPacksFragment fragment, ArrayList<StickerPack> result) {
        fragment.stickerPacks = result;
        return result;
    }
}
