/*
 * Base adapter for single-selection lists: it keeps the selected position, routes clicks to an
 * OnRecyclerViewItemClickListener and turns selection changes into partial binds. Subclasses map
 * positions with getPositionOf and update one holder in onSelectionChanged. setSelectedPosition
 * notifies the old and new rows with SELECTION_PAYLOAD, and the payload bind then calls only
 * onSelectionChanged.
 */
package app.dalrotec.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.photostudio.visual.components.OnRecyclerViewItemClickListener;

import androidx.appcompat.content.res.AppCompatResources;

import com.ixlevia.posters.R;

import java.util.List;

public abstract class SelectableAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> implements View.OnClickListener, View.OnTouchListener {
    /**
     * -1 means nothing is selected.
     */
    protected int selectedPosition = -1;
    protected OnRecyclerViewItemClickListener listener;
    protected Context context;

    protected ColorStateList tintList;

    public SelectableAdapter(Context c) {
        context = c;

        // A context that implements the listener interface becomes the listener without a setter
        // call.
        if (c instanceof OnRecyclerViewItemClickListener) {
            listener = (OnRecyclerViewItemClickListener) c;
        }
    }

    public void clearListener() {
        listener = null;
    }

    @Override
    public abstract void onBindViewHolder(@NonNull T holder, int position);

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void onSelectionChanged(@NonNull T holder, int position) {}

    public abstract int getPositionOf(int position);

    protected void clearTint(ImageView iv) {
        ImageViewCompat.setImageTintList(iv, null);
    }

    protected void applyTint(ImageView iv) {
        // The tint list is loaded on first use and reused afterwards.
        if (tintList == null) {
            tintList = AppCompatResources.getColorStateList(context, R.color.selectableTint);
        }

        ImageViewCompat.setImageTintList(iv, tintList);
        iv.setSelected(false);
    }

    public void setListener(OnRecyclerViewItemClickListener onRecyclerViewItemClickListener) {
        listener = onRecyclerViewItemClickListener;
    }

    public void setSelectedPosition(int position) {
        // Example: with 2 selected and an identity mapping, selecting 5 stores 5 and rebinds rows
        // 5 and 2; a mapped position below 0 is not notified.
        int newPosition = getPositionOf(position);
        int prevPosition = getPositionOf(selectedPosition);

        selectedPosition = position;
        if (newPosition > -1) {
            notifyItemChanged(newPosition, "SELECTION_PAYLOAD");
        }

        if (prevPosition > -1) {
            notifyItemChanged(prevPosition, "SELECTION_PAYLOAD");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull T holder, int position, @NonNull List<Object> payloads) {
        // A full bind runs only without payloads; with payloads, only SELECTION_PAYLOAD acts, and
        // it leaves the rest of the row untouched.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (final var payload : payloads) {
                if ("SELECTION_PAYLOAD".equals(payload)) {
                    onSelectionChanged(holder, position);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Reads the position from an Integer tag set in bind; a view without a tag reports
            // position 0.
            int position = v.getTag() == null ? 0 : (int) v.getTag();
            listener.onRecyclerViewItemClick(this, v, position, v.getId());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so touch events are not consumed.
        return false;
    }

}
