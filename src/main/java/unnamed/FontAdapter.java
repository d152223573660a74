/*
 * Shows each font as a dark grid cell whose FancyTextView preview renders the shared text in that
 * font's TextArt. create builds one art per font name. onBindViewHolder swaps the holder's art,
 * sets the text and asks FontPicker for the typeface asynchronously. A tap passes the bound art to
 * onFontSelectListener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The font/art grid of the fancy text editor: one cell per font, previewing the adapter's text in
 * that font's art; a tap reports the art.
 */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.Holder> {
    public final FontPicker fontPicker;
    public final TextArt[] arts;
    public final int cellHeight;
    public FontSelectListener onFontSelectListener;
    /**
     * The text every preview shows; a change appears only in cells bound after it.
     */
    public String text = "";

    public FontAdapter(FontPicker fontPicker, TextArt[] arts, int cellHeight) {
        this.fontPicker = fontPicker;
        this.arts = arts;
        this.cellHeight = cellHeight;
    }

    /** One white, shadowed art per font; cells are cellDp high. */
    public static FontAdapter create(Context context, FontPicker fontPicker, int cellDp, String[] fonts) {
        TextArt[] arts = new TextArt[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            TextArt art = new TextArt();
            art.fontName = fonts[i];
            art.flags |= 1;
            art.textColor = Color.WHITE;
            art.shadowRadius = 0.08f;
            art.shadowColor = Color.BLACK;
            art.shadowDy = 0.1f;
            art.flags |= 2;
            art.prepare();
            arts[i] = art;
        }
        return new FontAdapter(fontPicker, arts,
                Math.round(cellDp * context.getResources().getDisplayMetrics().density));
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout cell = new FrameLayout(parent.getContext());
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
        cell.setBackgroundColor(0xFF424242);
        FancyTextView preview = new FancyTextView(parent.getContext());
        preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        preview.setMaxLines(2);
        preview.setGravity(Gravity.CENTER);
        cell.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return new Holder(cell, preview);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        TextArt art = arts[position];
        // A recycled holder still carries its previous art, which must be detached before the new
        // one is attached.
        if (holder.art != null) {
            holder.preview.detachArt(holder.art);
        }
        holder.art = art;
        holder.preview.setText(text);
        holder.preview.attachArt(art);
        fontPicker.getTypeface(art.fontName, (name, typeface, t) -> {
            // The callback may arrive after the holder has been rebound to another font, so the
            // typeface is applied only while this art is still bound.
            if (holder.art == art && typeface != null) {
                holder.preview.setTypeface(typeface);
            }
        });
        // The listener is read at tap time, so a listener set after binding still receives the
        // tap.
        holder.itemView.setOnClickListener(v -> {
            if (onFontSelectListener != null) {
                onFontSelectListener.onArtSelected(art);
            }
        });
    }

    @Override
    public int getItemCount() {
        return arts.length;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final FancyTextView preview;
        /**
         * The art currently attached to preview; null until the first bind.
         */
        public TextArt art;

        public Holder(FrameLayout cell, FancyTextView preview) {
            super(cell);
            this.preview = preview;
        }
    }

    public interface FontSelectListener {
        void onArtSelected(TextArt art);
    }
}
