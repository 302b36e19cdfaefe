/*
 * Shows a fixed palette of colour swatches in a RecyclerView and marks one as selected, building
 * on SelectableAdapter's selection and click handling. The constructor turns the chosen palette
 * into one ColorDrawable per entry. Bind paints a swatch with its drawable under a selector
 * overlay, and a selection change only toggles the image's selected state. Each item view carries
 * its position as tag and this adapter as click listener, which is what SelectableAdapter.onClick
 * reads.
 */
package app.dalrotec.list;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.posters.R;

public class ColorListAdapter extends SelectableAdapter<ColorListAdapter.ColorViewHolder> {
    private final static int[] PALETTE_DEFAULT = new int[] {
            0xFFFF0000,         // 0
            0xFFF26B00,         // 1
            0xFFFFDD46,         // 2
            0xFF88BF01,         // 3
            0xFF01A1FF,         // 4
            0xFF8E4DB5,         // 5
            0xFFFE54B1,         // 6
            0xFF404040,
    };

    private final static int[] PALETTE_ALT = new int[] {
            0xFF404040,         // 0
            0xFFFFDD46,         // 1
            0xFFF26B00,         // 2
            0xFFFF0000,         // 3
            0xFFFE54B1,         // 4
            0xFF8E4DB5,         // 5
            0xFF01A1FF,         // 6
            0xFF88BF01,         // 7
    };

    /**
     * One drawable per palette entry, created once and reused on every bind of that position; its
     * length fixes the item count.
     */
    private final Drawable[] swatches;

    public ColorListAdapter(Context context, int theme) {
        super(context);

        // Theme 0 picks PALETTE_DEFAULT; any other value, such as 1 or -1, picks PALETTE_ALT.
        int[] palette = theme == 0 ? PALETTE_DEFAULT : PALETTE_ALT;

        swatches = new Drawable[palette.length];
        for (int i = 0; i < palette.length; i++) {
            final int color = palette[i];
            swatches[i] = new ColorDrawable(color);
        }
    }

    @Override
    public int getPositionOf(int position) {
        // Positions map to themselves, since every swatch sits at its palette index.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
        // The Integer tag is what SelectableAdapter.onClick reads back as the clicked position.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);

        holder.imageView.setBackground(swatches[position]);
        holder.imageView.setImageResource(R.drawable.swatchSelector);

        // Applies the current selection during a full bind, so a recycled view doesn't keep a
        // stale selected state.
        onSelectionChanged(holder, position);
    }

    @NonNull
    @Override
    public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.color_item, parent, false);
        return new ColorViewHolder(v);
    }

    @Override
    public void onSelectionChanged(@NonNull ColorViewHolder holder, int position) {
        holder.imageView.setSelected(selectedPosition == position);
    }

    @Override
    public int getItemCount() {
        return swatches.length;
    }

    static class ColorViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        ColorViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.image);
        }
    }

}
