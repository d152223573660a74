/*
 * A horizontal strip of round color swatches built from the R.array.colorPickerValues resource,
 * where a tap marks one swatch as selected and reports its color to an optional listener. initView
 * wires a RecyclerView with a horizontal LinearLayoutManager to the inner ColorAdapter, which
 * binds each array position to a ColorCircleView. The shared field selectedColor decides which
 * swatches draw an opaque white ring rather than a translucent one. setSelectedColor refreshes the
 * affected rows, and the adapter reads the field again when it rebinds them.
 */
package es.calvinex.stickereditor.editor.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.calvinex.stickereditor.R;
import unnamed.SpacingDecoration;

@SuppressWarnings("ResourceType")
public class ColorPicker extends FrameLayout {

    public RecyclerView recyclerView;
    public ColorAdapter adapter;
    /**
     * Loaded once in initView, and adapter positions are indices into this array.
     */
    public @ColorInt int[] colors;

    /**
     * Compared by value, so if the array holds the same color twice, both swatches show as
     * selected. It stays 0 until setSelectedColor is called.
     */
    public @ColorInt int selectedColor;
    public @Nullable OnColorChangedListener listener;

    public ColorPicker(Context context) {
        super(context);
        initView();
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Called from every constructor, so each picker owns its own RecyclerView and adapter.
     */
    public final void initView() {
        Resources resources = getResources();

        colors = resources.getIntArray(R.array.colorPickerValues);
        recyclerView = new RecyclerView(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        adapter = new ColorAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // With no item animator, notifyItemChanged rebinds the row in place instead of
        // cross-fading between the old and new item views.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new SpacingDecoration(resources.getDimensionPixelSize(R.dimen.color_picker_spacing), true));
        addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public @ColorInt int getSelectedColor() {
        return selectedColor;
    }

    public void setOnColorChangedListener(@Nullable OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the rows of both the old and the new color before the field changes. The rebind
     * happens on a later layout pass, when selectedColor already holds the new value. For example,
     * if red is at 2 and blue is at 5, switching from red to blue refreshes rows 2 and 5. A color
     * that is not in the array only clears the old ring. This method does not call the listener.
     */
    public void setSelectedColor(@ColorInt int selectedColor) {
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == this.selectedColor) {
                adapter.notifyItemChanged(i);
            }
            if (colors[i] == selectedColor) {
                adapter.notifyItemChanged(i);
            }
        }

        this.selectedColor = selectedColor;
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {

        public ColorViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Extends the raw Adapter type, so the holder and its item view are cast back to their
     * concrete types in both callbacks.
     */
    public class ColorAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return colors.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ColorViewHolder colorViewHolder = (ColorViewHolder) viewHolder;
            int color = colors[i];
            ((ColorCircleView) colorViewHolder.itemView).setColor(color);
            ((ColorCircleView) colorViewHolder.itemView).setSelected(selectedColor == color);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The click handler reads the color from the view at click time, so it stays correct
            // after the holder is recycled and rebound to another position.
            final ColorViewHolder holder = new ColorViewHolder(new ColorCircleView(viewGroup.getContext()));
            holder.itemView.setOnClickListener(view -> {
                setSelectedColor(((ColorCircleView) holder.itemView).getColor());

                // Runs after the selection has been updated, and only for taps, never for
                // programmatic calls.
                if (listener != null) {
                    listener.onColorChanged(ColorPicker.this, ((ColorCircleView) holder.itemView).getColor());
                }
            });

            return holder;
        }
    }

    public static class ColorCircleView extends View {

        public @ColorInt  int color;
        public Paint fillPaint, strokePaint;
        public boolean selected;

        public ColorCircleView(Context context) {
            super(context);

            // Makes sure onDraw is called for this view.
            setWillNotDraw(false);

            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.circle_stroke_size));
            strokePaint.setAntiAlias(false);
            strokePaint.setColor(Color.WHITE);
        }

        public @ColorInt int getColor() {
            return color;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Integer division happens before the value is widened to float. For example, a width
            // of 45 gives a radius of 22.0.
            float radius = Math.min(getWidth(), getHeight()) / 2;
            int centerX = getWidth() / 2;
            int centerY = getHeight() / 2;

            canvas.drawCircle(centerX, centerY, radius, fillPaint);

            strokePaint.setColor(selected ? Color.WHITE : 0x80FFFFFF);

            // The ring is inset by half the stroke width so the whole stroke stays inside the
            // filled circle. For example, with radius 22 and stroke 4, the ring is drawn at 20 and
            // covers 18 to 22.
            canvas.drawCircle(centerX, centerY, radius - strokePaint.getStrokeWidth() / 2f, strokePaint);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // square item, sized by its height
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        }

        public void setColor(@ColorInt int color) {
            // The fill paint is only recolored and the view only redrawn when the value differs
            // from the cached one.
            if (this.color != color) {
                this.color = color;
                fillPaint.setColor(this.color);

                invalidate();
            }
        }

        @Override
        public void setSelected(boolean selected) {
            // Keeps its own flag and redraws only when the value actually changes.
            if (this.selected != selected) {
                this.selected = selected;
                invalidate();
            }
        }
    }

    public interface OnColorChangedListener {
        void onColorChanged(@NonNull ColorPicker colorPicker, @ColorInt int color);
    }
}
