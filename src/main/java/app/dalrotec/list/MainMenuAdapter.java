/*
 * Shows main-menu entries as icon-and-title cells and lets entries be hidden and shown again
 * without losing their starting order. A copy of the starting list is kept. removeItem and
 * addItemById each build a new list, from the current list or the starting one, and hand it to
 * updateItems. updateItems diffs the old list against the new one, so RecyclerView animates only
 * the rows that changed. Binding sets the icon, a cached wrapped title and the entry's highlight,
 * and uses the item id as the view id. Taps reach the inherited listener through onClick.
 */
package app.dalrotec.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.photostudio.data.MainMenuItem;
import com.ixlevia.photostudio.utils.ListDiffCallback;
import com.ixlevia.photostudio.utils.TextWrapper;
import com.ixlevia.photostudio.visual.components.ImageTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.ixlevia.posters.R;
import highlight.HighlightManager;

public class MainMenuAdapter extends SelectableAdapter<MainMenuAdapter.MenuViewHolder> {
    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        ImageTextView menuItemView;
        View itemContainer;

        MenuViewHolder(View itemView) {
            super(itemView);
            menuItemView = itemView.findViewById(R.id.menuItem);
            itemContainer = itemView.findViewById(R.id.highlightContainer);
        }
    }

    private final String logTag;
    private List<MainMenuItem> items;
    /**
     * Snapshot of the constructor's list that is never changed. It fixes the order used when an
     * entry is added back.
     */
    private final List<MainMenuItem> originalItems;

    public MainMenuAdapter(Context context, List<MainMenuItem> items) {
        super(context);
        logTag = getClass().getSimpleName();
        this.items = items;
        originalItems = new ArrayList<>(this.items);
    }

    @Override
    public int getPositionOf(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemId() == id)
                return i;
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int findItemPosition(int id) {
        return indexOfItemId(items, id);
    }

    public int indexOfItemId(List<MainMenuItem> objects, int id) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i).getItemId() == id)
                return i;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        MainMenuItem item = items.get(position);
        holder.itemView.setSelected(selectedPosition == item.getItemId());

        holder.menuItemView.setId(item.getItemId());
        holder.menuItemView.setImageResource(item.getIconRes());
        AppCompatTextView tv = holder.menuItemView.getTextView();
        // getCachedText is keyed by the title resource and given a supplier that wraps the title
        // for this TextView.
        tv.setText(TextWrapper.getCachedText(item.getTitleRes(), () -> TextWrapper.wrapText(tv, item.getTitleRes())));
        HighlightManager.getInstance().applyHighlight(holder.itemContainer, logTag, item.getItemId());
        // The item id is set both on the icon view and on the row itself.
        holder.itemView.setId(item.getItemId());
        holder.itemView.setOnClickListener(this);
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = View.inflate(context, R.layout.mainMenuItem, null);
        return new MenuViewHolder(v);
    }

    @Override
    public void onSelectionChanged(@NonNull MenuViewHolder holder, int position) {
        MainMenuItem item = items.get(position);
        holder.itemView.setSelected(selectedPosition == item.getItemId());
    }

    public void removeItem(int id) {
        int position = findItemPosition(id);
        if (position == -1)
            return;

        // A copy is edited so the current list stays intact as the old side of the diff in
        // updateItems.
        List<MainMenuItem> removedItems = new ArrayList<>(items);
        removedItems.remove(position);
        // apply changes to the RecyclerView
        updateItems(removedItems);
    }

    public int addItemById(int id) {
        // Returns -1 and changes nothing if the id is already shown.
        if (findItemPosition(id) > -1)
            return - 1;

        // Start list A,B,C,D with A and D shown: adding C keeps A and D (shown) and C (requested)
        // and drops B. The result is A,C,D and the method returns 1. Membership is tested with
        // contains, so it relies on MainMenuItem equality.
        List<MainMenuItem> newItems = new ArrayList<>(originalItems);
        Iterator<MainMenuItem> iterator = newItems.iterator();
        while (iterator.hasNext()) {
            MainMenuItem item = iterator.next();
            if (item.getItemId() != id && !items.contains(item)) {
                iterator.remove();
            }
        }
        int position = indexOfItemId(newItems, id);
        // apply changes to the RecyclerView
        updateItems(newItems);
        return position;
    }

    public void updateItems(List<MainMenuItem> newItems) {
        // The diff must be computed while items still holds the old list. items is then replaced
        // before dispatch, so rows rebound during dispatch read the new list.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ListDiffCallback<>(items, newItems));

        items = newItems;
        diffResult.dispatchUpdatesTo(this);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getItemId();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int position = v.getTag() == null ? 0 : (int) v.getTag();
            listener.onRecyclerViewItemClick(this, v, position, v.getId());
        }
    }
}
