/*
 * Lays out a vertical list of sections, each made of a header and a single row that hosts its own
 * nested RecyclerView of the section's ContentItems. A section's checked flag picks a
 * non-scrolling grid for that row; otherwise the row is a horizontal strip. The nested
 * ItemListAdapter is rebuilt on every full bind, while partial updates arrive as int-array
 * payloads and are forwarded to it. Sections are added and removed by copying the list, mutating
 * it and diffing old against new, with a per-section counter as the stable id. A shared payload
 * object set through setPayload is handed to the nested adapters of expanded sections, so it must
 * be set before those rows bind.
 */
package app.dalrotec.list;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.utils.ListDiffCallback;
import com.ixlevia.photostudio.utils.WrapItemFunction;
import com.ixlevia.photostudio.visual.components.AddOnsDirectAction;

import app.context.StudioLib;
import app.listeners.BillingListener;
import com.ixlevia.posters.R;
import app.ui.adapters.BaseSectionAdapter;
import app.ui.adapters.BaseViewHolder;
import app.ui.decor2.GridSpacingDecoration;
import app.ui.decor2.LinearSpacingDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class SectionAdapter extends BaseSectionAdapter<SectionAdapter.HeaderHolder, SectionAdapter.ItemsHolder> {
    private List<Section> sections;
    /**
     * Reused buffer returned by findPositions; each call clears it, so a caller still holding an
     * earlier result sees it change.
     */
    private List<Pair<Integer, Integer>> positions;
    private Context context;
    /**
     * Both decorations are single instances shared by every nested row; setupRecycler removes the
     * old one before adding another.
     */
    private RecyclerView.ItemDecoration linearDecoration;
    private RecyclerView.ItemDecoration gridDecoration;

    private Object payload;

    private int spanCount;

    /**
     * Only ever incremented, so each inserted section gets a distinct id even after removals.
     */
    private int sectionCounter;

    public SectionAdapter(Context context) {
        this.context = context;
        this.sections = new ArrayList<>();
        this.positions = new ArrayList<>();
        // Stable ids come from getSectionId, which returns the section's counter id, not its list
        // position.
        this.setHasStableIds(true);

        spanCount = context.getResources().getInteger(R.integer.gridSpanCount);
        int spaceSize = context.getResources().getDimensionPixelSize(R.dimen.itemSpacing);
        linearDecoration = new LinearSpacingDecoration(spaceSize, 0);
        gridDecoration = new GridSpacingDecoration(spaceSize);
    }

    /**
     * Scrolling is disabled in both directions so the grid is laid out at full size inside the
     * outer list instead of scrolling on its own.
     */
    private RecyclerView.LayoutManager createGridLayoutManager(Context context, int spanCount) {
        return new GridLayoutManager(context, spanCount) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
    }

    /**
     * Only horizontal scrolling is allowed, leaving vertical gestures to the outer list.
     */
    private RecyclerView.LayoutManager createLinearLayoutManager(Context context) {
        return new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
    }

    public void insertSection(int sectionIndex, @NonNull List<ContentItem> items, int titleResId, boolean checked, boolean collapsed, boolean expanded) {
        // The copy holds the state before the insert, since the insert below mutates sections in
        // place.
        List<Section> oldList = new ArrayList<>(sections);
        Section section = new Section(sectionCounter++, items, titleResId, checked, collapsed);
        section.setExpanded(expanded);
        sections.add(sectionIndex, section);
        DiffUtil.calculateDiff(new ListDiffCallback<>(oldList, sections)).dispatchUpdatesTo(this);
    }

    public void addSection(@NonNull List<ContentItem> items, int titleResId, boolean checked, boolean collapsed, boolean expanded) {
        insertSection(sections.size(), items, titleResId, checked, collapsed, expanded);
    }

    /**
     * The sectionId argument is matched against the title resource, not the counter id;
     * hasSection, findSection and removeSection all look sections up this way.
     */
    public boolean hasSection(int sectionId) {
        for (Section section : sections) {
            if (section.titleRes == sectionId) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    public Section findSection(int sectionId) {
        for (Section section : sections) {
            if (section.titleRes == sectionId) {
                return section;
            }
        }

        return null;
    }

    /**
     * For each section that holds an item with the pack id, records a running layout counter
     * paired with the index of the first such item. The counter rises by one per section and by
     * one more before a collapsed section is examined: with sections [open, collapsed] and a match
     * at index j in the second, the pair is (2, j).
     */
    public List<Pair<Integer, Integer>> findPositions(int packId) {
        positions.clear();
        int layoutPosition = 0;

        for (Section section : sections) {
            if (section.isCollapsed()) {
                layoutPosition++;
            }

            int j = 0;
            for (ContentItem item : section.items) {
                if (item.getPackId() == packId) {
                    positions.add(Pair.create(layoutPosition, j));
                    // Only the first matching item per section is reported.
                    break;
                }

                j++;
            }

            layoutPosition++;
        }

        return positions;
    }

    public void setupRecycler(final ItemsHolder holder, int sectionPosition, int itemPosition, int itemCount) {
        final Section section = sections.get(sectionPosition);

        // Holders are rebound, so the decoration from an earlier bind is removed first; each bind
        // adds exactly one, so index 0 covers it.
        if (holder.recyclerView.getItemDecorationCount() > 0) {
            holder.recyclerView.removeItemDecorationAt(0);
        }

        if (section.checked) {
            GridLayoutManager layoutManager = (GridLayoutManager) createGridLayoutManager(context, spanCount);
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.recyclerView.addItemDecoration(gridDecoration);
            // In landscape no span lookup is set, so every cell takes a single span.
            if (!StudioLib.isLandscape()) {
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int spanPosition) {
                        // A negative position, such as RecyclerView.NO_POSITION, gets one span
                        // without consulting the nested adapter.
                        if (spanPosition < 0) {
                            return 1;
                        }

                        // items of view type 2 take the whole row
                        RecyclerView.Adapter adapter = holder.recyclerView.getAdapter();
                        if (adapter != null && adapter.getItemViewType(spanPosition) == 2)
                            return spanCount;

                        return 1;
                    }
                });
            }
        } else {
            holder.recyclerView.setLayoutManager(createLinearLayoutManager(context));
            holder.recyclerView.addItemDecoration(linearDecoration);
        }

        // The context must implement AddOnsDirectAction or this cast throws; the BillingListener
        // click hookup is optional.
        ItemListAdapter adapter = new ItemListAdapter((AddOnsDirectAction) context);
        if (context instanceof BillingListener) {
            adapter.setClickListener((BillingListener) context);
        }
        // Each ContentItem is wrapped by WrapItemFunction before submission; the raw List type
        // carries the wrapped element type.
        List wrapItems = section.items
                .stream()
                .map(new WrapItemFunction())
                .collect(Collectors.toList());
        adapter.submitItems(wrapItems);

        // Only expanded sections pass the shared payload, which is still null if setPayload was
        // never called.
        if (section.expanded) {
            adapter.showAd(payload);
        }

        // The adapter is attached last, after its items and payload are in place.
        holder.recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBindViewHolder(ItemsHolder holder, int sectionPosition, int itemPosition, int itemCount, List<Object> payloads) {
        // A bind with payloads never rebuilds the nested adapter; it forwards each int-array
        // payload, and payloads of other types have no effect.
        if (!payloads.isEmpty()) {
            for (Object payload : payloads) {
                // Array layout is {position, start, count}: {3, 0, 2} notifies nested item 3 with
                // the pair (0, 2).
                if (payload.getClass().isAssignableFrom(int[].class)) {
                    int[] intPayload = (int[]) payload;
                    int position = intPayload[0];
                    int start = intPayload[1];
                    int count = intPayload[2];
                    RecyclerView.Adapter adapter = holder.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyItemChanged(position, Pair.create(start, count));
                    }
                }
            }
        } else {
            // Without payloads, the whole nested list is rebuilt from the section.
            setupRecycler(holder, sectionPosition, itemPosition, itemCount);
        }
    }

    @Override
    public boolean canBindHeader(HeaderHolder holder, int sectionPosition, int headerPosition, int headerViewType, boolean expanded) {
        return true;
    }

    @Override
    public void onBindViewHolder(HeaderHolder holder, int sectionPosition, int itemPosition) {
        final Section section = sections.get(sectionPosition);

        holder.titleView.setText(section.titleRes);

        // 0x80000000 is the int sign bit, so the test is written as != 0, because a
        // greater-than-zero check would never pass. Without that bit, the icon and the section's
        // collapsed state stay as they are.
        int flags = holder.getPayloadFlags();
        // the high bit marks a changed state, bit 4 holds the new value
        if ((flags & 0x80000000) != 0) {
            boolean collapsed = (flags & 4) != 0;
            // The state is written back to the section, so later findPositions calls see it.
            section.setCollapsed(collapsed);
            holder.iconView.setImageResource(collapsed ? R.drawable.sectionIconOn : R.drawable.sectionIconOff);
        }
    }

    @Override
    public ItemsHolder onCreateItemsViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so layout params are set explicitly: full width, with height
        // wrapping the nested list.
        View itemView = View.inflate(context, R.layout.sectionItemsLayout, null);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new ItemsHolder(itemView);
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        View itemView = View.inflate(context, R.layout.sectionHeaderLayout, null);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new HeaderHolder(itemView);
    }

    /**
     * Removes every section whose title matches, so sections sharing a title go together; if none
     * match, the diff dispatches nothing.
     */
    public void removeSection(int sectionId) {
        List<Section> oldList = new ArrayList<>(sections);
        Iterator<Section> it = sections.iterator();
        while (it.hasNext()) {
            Section section = it.next();
            if (section.titleRes == sectionId) {
                it.remove();
            }
        }
        DiffUtil.calculateDiff(new ListDiffCallback<>(oldList, sections)).dispatchUpdatesTo(this);
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void updateSectionItems(@NonNull List<ContentItem> items, int sectionId) {
        updateSection(items, sectionId, false);
    }

    /**
     * Mutates the section in place and dispatches no update, so the new items appear only when
     * that row is next fully bound through setupRecycler.
     */
    public void updateSection(@NonNull List<ContentItem> items, int sectionId, boolean expanded) {
        Section section = findSection(sectionId);
        if (section != null) {
            section.items = items;
            section.expanded = expanded;
        }
    }

    public boolean hasPayload() {
        return payload != null;
    }

    @Override
    public int getSectionCount() {
        return sections.size();
    }

    @Override
    public int getSectionItemCount(int sectionPosition) {
        // Each section has exactly one item row, which is the nested list.
        return 1;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager != null) {
            // Sets the nested adapters of attached rows to null so they are detached along with
            // the outer list.
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child != null) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                    if (holder instanceof ItemsHolder) {
                        ((ItemsHolder) holder).recyclerView.setAdapter(null);
                    }
                }
            }
        }
    }

    @Override
    public long getHeaderId(int section, int position) {
        // All headers share id 0.
        return 0;
    }

    @Override
    public long getSectionId(int position) {
        // The counter id assigned at insert, unaffected by reordering or removal of other
        // sections.
        return sections.get(position).id;
    }

    static class HeaderHolder extends BaseViewHolder {
        TextView titleView;
        ImageView iconView;

        HeaderHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            iconView = itemView.findViewById(R.id.icon);
        }
    }

    public static class ItemsHolder extends BaseViewHolder {
        public RecyclerView recyclerView;

        ItemsHolder(View itemView) {
            super(itemView);
            // The layout's root must itself be a RecyclerView, or this cast fails.
            recyclerView = (RecyclerView) itemView;
        }
    }

    static class Section {
        @NonNull
        List<ContentItem>  items;

        int titleRes;
        boolean checked;
        boolean collapsed;
        boolean expanded;
        int id;

        Section(int id, @NonNull List<ContentItem> items, int titleRes, boolean checked, boolean collapsed) {
            this.id = id;
            this.items = items;
            this.titleRes = titleRes;
            this.checked = checked;
            this.collapsed = collapsed;
        }

        boolean isCollapsed() {
            return collapsed;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        void setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
        }

        /**
         * Equality and hashCode use only items, titleRes and checked; sections differing only in
         * id, collapsed or expanded compare equal, which also limits what the section diffs
         * detect.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Section section = (Section) o;

            if (titleRes != section.titleRes) return false;
            if (checked != section.checked) return false;
            return items.equals(section.items);
        }

        @Override
        public int hashCode() {
            int result = items.hashCode();
            result = 31 * result + titleRes;
            result = 31 * result + (checked ? 1 : 0);
            return result;
        }
    }
}
