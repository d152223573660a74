/*
 * Shows a sticker picker: a horizontal strip of category icons above a five-column grid of sticker
 * images, both fed by cursors that background tasks build from the sticker repository. Setting a
 * provider, or the view becoming visible, loads the categories. The first load selects the first
 * category, and selectCategory then starts an ItemLoadTask for that category. The picker keeps
 * only the newest item task in itemsTask and drops results from any other task. Tapping a category
 * reselects it, and tapping a sticker passes its image to the new-sticker listener.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.ui.ProgressBar;
import es.calvinex.stickereditor.ui.SquareFrameLayout;

import java.util.List;

public class StickerPickerView extends FrameLayout implements BackPressHandler {
    
    /**
     * Holds -1 until a category is chosen, so the first selectCategory call never matches it and
     * always starts a load; real ids are list indices from 0 upward.
     */
    public long categoryId = -1L;
    
    public StickerProvider provider;
    
    public ProgressBar progressBar;
    
    public RecyclerView categoryList;
    public RecyclerView itemGrid;
    
    /**
     * Holds the latest item load; selectCategory replaces it and its callback compares results
     * against it to throw away stale ones.
     */
    public ItemLoadTask itemsTask;
    
    public CloseListener closeListener;
    
    public OnNewStickerListener newStickerListener;
    
    public CategoryAdapter.CategoryClickListener categoryClickListener = new CategoryAdapter.CategoryClickListener() {
        @Override
        public void onClick(StickerItem item) {
            // Reselecting the category already shown does nothing, because selectCategory returns
            // early when the id matches.
            StickerPickerView.selectCategory(StickerPickerView.this, item.id);
        }
    };
    
    public ItemAdapter.ItemClickListener itemClickListener = new ItemAdapter.ItemClickListener() {
        @Override
        public void onClick(StickerData item) {
            if (newStickerListener != null) {
                newStickerListener.onStickerChoosen(item);
            }
        }
    };
    
    public StickerPickerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.sticker_picker, this, true);
        
        this.progressBar = findViewById(R.id.progress_bar);
        
        this.itemGrid = findViewById(R.id.item_grid);
        // The span of 5 must agree with the 5 given to GridSpacingDecoration here and to
        // ItemAdapter in selectCategory, which divides the cell size by it.
        this.itemGrid.setLayoutManager(new GridLayoutManager(getContext(), 5));
        this.itemGrid.addItemDecoration(new GridSpacingDecoration(5, getResources()
                .getDimensionPixelSize(R.dimen.grid_spacing), true));
        
        this.categoryList = findViewById(R.id.category_list);
        this.categoryList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        this.categoryList.addItemDecoration(new SpacingDecoration(getResources()
                .getDimensionPixelSize(R.dimen.category_spacing), true));
    }
    
    /**
     * Load Category data
     */
    public final void loadCategories() {
        // Without a provider there is nothing to read from, so the call is a no-op until
        // setStickerProvider supplies one.
        if (provider != null) {
            progressBar.show();
            new CategoryLoadTask(provider, new CategoryLoadTask.CategoriesListener() {
                @Override
                public void onCategoriesLoaded(Cursor itemData) {
                    progressBar.hide();
                    
                    // An empty or null result only hides the progress bar and leaves the strip and
                    // the selection as they were.
                    if (itemData != null && itemData.getCount() != 0) {
                        // A reload after the first one just swaps in the new rows, so the user's
                        // current category stays selected.
                        if (categoryList.getAdapter() != null) {
                            ((CategoryAdapter)categoryList.getAdapter()).swapCursor(itemData);
                        } else {
                            // The first load selects the category in the first row; its id is that
                            // row's list index, so this is category 0.
                            itemData.moveToFirst();
                            StickerItem item = StickerItem.fromCursor(itemData);
                            if (item != null) {
                                selectCategory(StickerPickerView.this, item.id);
                            }
                            categoryList.setAdapter(new CategoryAdapter(getContext(), itemData,
                                    categoryClickListener));
                        }
                    }
                }
            }).execute();
        }
    }
    
    /**
     * Sets the selected category
     */
    public static void selectCategory(final StickerPickerView picker, final long categoryId) {
        // Only a change of category does any work, which keeps repeat taps from restarting the
        // load.
        if (picker.categoryId != categoryId) {
            picker.categoryId = categoryId;
            // An older task for a different category is cancelled, so only the newest request
            // normally reaches onPostExecute.
            if (picker.itemsTask != null && categoryId != picker.itemsTask.categoryId && !picker.itemsTask.isCancelled()) {
                picker.itemsTask.cancel(true);
                // Show progress bar only when category changed 
            }
            picker.progressBar.show();
            // The grid stays hidden until the matching result arrives. It is shown again even when
            // that result is empty.
            picker.itemGrid.setVisibility(GONE);
            // The method is static and takes the picker explicitly, so the callback reads
            // picker.itemsTask when the result arrives rather than a task captured now.
            picker.itemsTask = new ItemLoadTask(picker.provider, categoryId, new ItemLoadTask.ItemsListener() {
                @Override
                public void onItemsLoaded(long categoryId, Cursor itemData) {
                    // This drops a result whose category is not the one the current task was
                    // started for, leaving the progress bar and hidden grid to that newer task.
                    if (categoryId == picker.itemsTask.categoryId) {
                        picker.progressBar.hide();
                        // An empty result empties a grid that shows another category's items.
                        if (itemData != null && (itemData.getCount() != 0 || picker.itemGrid.getAdapter() != null)) {
                            if (picker.itemGrid.getAdapter() != null) {
                                ((ItemAdapter)picker.itemGrid.getAdapter()).swapCursor(itemData);
                            } else {
                                picker.itemGrid.setAdapter(new ItemAdapter(picker.getContext(), itemData, 5, picker.itemClickListener));
                            }
                        }
                        picker.itemGrid.setVisibility(VISIBLE);
                    }
                }
                
            });
            picker.itemsTask.execute();
        }
    }
    
    @Override
    public boolean onBackPressed(Object data) {
        // Returns true even without a close listener, so the back press is always consumed here.
        if (closeListener != null) {
            closeListener.onClose();
        }
        return true;
    }
    
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        // Ancestors also report visibility changes; the check limits reloads to this view itself
        // turning visible, which happens again on every show.
        if (changedView == this && visibility == VISIBLE) {
            loadCategories();
        }
    }
    
    public void setOnCloseListener(CloseListener listener) {
        closeListener = listener;
    }
    
    public void setOnNewStickerListener(OnNewStickerListener listener) {
        newStickerListener = listener;
    }
    
    public void setStickerProvider(StickerProvider provider) {
        // Setting the provider loads the categories right away, so a picker already on screen
        // fills in without waiting for a visibility change.
        this.provider = provider;
        loadCategories();
    }
    
    public static class CategoryLoadTask extends AsyncTask<Void, Void, Cursor> {
        
        public final StickerProvider provider;
        public final CategoriesListener listener;
        
        public CategoryLoadTask(StickerProvider provider, CategoriesListener listener) {
            this.provider = provider;
            this.listener = listener;
        }
        
        @Override
        public Cursor doInBackground(Void... voids) {
            // Runs on a background thread, so the repository read stays off the UI thread; the
            // cursor is handed to the listener in onPostExecute on the UI thread.
            List<StickerRepository.Category> categoryData = StickerRepository.getInstance(provider.getContext()).getCategories();
            MatrixCursor tempCursor = new MatrixCursor(new String[]{"_id", "category_id", "category_icon"});
            if (categoryData != null) {
                for (int i = 0; i < categoryData.size(); i++) {
                    StickerRepository.Category category = categoryData.get(i);
                    // Both _id and category_id are the list position i, so a category id is simply
                    // an index that ItemLoadTask later uses to look the category up again.
                    tempCursor.addRow(new Object[]{(long) i, (long) i, category.icon});
                }
            }
            return tempCursor;
        }
        
        @Override
        public void onPostExecute(Cursor data) {
            super.onPostExecute(data);
            listener.onCategoriesLoaded(data);
        }
        
        public interface CategoriesListener {
            void onCategoriesLoaded(Cursor data);
        }
    }
    
    public static class ItemLoadTask extends AsyncTask<Void, Void, Cursor> {
        
        public final StickerProvider provider;
        public final long categoryId;
        public final ItemsListener listener;
        
        public ItemLoadTask(StickerProvider provider, long categoryId, ItemsListener listener) {
            this.provider = provider;
            this.categoryId = categoryId;
            this.listener = listener;
        }
        
        @Override
        public Cursor doInBackground(Void... voids) {
            List<StickerRepository.Category> categoryData = StickerRepository.getInstance(provider.getContext()).getCategories();
            String[] columns = {"_id", "category_id", "item_id", "item_image"};
            MatrixCursor tempCursor = new MatrixCursor(columns);
            // An id at or beyond the list size yields an empty cursor rather than an out-of-range
            // read.
            if (categoryData != null && categoryData.size() > categoryId) {
                StickerRepository.Category category = categoryData.get((int)categoryId);
                if (category.images != null) {
                    for (int i = 0; i < category.images.length; i++) {
                        // Packs the category index into the high bits and the image index into the
                        // low 16, e.g. category 2, image 3 gives (2 << 16) + 3 = 131075; ids stay
                        // distinct while a category has fewer than 65536 images.
                        long id = (categoryId << 16) + i;
                        tempCursor.addRow(new Object[]{id, categoryId, id, category.images[i]});
                    }
                }
            }
            return tempCursor;
        }
        
        @Override
        public void onPostExecute(Cursor data) {
            super.onPostExecute(data);
            // Reports the id this task was built for, so the listener can tell it apart from a
            // newer request.
            listener.onItemsLoaded(categoryId, data);
        }
        
        public interface ItemsListener {
            void onItemsLoaded(long categoryId, Cursor data);
        }
    }
    
    public static class CategoryAdapter extends CursorRecyclerAdapter {
        
        public final CategoryClickListener categoryClickListener;
        
        public CategoryAdapter(Context context, Cursor data, CategoryClickListener categoryClickListener) {
            super(context, data);
            this.categoryClickListener = categoryClickListener;
        }
        
        @Override
        public RecyclerView.ViewHolder newViewHolder(ViewGroup parent, int viewType) {
            // Cells are squares sized to the shorter side of the strip, e.g. a 1080 by 150 strip
            // gives 150-pixel cells, with the height fixing the square.
            int size = Math.min(parent.getMeasuredHeight(), parent.getMeasuredWidth());
            return ImageHolder.create(parent, size, size, SquareFrameLayout.DimensionMode.HEIGHT);
        }
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor data) {
            ImageHolder holder = (ImageHolder)viewHolder;
            StickerItem item = StickerItem.fromCursor(data);
            // Requests decode at the cell size through ResizeOptions, and skip the disk cache.
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.icon));
            builder.disableDiskCache();
            builder.setResizeOptions(new ResizeOptions(holder.width, holder.height));
            ImageRequest request = builder.build();
            holder.image.setImageRequest(request);
            // The listener captures the item read for this position at bind time, so a recycled
            // holder reports whichever category it shows now.
            holder.itemView.setOnClickListener(v -> categoryClickListener.onClick(item));
        }
        
        public interface CategoryClickListener {
            void onClick(StickerItem item);
        }
    }
    
    public static class ItemAdapter extends CursorRecyclerAdapter {
        
        public final int spanCount;
        public final ItemClickListener itemClickListener;
        
        public ItemAdapter(Context context, Cursor data, int spanCount, ItemClickListener itemClickListener) {
            super(context, data);
            this.spanCount = spanCount;
            this.itemClickListener = itemClickListener;
        }
        
        @Override
        public RecyclerView.ViewHolder newViewHolder(ViewGroup parent, int viewType) {
            // One fifth of the shorter side of the grid, e.g. a 600 by 1000 grid gives 600 / 5 =
            // 120-pixel squares, with the width fixing the square.
            int size = Math.min(parent.getMeasuredHeight(), parent.getMeasuredWidth()) / spanCount;
            return ImageHolder.create(parent, size, size, SquareFrameLayout.DimensionMode.WIDTH);
        }
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor data) {
            ImageHolder holder = (ImageHolder)viewHolder;
            StickerData item;
            if (data.getCount() == 0 || data.isAfterLast()) {
                item = null;
            } else {
                item = new StickerData();
                // the id columns are read but only the image is kept
                data.getLong(data.getColumnIndexOrThrow("_id"));
                data.getLong(data.getColumnIndexOrThrow("category_id"));
                data.getLong(data.getColumnIndexOrThrow("item_id"));
                item.image = data.getString(data.getColumnIndexOrThrow("item_image"));
            }
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.image));
            builder.disableDiskCache();
            builder.setResizeOptions(new ResizeOptions(holder.width, holder.height));
            ImageRequest request = builder.build();
            holder.image.setImageRequest(request);
            // The click hands over a StickerData that holds only the image string.
            holder.itemView.setOnClickListener(v -> itemClickListener.onClick(item));
        }
        
        public interface ItemClickListener {
            void onClick(StickerData item);
        }
    }
    
    public static class ImageHolder extends RecyclerView.ViewHolder {
        
        public SimpleDraweeView image;
        public final int width;
        public final int height;
        
        /**
         * Expects the drawee as the first child of the layout, as create adds it; width and height
         * are kept for the resize options used on each bind.
         */
        public ImageHolder(SquareFrameLayout itemView, int width, int height) {
            super(itemView);
            this.width = width;
            this.height = height;
            this.image = (SimpleDraweeView)itemView.getChildAt(0);
        }
        
        public static ImageHolder create(ViewGroup parent, int width, int height, SquareFrameLayout.DimensionMode mode) {
            SquareFrameLayout layout = new SquareFrameLayout(parent.getContext());
            layout.setDimension(mode);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Resources res = parent.getResources();
            GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(res);
            // The image is fitted whole inside the square cell, keeping its aspect ratio instead
            // of cropping.
            hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            GenericDraweeHierarchy hierarchy = hierarchyBuilder.build();
            SimpleDraweeView image = new SimpleDraweeView(parent.getContext(), hierarchy);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return new ImageHolder(layout, width, height);
        }
    }
    
    /**
     * Supplies the Context from which both load tasks obtain the sticker repository.
     */
    public interface StickerProvider {
        
        Context getContext();
    }
    
    /**
     * Called on the UI thread when a sticker in the grid is tapped.
     */
    public interface OnNewStickerListener {
        
        void onStickerChoosen(StickerData data);
    }
}
