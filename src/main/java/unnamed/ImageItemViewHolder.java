/*
 * Binds the header cell of a pack's sticker list and wires its two buttons to the EditPackFragment
 * that owns the list. The fragment is reached by walking from the listener to its adapter, then to
 * the adapter's selection listener and that listener's owner. So the listener passed in must be a
 * StickerPackAdapter.AdapterImageListener whose adapter holds an
 * EditPackFragment.EditPackSelectionListener, or the casts throw ClassCastException. One button
 * asks the fragment to request an image, and the other opens a PackInfoDialog filled with the
 * pack's current name and publisher.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import es.calvinex.stickereditor.R;

public class ImageItemViewHolder extends RecyclerView.ViewHolder {

    public SimpleDraweeView image;

    public TextView title;

    public TextView subtitle;

    public final View addView;

    public interface ImageItemListener {
    }

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches item views itself.
     */
    public static ImageItemViewHolder create(ViewGroup parent, ImageItemListener listener) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(2131492923, parent, false);
        return new ImageItemViewHolder(view, listener);
    }

    public ImageItemViewHolder(View itemView, final ImageItemListener listener) {
        super(itemView);
        image = (SimpleDraweeView) itemView.findViewById(2131296595);
        title = itemView.findViewById(2131296472);
        subtitle = itemView.findViewById(2131296471);
        addView = itemView.findViewById(R.id.add);
        itemView.findViewById(2131296596).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, both buttons do nothing.
                if (listener != null) {
                    EditPackFragment.requestImage(((EditPackFragment.EditPackSelectionListener) ((StickerPackAdapter.AdapterImageListener) listener).owner.selectionListener).owner, 255);
                }
            }
        });
        itemView.findViewById(2131296449).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               if (listener != null) {
                   EditPackFragment owner = ((EditPackFragment.EditPackSelectionListener) ((StickerPackAdapter.AdapterImageListener) listener).owner.selectionListener).owner;
                   // Until the fragment has a sticker pack, the info button does nothing.
                   if (owner.stickerPack != null) {
                       PackInfoDialog dialog = PackInfoDialog.newInstance(owner.stickerPack.name, owner.stickerPack.publisher, owner.getString(2131820652));
                       // Targeting the fragment lets the dialog reach it through
                       // getTargetFragment.
                       dialog.setTargetFragment(owner,0x6000);
                       dialog.show(owner.getFragmentManager(),null);

                   }
               }
           }
       });
    }
}
