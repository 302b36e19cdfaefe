/*
 * Shows a selectable grid or strip of gradient thumbnails held as a list of Miniature items. Each
 * row's view id is set to the item's id, and selection is tracked by that id rather than by index.
 * A bound cell takes one of three forms: a tinted "none" icon, a pinned entry drawn from a
 * resource that GradientManager resolves, or an image loaded through Glide from the item's model.
 * Every list change, including adding pinned or "none" entries, goes through setGradients, which
 * diffs the old and new lists and dispatches granular updates.
 */
package app.dalrotec.list;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixlevia.photostudio.data.GradientTexture;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.utils.GradientManager;
import com.ixlevia.photostudio.utils.ListDiffCallback;
import com.ixlevia.photostudio.utils.glide.GlideImageLoader;
import com.ixlevia.photostudio.visual.components.GradientListItemPreview;

import app.context.StudioLib;
import model.ImageModel;
import com.ixlevia.posters.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GradientListAdapter extends SelectableAdapter<GradientListAdapter.GradientHolder> {
    /**
     * Used both as the card margin and as its padding, in pixels.
     */
    private int itemMargin;
    private boolean showNone = false;
    private int highlightColor;
    /**
     * Replaced as a whole by setGradients and never mutated in place by this class.
     */
    private List<Miniature> gradients = new Vector<>();
    /**
     * Ids shown as pinned; onSelectionChanged assumes they occupy the first positions of the list.
     */
    private List<Integer> pinnedIds = new Vector<>();
    private boolean roundedCorners = false;
    /**
     * One LayoutParams instance shared by every holder created, giving square cells of itemSize
     * centred in their parent.
     */
    private FrameLayout.LayoutParams itemLayoutParams;

    public GradientListAdapter(Context context, int itemSize) {
        super(context);
        itemMargin = StudioLib.getTopBarHeight() * 2;
        itemLayoutParams = new FrameLayout.LayoutParams(itemSize, itemSize);
        itemLayoutParams.gravity = Gravity.CENTER;

        highlightColor = context.getResources().getColor(R.color.highlight);
    }

    public GradientListAdapter(Context context, int itemSize, boolean loadAll) {
        this(context, itemSize);
        // Overrides the margin set by the delegated constructor with a quarter of that value: a 40
        // px top bar gives 20 px here instead of 80 px.
        itemMargin = StudioLib.getTopBarHeight() / 2;
        if (loadAll) {
            // Without loadAll the list stays empty until setGradients, setPinnedIds or setShowNone
            // fills it.
            gradients = GradientManager.getInstance().getAllGradients();
        }
    }

    public GradientListAdapter(Context context, Vector<Miniature> gradients, int itemSize) {
        super(context);
        this.gradients = gradients;
        itemMargin = StudioLib.getTopBarHeight() * 2;
        itemLayoutParams = new FrameLayout.LayoutParams(itemSize, itemSize);
        itemLayoutParams.gravity = Gravity.CENTER;

        highlightColor = context.getResources().getColor(R.color.highlight);
    }

    public GradientListAdapter(Context context, Vector<Miniature> gradients, int itemSize, boolean isExtended) {
        this(context, gradients, itemSize);
        // When isExtended is true, adds the "none" entry at index 0 through a diff.
        setShowNone(isExtended);
    }

    public GradientListAdapter(Context context, Vector<Miniature> gradients, Vector<Integer> pinnedIds, int itemSize) {
        this(context, gradients, itemSize);
        setPinnedIds(pinnedIds);
    }

    /**
     * Linear scan by id; an id not in the list yields 0, the same as the first item's index.
     */
    @Override
    public int getPositionOf(int miniatureId) {
        int index = 0;

        for (Miniature miniature : gradients) {
            if (miniature.getId() == miniatureId) {
                return index;
            }
            index++;
        }

        return 0;
    }

    /**
     * selectedPosition holds an item id, since onSelectionChanged compares it with view ids, so
     * this maps it to a list index.
     */
    public int getSelectedPosition2() {
        return getPositionOf(selectedPosition);
    }

    @Override
    public GradientHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View cellLayout = View.inflate(context, R.layout.gradientItemLayout, null);

        GradientHolder holder = new GradientHolder(cellLayout);
        holder.itemView.setOnClickListener(this);

        holder.itemView.setLayoutParams(itemLayoutParams);

        final FrameLayout.LayoutParams cardViewParams = (FrameLayout.LayoutParams) holder.cardView.getLayoutParams();
        cardViewParams.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
        holder.cardView.setPadding(itemMargin, itemMargin, itemMargin, itemMargin);
        // Read only here, so enabling rounded corners affects only holders created afterwards.
        if (roundedCorners) {
            holder.cardView.setRadius(holder.itemView.getResources().getDimensionPixelSize(R.dimen.cornerRadius));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final  GradientHolder holder, int position) {
        // The id is stored on both the cell and the preview so selection checks can recover the
        // item without its position; the tag keeps the bind-time position.
        final int id = (int) getItemId(position);
        holder.itemView.setId(id);
        holder.gradientPreview.setId(id);
        holder.itemView.setTag(position);
        // Removes any tint left from a recycled "none" cell before the branch below decides
        // whether to apply it again.
        clearTint(holder.gradientPreview);

        if (id == R.id.noneItem) {
            holder.gradientPreview.setImageResource(R.drawable.noneItemIcon);
            applyTint(holder.gradientPreview);
        } else if (pinnedIds.contains(id)) {
            holder.gradientPreview.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.gradientPreview.setImageResource(GradientManager.getTypeNameResId(id));
        } else {
            ImageModel model = gradients.get(position).getModel();
            if (model != null) {
                GlideImageLoader.loadWithView(model, holder.gradientPreview);
            }
        }
        onSelectionChanged(holder, position);
    }

    @Override
    public void onSelectionChanged(@NonNull GradientHolder holder, int position) {
        int currentCellId = holder.itemView.getId();
        // The position check keeps the highlight off the leading pinned slots even when their id
        // is selected; with two pinned ids, positions 0 and 1 never highlight.
        if (selectedPosition == currentCellId && position >= pinnedIds.size()) {
            // Rounded cards show a separate indicator view; square cards paint the preview
            // background instead.
            if (roundedCorners) {
                holder.selectionIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.gradientPreview.setBackgroundColor(highlightColor);
            }
        } else {
            holder.selectionIndicator.setVisibility(View.GONE);
            holder.gradientPreview.setBackgroundColor(Color.TRANSPARENT);
        }

        // Custom gradients also carry a selected flag on the preview view itself.
        if (GradientManager.isCustomId(currentCellId)) {
            holder.gradientPreview.selected = selectedPosition == currentCellId;
        }
    }

    @Override
    public void onViewRecycled(@NonNull GradientHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any pending Glide load so a reused holder does not receive an earlier item's
        // image.
        holder.clearImage();
    }

    @Override
    public int getItemCount() {
        return gradients.size();
    }

    @Override
    public long getItemId(int position) {
        return gradients.get(position).getId();
    }

    public void enableRoundedCorners() {
        this.roundedCorners = true;
    }

    public void setGradients(List<Miniature> gradients) {
        // The diff is computed before the field is replaced, and the field is replaced before
        // dispatch, so callbacks triggered by the dispatch read the new list.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ListDiffCallback<>(this.gradients, gradients));
        this.gradients = gradients;
        result.dispatchUpdatesTo(this);
    }

    public void setPinnedIds(Vector<Integer> pinnedIds) {
        this.pinnedIds = pinnedIds;
        // Works on a copy so the old list stays intact for the diff in setGradients.
        List<Miniature> newItems = new ArrayList<>(gradients);
        for (int i = 0; i < pinnedIds.size(); i++) {
            Miniature pinned = new GradientTexture(pinnedIds.get(i), null);
            if (!newItems.contains(pinned)) {
                // Inserting at i keeps pinned ids in their given order at the front: pinned [7, 9]
                // over [a, b] gives [7, 9, a, b]. An id already equal to an entry in the list is
                // not inserted again.
                newItems.add(i, pinned);
            }
        }
        setGradients(newItems);
    }

    public void setShowNone(boolean showNone) {
        this.showNone = showNone;
        // A placeholder with the reserved noneItem id and no model, located in the list by
        // equality.
        Miniature none = new GradientTexture(R.id.noneItem, null);
        if (showNone) {
            // Each branch is a no-op when the list already matches the requested state, so
            // repeated calls dispatch nothing.
            if (gradients.indexOf(none) == -1) {
                List<Miniature> newItems = new ArrayList<>(gradients);
                newItems.add(0, none);
                setGradients(newItems);
            }
        } else {
            if (gradients.indexOf(none) != -1) {
                List<Miniature> newItems = new ArrayList<>(gradients);
                newItems.remove(none);
                setGradients(newItems);
            }
        }
    }

    static class GradientHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        GradientListItemPreview gradientPreview;
        ImageView selectionIndicator;

        GradientHolder(final View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            gradientPreview = itemView.findViewById(R.id.preview);
            selectionIndicator = itemView.findViewById(R.id.selectionIndicator);
        }

        public void clearImage() {
            if (!StudioLib.isContextGone(gradientPreview.getContext())) {
                // Skipped when the context is gone, since Glide.with rejects a destroyed activity.
                Glide.with(gradientPreview).clear(gradientPreview);
            }
        }
    }
}
