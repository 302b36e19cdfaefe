/*
 * Shows a list of square images loaded through Glide. Each image is keyed by an ImageCacheKey
 * built from the adapter's group id, the row position and the item's string form. Binding first
 * clears any earlier Glide request on the reused holder, then starts a new load with a shimmer
 * placeholder and sizes the image to itemSize on both sides. The same clearing runs when a view is
 * recycled, and onAttachedToRecyclerView makes a LinearLayoutManager recycle its children on
 * detach so those clears also happen then. Taps on any image go to one listener together with the
 * group id.
 */
package app.dalrotec.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.photostudio.utils.glide.ShimmerPlaceholders;
import com.ixlevia.photostudio.visual.components.OnRecyclerViewItemClickListener;
import com.ixlevia.photostudio.visual.layouts.RoundedFrameLayout;

import java.util.ArrayList;
import java.util.List;

import app.miniature.ListItemViewHolder;
import com.ixlevia.posters.R;
import model.ImageCacheKey;

public class ImageListAdapter<T> extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> implements View.OnClickListener {
    /**
     * Holder for one image cell. unbind cancels the Glide request on its ImageView, so a reused
     * holder does not receive a late image meant for its previous row.
     */
    static class ImageViewHolder extends ListItemViewHolder {
        ImageView imageView;
        /**
         * Copied from the adapter's groupId when the holder is created. A later setGroupId call
         * leaves holders that already exist unchanged.
         */
        int holderGroupId;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
        }

        @Override
        public void unbind() {
            Glide.with(imageView).clear(imageView);
        }
    }

    private int cornerRadius;
    private List<T> items = new ArrayList<>();
    private OnRecyclerViewItemClickListener listener;
    private int groupId;
    private int itemSize;
    private boolean clickDisabled;

    public ImageListAdapter(Context context, int itemSize) {
        this.itemSize = itemSize;
        // Pixel radius, read once here and applied to each inflated root that is a
        // RoundedFrameLayout.
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.imageCornerRadius);
    }

    public void disableTouch() {
        clickDisabled = true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        // Calls onViewRecycled directly so the previous request on this ImageView is cleared
        // before the new one starts.
        onViewRecycled(holder);
        // The first part combines group and row, so group 3 at position 7 gives "3_7"; the second
        // part is the item's toString value.
        ImageCacheKey key = new ImageCacheKey(groupId + "_" + position, items.get(position).toString());
        Glide.with(holder.imageView)
                .load(key).apply(RequestOptions.centerCropTransform())
                .placeholder(ShimmerPlaceholders.createDrawable())
                .into(holder.imageView);
        // Width and height are both set to itemSize, so every cell is square whatever size the
        // layout file gives it.
        holder.imageView.getLayoutParams().width = itemSize;
        holder.imageView.getLayoutParams().height = itemSize;
        holder.imageView.setOnClickListener(this);
        if (clickDisabled) {
            holder.imageView.setOnTouchListener(null);
        }
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = View.inflate(parent.getContext(), R.layout.imageItem, null);
        if (v instanceof RoundedFrameLayout) {
            ((RoundedFrameLayout) v).setCornerRadius(cornerRadius);
        }
        ImageViewHolder viewHolder = new ImageViewHolder(v);
        viewHolder.holderGroupId = groupId;
        return viewHolder;
    }

    @Override
    public void onViewRecycled(@NonNull ImageViewHolder holder) {
        super.onViewRecycled(holder);
        holder.unbind();
    }

    public void setItems(List<T> items) {
        // A null list is ignored and the current items stay. Otherwise the contents are copied
        // into the adapter's own list, so later changes to the caller's list are not seen until
        // setItems is called again.
        if (items == null)
            return;
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Without this, views still attached when the RecyclerView detaches would not pass through
        // onViewRecycled, and their Glide requests would not be cleared.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).setRecycleChildrenOnDetach(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onRecyclerViewItemClick(this, v, 0, groupId);
        }
    }
}
