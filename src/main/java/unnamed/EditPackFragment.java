/*
 * Drives the screen for editing one sticker pack. It shows a three-column grid of the pack's
 * stickers, an action mode for deleting several stickers at once, and menu actions to delete or
 * share the whole pack. Image picking runs on request codes whose high bits name the step and
 * whose low byte carries the sticker position: pickImage asks for storage permission or opens an
 * image source, onActivityResult sends the picked image to EditorActivity at 512 by 512, and the
 * edited result is saved by saveSticker or turned into a tray icon by createTrayIcon. The
 * stickerPack field is the shared state; every edit bumps its version and rewrites the pack's info
 * JSON, and deliverPack hands a copy to the target fragment or activity. Nested AsyncTask
 * subclasses delete the pack's content, zip it for sharing and render the tray icon off the main
 * thread.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;

import es.calvinex.stickereditor.MainActivity;
import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.EditorActivity;
import es.calvinex.stickereditor.stickers.StickerContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the edit screen and implements the listener interfaces, so dialogs, the loader task and
 * the image source chooser all report back to this one fragment. It inherits addToWhatsApp, which
 * validateAndAdd uses, from AddStickerPackFragment.
 */
public class EditPackFragment extends AddStickerPackFragment
        implements StickerOptionsDialog.ResultListener,
        PackInfoDialog.PackInfoListener, StickerPackDialogs.DialogResultListener,
        BackPressHandler, PackLoaderTask.PackLoadListener, ImageSourceFragment.Callback {

    /**
     * Kinds occupy bits above the low byte: 0x1000 for permissions, 0x2000 for picks, 0x3000 for
     * the source fragment, 0x4000 for the editor, 0x5000 for sticker options, 0x6000 for pack
     * info, and 0x7000 for delete.
     */
    private static final int REQUEST_PERMISSIONS_IMAGE = 4096;
    /**
     * Request code given to the pack delete confirmation dialog. onDialogConfirmed deletes the
     * pack only when this code comes back together with a confirmation.
     */
    private static final int TARGET_DELETE = 28672;

    /**
     * Both permissions are requested and checked together. pickImage goes on only when
     * hasPermissions passes for the whole array.
     */
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public RecyclerView recyclerView;
    public GridLayoutManager gridLayoutManager;
    /**
     * Row 0 of the adapter belongs to the pack header, so the sticker at index i sits in row i +
     * 1. That is why the code calls notifyItemChanged(index + 1) for stickers and
     * notifyItemChanged(0) after name or tray changes.
     */
    public StickerPackAdapter adapter;

    /**
     * Receives the copies built by deliverPack. requestCode is the target fragment's request code,
     * or 0 when the host activity is the receiver.
     */
    public interface PackUpdateTarget {
        void updatePack(int requestCode, StickerPack pack, boolean wasDeleted);
    }

    /**
     * Editor step of the request code scheme. onActivityResult starts the editor with this kind
     * OR-ed with the sticker position, and recognises the result by the same kind.
     */
    private static final int REQUEST_EDIT_IMAGE = 0x4000;

    /**
     * The pack being edited, mutated in place. The adapter holds the same object, so changes show
     * up once the matching rows are notified.
     */
    public StickerPack stickerPack;

    /**
     * True for a pack with no identifier, or one with neither stickers nor a tray image.
     * onStickerPackResult clears it; while it is set, a back press may try to add the pack first.
     */
    public boolean createNew;
    /**
     * Set only by onBackPressed just before validateAndAdd(false), so that onStickerPackResult
     * delivers the pack and pops the screen even when the result code is not RESULT_OK.
     */
    public boolean pendingSave;

    /**
     * Started in onResume and cancelled in onPause, so at most one load runs while the screen is
     * visible.
     */
    public PackLoaderTask loadTask;

    /**
     * These three views are switched by onLoadStateChanged; the layout is expected to keep only
     * one of them visible at a time.
     */
    public View emptyView;
    public View progressView;
    public View errorView;

    /**
     * Non-null only while multi-selection is active. It is assigned through setActionMode and
     * reset to null in onDestroyActionMode.
     */
    public ActionMode actionMode;
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // The confirmation dialog below also calls this method directly. For that reason it
            // both finishes the mode and resets the adapter's selection, and it only rebinds all
            // rows when something was actually selected.
            actionMode.finish();
            EditPackFragment.this.actionMode = null;
            if (adapter != null) {
                if (!adapter.selectedItems.isEmpty()) {
                    adapter.selectedItems.clear();
                    adapter.notifyDataSetChanged();
                }
                adapter.setSelectionMode(false);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.sticker_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework that the menu inflated in onCreateActionMode
            // needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            Context context = getContext();
            // Without a context no dialog can be built, so the click is consumed and nothing else
            // happens.
            if (context == null) return true;
            if (item.getItemId() == R.id.action_delete) {
                // The list is copied because the onDestroyActionMode call below clears
                // adapter.selectedItems before the dialog result is used.
                final ArrayList<Sticker> list = new ArrayList<>(adapter.getSelectedStickers());
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.delete_confirmation);
                // deleteSticker empties each copied sticker's slot and removes its file. The
                // version bump and the info JSON rewrite then happen once for the whole batch
                // rather than once per sticker.
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    for (Sticker sticker : list)
                        deleteSticker(context, sticker);
                    onDestroyActionMode(actionMode);
                    stickerPack.refreshVersion();
                    StickerPackValidator.writeInfoJson(context, stickerPack);
                });
                // Cancelling leaves both the action mode and the current selection in place.
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
            return true;
        }

    };
    /**
     * Handed to the adapter in onViewCreated, so selection changes update the action mode title.
     */
    public final StickerPackAdapter.SelectionListener selectionListener = new EditPackSelectionListener(this);

    public static class EditPackSelectionListener implements StickerPackAdapter.SelectionListener {
        public final EditPackFragment owner;

        public EditPackSelectionListener(EditPackFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onSelectionChanged(StickerPackAdapter adapter, int count) {
            if (owner.actionMode != null) {
                int selectionCount = owner.adapter.getSelectedCount();
                owner.actionMode.setTitle(owner.getResources().getQuantityString(R.plurals.action_count, selectionCount, selectionCount));
            }
        }

    }

    /**
     * Static entry point that records the action mode started for a fragment, so the callbacks
     * above can finish and retitle it.
     */
    public static void setActionMode(EditPackFragment fragment, ActionMode mode) {
        fragment.actionMode = mode;
    }

    /**
     * Static entry point to the picking flow. position ends up in the low byte of every request
     * code the flow issues.
     */
    public static void requestImage(EditPackFragment fragment, int position) {
        fragment.pickImage(position);
    }

    /**
     * Target where a camera app should write its photo. It is saved and restored across recreation
     * under "target_uri", and onActivityResult falls back to it when the result intent carries no
     * data.
     */
    public Uri cameraOutputUri;

    /**
     * The pack travels under "sticker_pack". onCreate reads the arguments only when there is no
     * saved state.
     */
    public static EditPackFragment newInstance(StickerPack stickerPack) {
        Bundle args = new Bundle();
        args.putParcelable("sticker_pack", stickerPack);
        EditPackFragment fragment = new EditPackFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            stickerPack = args.getParcelable("sticker_pack");
            // && binds tighter than ||. Identifier "abc" with 0 stickers and no tray image gives
            // createNew true; identifier "abc" with 2 stickers and no tray image gives false.
            if (TextUtils.isEmpty(stickerPack.identifier) ||
                    stickerPack.countStickers() == 0 &&
                            TextUtils.isEmpty(stickerPack.trayImageFile)) {
                createNew = true;
            }
        } else {
            // Saved state wins over the arguments, so edits made before recreation, and a pending
            // camera target, are kept.
            createNew = savedInstanceState.getBoolean("create_new");
            stickerPack = savedInstanceState.getParcelable("sticker_pack");
            cameraOutputUri = savedInstanceState.getParcelable("target_uri");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.adding_sticker_pack_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        final Context context = view.getContext();

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // The toolbar only becomes the action bar when the host is an AppCompatActivity. The up
        // arrow's menu event is consumed in onOptionsItemSelected, and the navigation listener
        // below handles the tap.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);

            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View navView) {
                // Routes the up arrow through the host activity's back handling, so it behaves
                // like the system back button.
                getActivity().onBackPressed();
            }

        });

        recyclerView = view.findViewById(R.id.sticker_list);
        // Span count 3 matches the GridLayoutManager below, so the spacing lines up with the
        // columns.
        recyclerView.addItemDecoration(new GridSpacingDecoration(3,
                getResources().getDimensionPixelSize(R.dimen.sticker_pack_grid_spacing), true, 1));
        gridLayoutManager = new GridLayoutManager(context, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Rows of view type 1 fill all 3 columns; every other row takes one cell. The
                // lookup reads the adapter field, which is assigned before the adapter is
                // attached.
                return adapter.getItemViewType(position) == 1 ? 3 : 1;
            }

        });
        recyclerView.setLayoutManager(gridLayoutManager);
        // With no item animator, the notifyItemChanged calls made after saving or deleting a
        // sticker rebind rows without a change animation.
        recyclerView.setItemAnimator(null);

        // The adapter wraps the same stickerPack object rather than a copy.
        adapter = new StickerPackAdapter(stickerPack, selectionListener);
        recyclerView.setAdapter(adapter);

        emptyView = view.findViewById(R.id.empty);
        progressView = view.findViewById(R.id.progress);
        errorView = view.findViewById(R.id.error);

        // Tapping the empty state tries to add the pack, with errors shown, so a missing tray icon
        // or missing stickers is explained to the user.
        emptyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validateAndAdd(true);
            }
        });

    }

    @Override
    public boolean onBackPressed(Object transitionMarker) {
        if (!TextUtils.isEmpty(stickerPack.trayImageFile) ||
                stickerPack.countStickers() > 0) {
            // Leaving a newly created pack with a tray icon and stickers first tries to add it to
            // the app. pendingSave lets onStickerPackResult go on even without RESULT_OK.
            // Returning true consumes the back press.
            if (createNew && !TextUtils.isEmpty(stickerPack.trayImageFile) &&
                    stickerPack.countStickers() > 0 && PackageUtils.isAvailable(requireContext())) {
                pendingSave = true;
                validateAndAdd(false);
                return true;
            }
            deliverPack(stickerPack, false);
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.sticker_pack_actions, menu);
        // Tints the menu icons with the theme's actionMenuTextColor so they match the toolbar
        // text.
        StickerPackValidator.tintMenuIcons(menu, StickerPackValidator.getThemeColor(getContext(),
                androidx.appcompat.R.attr.actionMenuTextColor));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // The dialog targets this fragment with TARGET_DELETE, so its answer comes back
                // through onDialogConfirmed.
                DialogFragment dialogFragment = StickerPackDialogs.newInstance(R.string.sticker_pack_delete_title,
                        getString(R.string.delete_confirmation));
                dialogFragment.setTargetFragment(this, TARGET_DELETE);
                dialogFragment.show(getFragmentManager(), null);
                return true;
            case R.id.action_share:
                // A pack cannot be shared without a tray image; the user gets the same icon error
                // that validateAndAdd shows.
                if (TextUtils.isEmpty(stickerPack.trayImageFile)) {
                    ErrorDialogs.newInstance(R.string.error_title_invalid_input,
                            getString(R.string.error_message_icon)).show(getFragmentManager(), null);
                } else {
                    // The zipping and sending happen in ShareStickerPackTask, away from the main
                    // thread.
                    new ShareStickerPackTask(getContext(), stickerPack).execute();
                }
                return true;
            case android.R.id.home:
                // Consumed here because the toolbar's navigation listener already forwards up taps
                // to the back handling.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pack's status in the messaging app is checked on every resume.
        loadTask = new PackLoaderTask(getContext(), this);
        // A fresh task is built on each resume because an AsyncTask instance can be executed only
        // once.
        loadTask.execute(stickerPack);
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) may interrupt the background work. The isCancelled check skips a repeat
        // cancel of an already cancelled task.
        if (loadTask != null) {
            if (!loadTask.isCancelled())
                loadTask.cancel(true);
        }
    }

    @Override
    public void onLoadStateChanged(int errorCode) {
        // -1 shows the error view, 1 the progress view and 0 the empty view. Any other value
        // leaves the visibilities as they are.
        if (errorCode == -1) {
            emptyView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        } else if (errorCode == 1) {
            emptyView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }
        if (errorCode == 0) {
            emptyView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The keys match the ones read back in onCreate.
        outState.putBoolean("create_new", createNew);
        outState.putParcelable("sticker_pack", stickerPack);
        outState.putParcelable("target_uri", cameraOutputUri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0x1005 gives position 5 and kind 0x1000. allZero checks that every grant
        // result equals PERMISSION_GRANTED, which is 0; then pickImage runs again for the same
        // position and now passes the permission check.
        final int position = requestCode & 0xff;
        if ((requestCode & ~0xff) == REQUEST_PERMISSIONS_IMAGE) {
            if (StickerPackValidator.allZero(grantResults))
                pickImage(position);
        }
    }

    // The low byte of each request code carries the sticker position.
    public final void pickImage(int requestCode) {
        // requestCode here is the sticker position; only its low byte is kept when the real
        // request codes are built below.
        final Context context = getContext();
        if (context == null) return;
        // Without storage permission the system is asked for it. onRequestPermissionsResult then
        // calls back here with the same position.
        if (StickerPackValidator.hasPermissions(context, STORAGE_PERMISSIONS)) {
            // On Android Q and above, ImageSourceFragment offers the sources and returns the
            // chosen intent through onIntentSelected. Its request code uses kind 0x3000.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final ImageSourceFragment fragment = ImageSourceFragment.newInstance(
                        context.getString(R.string.sticker_image_source_title));
                fragment.setTargetFragment(EditPackFragment.this,
                        requestCode & 0xff | 0x3000);
                fragment.show(requireFragmentManager(), "chooser-fragment");
            } else {
                // On Android N and above, devices whose manufacturer matches the string checked
                // here get an app-internal temp file; every other device gets an external one.
                cameraOutputUri = "Huawei".equalsIgnoreCase(Build.MANUFACTURER) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileUtils.newTempImageUri(context) : FileUtils.newExternalTempImageUri(context);

                // From Android N, a file URI passed to another app causes a
                // FileUriExposedException, so the path is wrapped as a content URI of the app's
                // FileProvider.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    cameraOutputUri = FileProvider.getUriForFile(context,
                            "es.calvinex.stickereditor.filecontentprovider", new File(cameraOutputUri.getPath()));
                Uri outputUri = cameraOutputUri;

                // One explicit intent is built for each camera activity, each carrying
                // EXTRA_OUTPUT, followed by one for each app that handles an image GET_CONTENT.
                final ArrayList<Intent> chooserIntents = new ArrayList<>();
                final PackageManager packageManager = context.getPackageManager();
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                final List<ResolveInfo> captureActivities = packageManager.queryIntentActivities(captureIntent, 0);
                for (ResolveInfo res : captureActivities) {
                    final Intent intent = new Intent(captureIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(res.activityInfo.packageName);
                    if (outputUri != null)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                    chooserIntents.add(intent);
                }

                final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.setType("image/*");
                final List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
                for (ResolveInfo res : listGallery) {
                    final Intent intent = new Intent(galleryIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(res.activityInfo.packageName);
                    chooserIntents.add(intent);
                }

                // extraIntents is the same list object, so removing the main intent keeps it from
                // appearing twice in the chooser. The system documents activity is preferred as
                // the main intent; otherwise the first collected intent is used.
                final List<Intent> extraIntents = chooserIntents;
                Intent mainIntent = chooserIntents.get(0);
                for (Intent intent : chooserIntents) {
                    if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                        mainIntent = intent;
                        break;
                    }
                }
                extraIntents.remove(mainIntent);
                mainIntent = Intent.createChooser(mainIntent, context.getString(R.string.sticker_image_source_title));
                // The remaining intents appear as extra entries in the chooser.
                mainIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[extraIntents.size()]));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The grants let the camera app write to the content URI in EXTRA_OUTPUT.
                    mainIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // Kind 0x2000 marks a pick; position 7 gives request code 0x2007.
                startActivityForResult(mainIntent, requestCode & 0xff | 0x2000);
            }
        } else {
            // Kind 0x1000 plus the position, decoded again in onRequestPermissionsResult.
            requestPermissions(STORAGE_PERMISSIONS,
                    requestCode & 0xff | REQUEST_PERMISSIONS_IMAGE);
        }
    }

    @Override
    public void onIntentSelected(int requestCode, Intent data) {
        // When the chosen intent carries EXTRA_OUTPUT, that URI becomes the camera target, so
        // onActivityResult can fall back to it. The position from the low byte is kept for the
        // pick request.
        Uri outputUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (outputUri != null) {
            cameraOutputUri = outputUri;
        }
        startActivityForResult(data, requestCode & 0xff | 0x2000);
    }

    @Override
    public void onStickerPackResult(final int resultCode) {
        // Cleared in every case, so a later back press does not start the add flow again.
        createNew = false;

        // A result other than RESULT_OK only continues when the back press set pendingSave.
        if (resultCode != Activity.RESULT_OK && !pendingSave)
            return;
        pendingSave = false;
        final FragmentManager fragmentManager = getFragmentManager();
        deliverPack(stickerPack, false);
        // popBackStack throws an IllegalStateException once state is saved. In that case the pack
        // is still delivered but the screen stays.
        if (fragmentManager != null && !fragmentManager.isStateSaved()) {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onDialogConfirmed(final int requestCode, final boolean confirmed) {
        Context context = getContext();
        if (context == null) return;
        // Only a confirmed TARGET_DELETE answer deletes anything. The content is removed in the
        // background; the listener then delivers the pack with wasDeleted true and pops the
        // screen.
        if (requestCode == TARGET_DELETE && confirmed) {
            new DeletePackContentTask(context, stickerPack,
                    new DeletePackContentTask.PackDeletedListener() {
                        @Override
                        public void onPackDeleted() {
                            final FragmentManager fragmentManager = getFragmentManager();
                            // Once state is saved, neither the delivery nor the pop happens.
                            if (fragmentManager != null && !fragmentManager.isStateSaved()) {
                                deliverPack(stickerPack, true);
                                fragmentManager.popBackStack();
                            }
                        }

                    }).execute();
        }
    }

    @Override
    public void onPackInfoEntered(int requestCode, String packName, String publisher) {
        // 24576 is the pack info kind, 0x6000. The header in row 0 shows the name and publisher,
        // so only that row is refreshed.
        if (requestCode == 24576) {
            final Context context = getContext();
            if (context == null) return;
            final StickerPack pack = stickerPack;
            if (pack == null) return;
            pack.name = packName;
            pack.publisher = publisher;
            if (adapter != null)
                adapter.notifyItemChanged(0);
            stickerPack.refreshVersion();
            StickerPackValidator.writeInfoJson(context, stickerPack);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Context context = getContext();
        if (context == null) return;
        // Request code 0x4003 gives position 3 and kind 0x4000.
        final int position = requestCode & 0xff;
        requestCode = requestCode & ~0xff;
        if (requestCode == 0x2000 && resultCode == Activity.RESULT_OK) {
            Uri outputUri = null;
            if (data != null)
                outputUri = data.getData();
            // Camera apps given EXTRA_OUTPUT may return no data. The stored camera target is then
            // used and cleared, so it serves a single result.
            if (outputUri == null) {
                outputUri = cameraOutputUri;
                cameraOutputUri = null;
            }
            Intent intent = new Intent(context, EditorActivity.class);
            intent.setData(outputUri);
            intent.putExtra("height", 512);
            intent.putExtra("width", 512);
            intent.putExtra("compress_format", "webp");
            // The editor result arrives with kind REQUEST_EDIT_IMAGE and the same position in the
            // low byte.
            startActivityForResult(intent, position & 0xff | REQUEST_EDIT_IMAGE);
        } else if (requestCode == REQUEST_EDIT_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            final Uri uri = data.getData();
            // A pack without a tray image gets one from the first edited image. Position 255 makes
            // the image only the tray icon, with no sticker saved. Otherwise the sticker is saved
            // only after the tray task has finished.
            if (TextUtils.isEmpty(stickerPack.trayImageFile) || position == 255) {
                createTrayIcon(context, uri, new CreateTrayIconTask.ResultCallback() {
                    @Override
                    public void onComplete(Throwable error) {
                        if (error != null) {
                            final Bundle message = MessageBuilder.bundleOf("activity", "EditPackFragment", "method", "CreateTrayIcon");
                            message.putString("message", error.toString());
                            ErrorReporter.getInstance(context).report(message);
                        }
                        if (position != 255) {
                            saveSticker(context, uri, position);
                            // Row position + 1, because row 0 is the header.
                            adapter.notifyItemChanged(position + 1);
                        }
                    }
                });
            } else {
                saveSticker(context, uri, position);
                adapter.notifyItemChanged(position + 1);
            }
            ((MainActivity) getActivity()).showInterstitialThen(null);
        }
    }

    /**
     * On success it evicts both icon URIs from Fresco's cache so the new images load, points
     * trayImageFile at icon.png, refreshes the header, bumps the version and rewrites the info
     * JSON. On failure it reports the error and shows a toast. In both cases the caller's
     * callback, when given, receives the same error.
     */
    public final void createTrayIcon(Context context, Uri uri, CreateTrayIconTask.ResultCallback callback) {
        new CreateTrayIconTask(getContext(), uri, stickerPack.identifier, new CreateTrayIconTask.ResultCallback() {
            @Override
            public void onComplete(Throwable error) {
                if (error != null) {
                    final Bundle message = MessageBuilder.bundleOf("activity", "EditPackFragment", "method", "CreateTrayIcon");
                    message.putString("message", error.toString());
                    ErrorReporter.getInstance(context).report(message);
                    Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_LONG).show();
                    if (callback != null)
                        callback.onComplete(error);
                } else {
                    Fresco.getImagePipeline().evictFromCache(StickerPackValidator.buildAssetUri(stickerPack.identifier,
                            "icon.png")); // delete cache
                    Fresco.getImagePipeline().evictFromCache(StickerPackValidator.buildAssetUri(stickerPack.identifier,
                            "icon_large.webp")); // delete cache
                    // The 128 by 128 PNG written by CreateTrayIconTask is the tray file;
                    // icon_large.webp is stored beside it.
                    stickerPack.trayImageFile = "icon.png";
                    adapter.notifyItemChanged(0);
                    stickerPack.refreshVersion();
                    StickerPackValidator.writeInfoJson(context, stickerPack);
                    if (callback != null)
                        callback.onComplete(error);
                }
            }
        }).execute();
    }

    /**
     * Uses an existing sticker's asset file as the source image for a new tray icon. The success
     * toast is shown only when the fragment still has a context; failures already get a toast from
     * createTrayIcon.
     */
    public void useAsTrayIcon(int requestCode, final Sticker sticker) {

        final Uri outputUri = StickerPackValidator.buildAssetUri(sticker.packIdentifier, sticker.fileName);

        createTrayIcon(requireContext(), outputUri, new CreateTrayIconTask.ResultCallback() {
            @Override
            public void onComplete(Throwable error) {
                final Context context = getContext();
                if (context == null) return;
                if (error == null)
                    Toast.makeText(context, R.string.sticker_tray_update, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Builds a separate StickerPack with the same identity and metadata. Its sticker list has the
     * null slots left by deleteSticker removed: stickers [a, null, c] become [a, c]. The target
     * fragment receives it when it implements PackUpdateTarget; otherwise the activity receives it
     * with code 0, and with neither, nothing is sent.
     */
    public final void deliverPack(StickerPack target, boolean wasDeleted) {
        final StickerPack pack = new StickerPack(target.identifier,
                target.name, target.publisher, "", "",
                "", "", "",
                target.imageDataVersion, target.avoidCache);
        pack.identifier = target.identifier;
        pack.name = target.name;
        pack.publisher = target.publisher;
        pack.trayImageFile = target.trayImageFile;
        pack.storeUrl = target.storeUrl;
        pack.iosAppStoreLink = target.iosAppStoreLink;
        final List<Sticker> packList = target.getStickers();
        final List<Sticker> list = new ArrayList<>();
        if (packList != null) {
            for (Sticker sticker : packList) {
                if (sticker != null)
                    list.add(sticker);
            }
        }
        pack.stickers = list;
        pack.computeTotalSize();
        pack.computeTotalSize();

        Object receiver;
        int targetId;
        if (getTargetFragment() instanceof PackUpdateTarget) {
            receiver = getTargetFragment();
            targetId = getTargetRequestCode();
        } else {
            if (!(getActivity() instanceof PackUpdateTarget))
                return;
            receiver = getActivity();
            targetId = 0;
        }

        ((PackUpdateTarget) receiver).updatePack(targetId, pack, wasDeleted);
    }

    /**
     * The slot is set to null instead of removed, so the other stickers keep the indexes that
     * saveSticker and the adapter rows rely on. File deletion errors are ignored, and the info
     * JSON is not rewritten here; the batch caller does that.
     */
    public final void deleteSticker(final Context context, final Sticker sticker) {

        if (context == null) return;
        if (sticker == null) return;

        final List<Sticker> items = stickerPack.getStickers();
        final int index = items.indexOf(sticker);
        if (index >= 0) {
            items.set(index, null);
            adapter.notifyItemChanged(index + 1);
        }

        if (!TextUtils.isEmpty(sticker.fileName)) {
            String packIdentifier = stickerPack.identifier;
            String fileName = sticker.fileName;
            if (!TextUtils.isEmpty(packIdentifier) && !TextUtils.isEmpty(fileName)) {
                File file = StickerPackValidator.getAssetFile(context,
                        packIdentifier, fileName);
                try {
                    file.delete();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * The tray image is checked before the stickers, so a pack missing both reports the icon
     * error. With showErrors false, as on a back press, invalid packs return silently.
     */
    public final void validateAndAdd(boolean showErrors) {

        if (TextUtils.isEmpty(stickerPack.trayImageFile)) {
            if (!showErrors) return;
            ErrorDialogs.newInstance(R.string.error_title_invalid_input,
                    getString(R.string.error_message_icon)).show(getFragmentManager(), null);
        } else if (stickerPack.countStickers() == 0) {
            if (!showErrors) return;
            ErrorDialogs.newInstance(R.string.error_title_invalid_input,
                    getString(R.string.error_message_stickers)).show(getFragmentManager(), null);
        } else {
            addToWhatsApp(stickerPack.identifier, stickerPack.name, true);
        }

    }

    public final void saveSticker(Context context, Uri uri, int index) {

        // The file name comes from the index, so saving again at the same index overwrites the
        // earlier file.
        String fileName = StickerPackValidator.getStickerFileNameForIndex(index);
        try {
            StickerPackValidator.copyUriToAsset(context,
                    stickerPack.identifier, fileName,
                    uri);
        } catch (IOException error) {
            final Bundle message = MessageBuilder.bundleOf("activity", "EditPackFragment", "method", "StickerPackLoader::saveStickerAssetSync");
            message.putString("message", error.toString());
            ErrorReporter.getInstance(context).report(message);
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_LONG).show();
            return;
        }
        // The file name is reused, so without this eviction Fresco could keep showing the old
        // image.
        Fresco.getImagePipeline().evictFromCache(StickerPackValidator.buildAssetUri(stickerPack.identifier, fileName)); // delete cache

        Sticker sticker = stickerPack.getSticker(index);
        // An empty slot gets a new Sticker tied to this pack and index; an existing one only has
        // its file name updated.
        if (sticker == null) {
            sticker = new Sticker(fileName, new ArrayList<String>());
            sticker.packIdentifier = stickerPack.identifier;
            sticker.order = index;
            stickerPack.setSticker(index, sticker);
        } else {
            sticker.fileName = fileName;
        }

        // The size stays 0 when the identifier or file name is empty, or when the file does not
        // exist.
        long fileSize = 0L;
        String packIdentifier = stickerPack.identifier;
        if (!TextUtils.isEmpty(packIdentifier) &&
                !TextUtils.isEmpty(fileName)) {
            File file = StickerPackValidator.getAssetFile(context, packIdentifier, fileName);
            if (file.exists())
                fileSize = file.length();
        }
        sticker.size = fileSize;

        stickerPack.refreshVersion();
        StickerPackValidator.writeInfoJson(context, stickerPack);

    }

    // Packs a position into the low byte of a request code.
    public final int makeRequestCode(int base, int value) {
        // & binds tighter than |, so only the low byte of value is added: base 0x4000 with value
        // 261 gives 0x4005.
        return base | value & 0xff;
    }

    /**
     * Removes the pack through StickerContentProvider on a background thread. A weak reference
     * keeps the task from holding the context; if the context is gone, the deletion is skipped but
     * the listener still runs on the main thread.
     */
    public static class DeletePackContentTask extends AsyncTask<Void, Void, Void> {

        public interface PackDeletedListener {
            void onPackDeleted();
        }

        public final WeakReference<Context> contextRef;
        public final PackDeletedListener callback;

        public final StickerPack stickerPack;

        public DeletePackContentTask(Context context, StickerPack stickerPack, PackDeletedListener callback) {
            this.contextRef = new WeakReference<>(context);
            this.stickerPack = stickerPack;
            this.callback = callback;
        }

        @Override
        public Void doInBackground(Void... voids) {

            Context context = contextRef.get();
            if (context != null)
                StickerContentProvider.deleteStickerPack(context.getContentResolver(),
                        stickerPack.identifier);

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (callback != null) {
                callback.onPackDeleted();
            }
        }

    }

    /**
     * Writes the pack as a zip file in the background behind a progress dialog. It then offers the
     * file through a send chooser restricted to the messaging app's package.
     */
    public static class ShareStickerPackTask extends AsyncTask<Void, Void, Throwable> {

        public final WeakReference<Context> contextRef;
        public final StickerPack stickerPack;

        public ProgressDialog progressDialog;
        public File tempFile;

        public ShareStickerPackTask(Context context, StickerPack stickerPack) {
            this.contextRef = new WeakReference<>(context);
            this.stickerPack = stickerPack;
        }

        @Override
        public void onPreExecute() {

            Context context = contextRef.get();
            if (context == null)
                return;

            // The dialog is indeterminate and cannot be cancelled, so it stays until onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(context, context.getString(R.string.progress_dialog_title), context.getString(R.string.progress_dialog_text), true, false);
        }

        @Override
        public Throwable doInBackground(Void... voids) {

            Throwable error;
            Context context = contextRef.get();
            if (context == null) {
                error = new IllegalStateException("lost context");
            } else {
                File rootFolder = FileUtils.getWorkFolder(context, "compressed");
                // The file is named after the pack: a pack named Cats gives "Cats -
                // StickerFactory" in the "compressed" work folder.
                tempFile = new File(rootFolder, String.format("%s - StickerFactory", stickerPack.name));
                try {
                    error = null;
                    StickerPackValidator.writeStickerPackZip(context, tempFile, stickerPack);
                } catch (IOException ioException) {
                    // Only an IOException is caught and returned as the error; onPostExecute turns
                    // any error into a toast.
                    error = ioException;
                }
            }

            return error;
        }

        @Override
        public void onPostExecute(Throwable error) {

            Context context = contextRef.get();
            if (context == null)
                return;

            if (progressDialog != null)
                progressDialog.dismiss();

            if (error != null) {
                Toast.makeText(context, context.getString(R.string.temp_file_error), Toast.LENGTH_SHORT).show();
                return;
            }
            Uri uri = Uri.fromFile(tempFile);
            String shareTitle = context.getString(R.string.sharing_title);
            String sourceName = stickerPack.name;

            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri shareUri = uri;
            // From Android N a content URI from the FileProvider is required. The read grant below
            // lets the receiving app open it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                shareUri = FileProvider.getUriForFile(context,
                        "es.calvinex.stickereditor.filecontentprovider", new File(uri.getPath()));
            intent.setType("application/sticker-pack");
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setPackage("com.whatsapp");
            context.startActivity(Intent.createChooser(intent, shareTitle));
        }

    }

    /**
     * Renders the tray images off the main thread. The picked image is saved as a 512 by 512 WEBP
     * at quality 40 into icon_large.webp, then as a 128 by 128 PNG into icon.png, each written
     * first to one temp file and then copied into the pack. The result starts as a lost-context
     * error, becomes a cannot-load error once a context exists, and is cleared only by a step that
     * succeeds.
     */
    public static class CreateTrayIconTask extends AsyncTask<Void, Void, Throwable> {

        public interface ResultCallback {
            void onComplete(Throwable error);
        }

        public final WeakReference<Context> contextRef;
        public final ResultCallback callback;
        public final String packIdentifier;
        public final Uri imageUri;

        public CreateTrayIconTask(Context context, Uri imageUri, String packIdentifier, ResultCallback callback) {
            this.contextRef = new WeakReference<>(context);
            this.imageUri = imageUri;
            this.packIdentifier = packIdentifier;
            this.callback = callback;
        }

        @Override
        public Throwable doInBackground(Void... voids) {

            Throwable error = new IllegalStateException("lost context");
            Context context = contextRef.get();
            if (context != null) {
                error = new IOException("cannot load " + imageUri);
                Bitmap bitmap = StickerPackValidator.loadBitmapFromUri(context, imageUri);
                if (bitmap != null) {
                    Uri outputUri = FileUtils.newTempImageUri(context);
                    // No temp URI means nothing can be written; this case is reported and returned
                    // as an error.
                    if (outputUri != null) {
                        FileUtils.prepareForWrite(outputUri);
                        OutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(outputUri.getPath());
                            StickerPackValidator.saveScaledBitmap(bitmap, outputStream, 512, 512,
                                    ImageView.ScaleType.FIT_CENTER, Bitmap.CompressFormat.WEBP, 40);
                            outputStream.close();
                            StickerPackValidator.copyUriToAsset(context, packIdentifier, "icon_large.webp", outputUri);
                            error = null;
                        } catch (Throwable ioException) {
                            error = ioException;
                        }
                        // Closes the stream when an exception skipped the close call above.
                        FileUtils.closeQuietly(outputStream);
                        // The same temp file is rewritten for the PNG. This step sets error again,
                        // so its outcome is what onPostExecute passes on.
                        try {
                            outputStream = new FileOutputStream(outputUri.getPath());
                            StickerPackValidator.saveScaledBitmap(bitmap, outputStream, 128, 128,
                                    ImageView.ScaleType.FIT_CENTER, Bitmap.CompressFormat.PNG);
                            outputStream.close();
                            StickerPackValidator.copyUriToAsset(context, packIdentifier, "icon.png", outputUri);
                            error = null;
                        } catch (Throwable ioException) {
                            error = ioException;
                        }
                        FileUtils.closeQuietly(outputStream);
                    } else {
                        Bundle message = MessageBuilder.bundleOf("activity",
                                "EditPackFragment", "method", "CreateTrayIconTask::doInBackground");
                        message.putString("message", "outputUri is null");
                        ErrorReporter.getInstance(context).report(message);
                        error = new IllegalStateException("outputUri is null");
                    }
                }
            }

            return error;
        }

        @Override
        public void onPostExecute(Throwable error) {
            // Runs on the main thread, so the callback may touch views.
            if (callback != null)
                callback.onComplete(error);
        }
    }

}
