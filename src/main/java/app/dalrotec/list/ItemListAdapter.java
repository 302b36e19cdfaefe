/*
 * Drives a mixed RecyclerView list of pack, banner, title, empty-result, video-effect and
 * native-ad rows. Whole-list changes build a new list and go through submitItems or submitPacks
 * into insertAdIntoList. That method keeps a native ad near its previous spot, then hands the list
 * to an AsyncListDiffer, which computes and posts the updates. getItemViewType maps item classes
 * to view types 0 to 6, and onCreateViewHolder builds the matching holder. Partial binds use
 * payloads to refresh a pack's progress or the ad without rebinding, and clicks from holders come
 * back to onClick, which forwards the tagged ListItem to the BillingListener.
 */
package app.dalrotec.list;

import android.content.res.Configuration;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.context.StudioLib;
import highlight.HighlightManager;
import app.listeners.BillingListener;
import app.miniature.ListItemViewHolder;
import com.ixlevia.posters.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixlevia.photostudio.ads.AbstractAdNetwork;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.ListItem;
import com.ixlevia.photostudio.utils.ActivityTracker;
import com.ixlevia.photostudio.utils.CommonUtils;
import com.ixlevia.photostudio.utils.WrapItemFunction;
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade;
import com.ixlevia.photostudio.visual.components.AddOnsDirectAction;
import com.ixlevia.photostudio.visual.components.AddOnsListElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class ItemListAdapter extends RecyclerView.Adapter<ListItemViewHolder<Object>> implements View.OnClickListener {
    /**
     * Items count as the same when their ids match. Contents differ only when both are PackItems
     * whose installed flag changed, so installing a pack rebinds that row; every other matched
     * pair is treated as unchanged.
     */
    private static final DiffUtil.ItemCallback<ListItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<ListItem>() {
        @Override
        public boolean areContentsTheSame(@NonNull ListItem oldItem, @NonNull ListItem newItem) {
            if (oldItem instanceof ListItem.PackItem && newItem instanceof ListItem.PackItem) {
                return ((ListItem.PackItem) oldItem).getPack().isInstalled() == ((ListItem.PackItem) newItem).getPack().isInstalled();
            }
            return true;
        }

        @Override
        public boolean areItemsTheSame(@NonNull ListItem oldItem, @NonNull ListItem newItem) {
            return oldItem.getId() == newItem.getId();
        }
    };

    /**
     * When true and the list is staggered, ad holders are created in vertical orientation; it also
     * gates the switch to a staggered grid in submitItems.
     */
    public boolean adsEnabled = false;
    /**
     * Set by disableAds and never cleared here; it stops both showAd and ad placement in
     * insertAdIntoList.
     */
    private boolean adsDisabled;
    public boolean staggeredLayout = false;
    /**
     * Derived from the first item of each submitted list and used as the column count, 3 or 2, for
     * ad placement.
     */
    private boolean useThreeColumns;
    private boolean compactMode;
    /**
     * Shared by every ad row: a bind for view type 2 receives this object instead of the list
     * item.
     */
    private Object adPayload;

    /**
     * Held only while attached, so that submitItems can replace the layout manager.
     */
    private RecyclerView recyclerView;
    private final AsyncListDiffer<ListItem> differ;
    private final AddOnsDirectAction itemClickListener;
    private BillingListener clickListener;
    /**
     * Passed to HighlightManager as the key under which pack highlights are applied.
     */
    private final String logTag = RecyclerView.Adapter.class.getSimpleName();

    /**
     * True for every item that is not a VideoEffectItem.
     */
    public static boolean isNotHeader(ListItem item) {
        return !(item instanceof ListItem.VideoEffectItem);
    }

    public ItemListAdapter(AddOnsDirectAction onItemClickListener) {
        itemClickListener = onItemClickListener;
        differ = new AsyncListDiffer<>(this, DIFF_CALLBACK);
    }

    /**
     * Places the native ad in the updated list relative to where it sat in the current list, then
     * submits. The ad is found with indexOf, that is by equals against a fresh NativeAd with the
     * ad id. With two columns, an ad at old index 2 is reinserted at 2, the start of a row, while
     * one at 3 goes to 4 and one at 0 goes to 1.
     */
    private void insertAdIntoList(List<ListItem> currentItems, List<ListItem> updatedItems) {
        if (!updatedItems.isEmpty()) {
            // A leading item carrying the three-columns marker id switches ad placement to three
            // columns; an empty list keeps the previous setting.
            useThreeColumns = updatedItems.get(0).getId() == R.id.threeColumnsMarker;
        }

        // Don't place the ad if ads are disabled or shouldn't be shown
        if (adsDisabled || !ActivityTracker.shouldShowAds()) {
            differ.submitList(updatedItems);
            return; // Early return
        }

        final var adItem = new ListItem.NativeAd(R.id.nativeAd, adPayload);
        final var currentIndex = currentItems.indexOf(adItem);
        final var columnCount = useThreeColumns ? 3 : 2;

        if (currentIndex != -1) {
            var existingIndex = updatedItems.indexOf(adItem);

            if (existingIndex == -1) {
                // When the old index lies beyond the new list, the ad is appended at the end.
                if (currentIndex >= updatedItems.size()) {
                    existingIndex = updatedItems.size();
                } else {
                    // If the index is not at the beginning of a row, add it after
                    existingIndex = (currentIndex % columnCount == 0 && currentIndex != 0) ? currentIndex : currentIndex + 1;
                }

                // Insert ad item at the found position
                updatedItems.add(existingIndex, adItem);
            } else if (currentIndex != existingIndex) {
                // The ad exists in the new list but with a different index.
                // Remove the old one and re-insert at the current index.
                updatedItems.remove(adItem);

                // After the ad is removed, an old index at or past the new size puts the ad before
                // the last item, or alone if the list is now empty.
                if (currentIndex >= updatedItems.size()) {
                    // If the ad is past the end, put it before the last item
                    if (updatedItems.isEmpty()) {
                        updatedItems.add(adItem);
                    } else {
                        updatedItems.add(updatedItems.size() - 1, adItem);
                    }
                } else {
                    // Otherwise, insert it at the current index, considering the column count
                    int newInsertIndex = (currentIndex % columnCount == 0 && currentIndex != 0) ? currentIndex : currentIndex + 1;
                    updatedItems.add(newInsertIndex, adItem);
                }
            }
        } else {
            // Without an ad in the current list none is added, and an ad already present in the
            // new list stays where it is.
            differ.submitList(updatedItems);
            return;
        }

        // Reached when the ad was repositioned or already sat at its old index; both cases submit
        // the edited copy.
        differ.submitList(updatedItems);
    }

    public void setCompactMode(boolean enabled) {
        compactMode = enabled;
    }

    public void disableAds() {
        adsDisabled = true;
    }

    public List<ListItem> getItems() {
        // Returns the differ's current list, which stays the previous one until an asynchronous
        // diff completes.
        return differ.getCurrentList();
    }

    /**
     * Linear scan by id that returns -1 when absent; because it reads the current list, an item
     * submitted moments ago may not be found yet.
     */
    public int findPositionOfId(int itemId) {
        final var items = differ.getCurrentList();
        int i = 0;
        for (final var item : items) {
            if (item.getId() == itemId) {
                return i;
            }
            i++;
        }

        return -1;
    }

    /**
     * Inserts a new ad row or refreshes an existing one. A new row goes after the first row of
     * columns, capped by the list size: with three columns and ten items it lands at index 3, and
     * with one item at index 1. An existing row gets the new payload through a PAYLOAD_REFRESH_AD
     * partial bind instead of being reinserted.
     */
    public void showAd(Object payload) {
        if (adsDisabled) return;

        final var adId = R.id.nativeAd;
        final var adItemIndex = findPositionOfId(adId);
        if (adItemIndex == -1) {
            final var columns = useThreeColumns ? 3 : 2;
            final var adIndex = columns > differ.getCurrentList().size() ? differ.getCurrentList().size() : columns;

            // Stored before submission so that insertAdIntoList and later binds use this payload.
            adPayload = payload;

            final var items = new ArrayList<>(differ.getCurrentList());
            items.add(adIndex, new ListItem.NativeAd(adId, adPayload));
            submitItems(items);
        } else {
            adPayload = payload;
            notifyItemChanged(adItemIndex, "PAYLOAD_REFRESH_AD");
        }
    }

    public void addItem(int index, ListItem item) {
        // Copies the list because the differ's current list is read-only; index must lie within 0
        // to size.
        final var items = new ArrayList<>(differ.getCurrentList());
        items.add(index, item);
        submitItems(items);
    }

    @Override
    public void onBindViewHolder(@NonNull ListItemViewHolder<Object> holder, int position) {
        ListItem item = differ.getCurrentList().get(position);

        final var viewType = getItemViewType(position);
        // Ad rows bind the shared payload; every other row binds its ListItem.
        if (viewType == 2) {
            holder.bind(adPayload);
        } else {
            holder.bind(item);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ListItemViewHolder<Object> holder, int position, @NonNull List<Object> payloads) {
        // With no payloads this is a full bind; otherwise only recognised payloads act, and
        // payloads for any other view type leave the row as it is.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            final var viewType = getItemViewType(position);
            final var item = differ.getCurrentList().get(position);

            for (final var p : payloads) {
                // Pack rows accept PAYLOAD_REFRESH_PACK to redraw, or a Pair of pack id and
                // progress that updates the row only when the id matches its item.
                if (viewType == 1) {
                    if ("PAYLOAD_REFRESH_PACK".equals(p)) {
                        ((AddOnsViewHolder)holder).addOnsView.invalidate();
                    } else if (p instanceof Pair) {
                        @SuppressWarnings("unchecked") final Pair<Integer, Integer> pair = (Pair<Integer, Integer>) p;
                        if (item.getId() == pair.first) {
                            final var addOnsHolder = ((AddOnsViewHolder)holder);
                            addOnsHolder.addOnsView.setDownloadingState(PackDownloadFacade.getInstance().isPackDownloaded(item.getId()));
                            addOnsHolder.addOnsView.setProgress(pair.second);
                        }
                    }
                } else if (viewType == 2) {
                    if ("PAYLOAD_REFRESH_AD".equals(p)) {
                        holder.bind(adPayload);
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public ListItemViewHolder<Object> onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // Mirrors getItemViewType: 0 banner, 3 long banner, 4 title, 5 empty search result, 6
        // video effect and 2 native ad, while any other type becomes a pack row. Layouts are
        // inflated without a parent.
        if (type == 0) {
            return new BannerViewHolder(View.inflate(parent.getContext(), R.layout.texttemplate_banner_item, null));
        } else if (type == 3) {
            return new RandomImageViewHolder(View.inflate(parent.getContext(), R.layout.texttemplate_long_banner_item, null));
        } else if (type == 4) {
            return new TitleViewHolder(View.inflate(parent.getContext(), R.layout.texttemplate_title_item, null));
        } else if (type == 5) {
            return new EmptyViewHolder(View.inflate(parent.getContext(), R.layout.texttemplate_no_search_results_item, null));
        } else if (type == 6) {
            return new ImageViewHolder(View.inflate(parent.getContext(), R.layout.video_effect_item, null));
        } else if (type != 2) {
            var addOnsListElement = new AddOnsListElement(parent.getContext());
            addOnsListElement.setDirectAction(itemClickListener);
            // Compact mode is read only here, when a holder is created, so changing it later
            // affects new pack rows only.
            addOnsListElement.setShowLocalizedName(compactMode);
            return new AddOnsViewHolder(addOnsListElement);
        } else {
            // The ad is vertical only when ads are enabled and the list has already switched to a
            // staggered grid.
            return ActivityTracker.createAdViewHolder(parent.getContext(), 0,
                    adsEnabled && staggeredLayout ? AbstractAdNetwork.AdOrientation.VERTICAL : AbstractAdNetwork.AdOrientation.HORIZONTAL);
        }
    }

    @Override
    public void onViewRecycled(@NonNull ListItemViewHolder<Object> holder) {
        super.onViewRecycled(holder);
        // Lets holders release per-view state, such as a pack row's icon, when the row is
        // recycled.
        holder.unbind();
    }

    /**
     * Removes the first item with this id and does nothing when none is found.
     */
    public void removeItemById(int itemId) {
        int index = findPositionOfId(itemId);
        if (index > -1) {
            final var items = new ArrayList<>(differ.getCurrentList());
            items.remove(index);
            submitItems(items);
        }
    }

    public void setClickListener(BillingListener billingListener) {
        clickListener = billingListener;
    }

    public void submitItems(List<ListItem> items) {
        // The first time an ad-enabled, non-staggered list has an item matching PhotoDataFilter
        // and also holds a VideoEffectItem, an attached RecyclerView is switched to a vertical
        // StaggeredGridLayoutManager with a span count from resources. If nothing is attached,
        // staggeredLayout stays false and the check repeats on the next submission.
        if (adsEnabled && !staggeredLayout && items.stream().anyMatch(new PhotoDataFilter())) {
            for (ListItem item : items) {
                if (item instanceof ListItem.VideoEffectItem) {
                    if (recyclerView != null && recyclerView.getContext() != null) {
                        staggeredLayout = true;
                        int spanCount = recyclerView.getContext().getResources().getInteger(R.integer.staggered_span_count);
                        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
                    }

                    break;
                }
            }
        }

        // A copy is passed because insertAdIntoList adds and removes the ad in place.
        insertAdIntoList(differ.getCurrentList(), new ArrayList<>(items));
    }

    public void submitPacks(List<ContentItem> packs) {
        // Wraps each ContentItem with WrapItemFunction and places the ad as submitItems does,
        // without the layout switch.
        insertAdIntoList(differ.getCurrentList(), (List<ListItem>) packs.stream().map(new WrapItemFunction()).collect(Collectors.toList()));
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Class-based mapping; any unmatched item gets type 1 and is then bound as a PackItem.
        final var item = differ.getCurrentList().get(position);

        if (item instanceof ListItem.DefaultItem) {
            return 0;
        } else if (item instanceof ListItem.NativeAd) {
            return 2;
        } else if (item instanceof ListItem.LongBannerItem) {
            return 3;
        } else if (item instanceof ListItem.TitleItem) {
            return 4;
        } else if (item instanceof ListItem.NoSearchResultsItem) {
            return 5;
        } else if (item instanceof ListItem.VideoEffectItem) {
            return 6;
        } else {
            return 1;
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;

        // Recycling children on detach makes rows go through onViewRecycled, and so unbind, when
        // the RecyclerView leaves the window.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).setRecycleChildrenOnDetach(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Forwards a click only when a BillingListener is set and the view's tag is a ListItem,
        // which each clickable holder sets in bind; pack rows drop their highlight first.
        if (clickListener != null) {
            if (v instanceof AddOnsListElement) {
                ((AddOnsListElement) v).hideHighlight();
            }

            var tag = v.getTag();
            if (tag instanceof ListItem) {
                ListItem item = (ListItem) tag;
                clickListener.onClick(item);
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;

        // For non-premium users, ad holders among the current children have their ad cleared
        // through ActivityTracker.
        if (!StudioLib.isPremium()) {
            for (int i = 0; i < getItemCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child != null) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                    if (holder != null && holder.getItemViewType() == 2) {
                        ActivityTracker.clearAd(holder);
                    }
                }
            }
        }
    }

    /**
     * Clickable banner row that shows a DefaultItem's icon and title; for any other item it only
     * sets the tag.
     */
    private class BannerViewHolder extends ListItemViewHolder<Object> {
        private final ImageView adImage;
        private final TextView adTitle;

        BannerViewHolder(View view) {
            super(view);
            adImage = view.findViewById(R.id.icon);
            adTitle = view.findViewById(R.id.title);

            view.setOnClickListener(ItemListAdapter.this);

            ((CardView) view).setCardBackgroundColor(CommonUtils.getThemeAttributeValue(view.getContext(), R.attr.cardBackground));
        }

        @Override
        public void bind(Object item) {
            itemView.setTag(item);

            if (item instanceof ListItem.DefaultItem) {
                final var defaultItem = (ListItem.DefaultItem) item;

                adImage.setImageResource(defaultItem.getIconRes());
                adTitle.setText(defaultItem.getTitleRes());
            }
        }
    }

    private class RandomImageViewHolder extends ListItemViewHolder<Object> {
        /**
         * Seeded from the clock, so each holder picks its banner images independently.
         */
        private final Random random = new Random(System.currentTimeMillis());
        ImageView imageView;

        RandomImageViewHolder(View root) {
            super(root);
            imageView = root.findViewById(R.id.image);
            // Height is computed once at creation from the screen size, so only new holders pick
            // up a different size.
            imageView.getLayoutParams().height = computeImageHeight();
            root.setOnClickListener(ItemListAdapter.this);
        }

        /**
         * Screen width minus three item spacings, halved in landscape, scaled by a fixed factor.
         * Example: 1080 px in portrait with 8 px spacing gives 1056 px and a height of 377 px.
         */
        private int computeImageHeight() {
            int margins = 3 * itemView.getResources().getDimensionPixelSize(R.dimen.itemSpacing);
            int width = itemView.getResources().getDisplayMetrics().widthPixels - margins;
            if (itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width /= 2;
            }

            return (int) (width * 0.35714287f);
        }

        @Override
        public void bind(Object item) {
            itemView.setTag(item);
            // Each bind picks one of two banners at random and loads it without disk caching.
            var resourceId = random.nextBoolean() ? R.drawable.longBannerFirst : R.drawable.longBannerSecond;
            Glide.with(imageView).load(resourceId).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
        }
    }

    private static class EmptyViewHolder extends ListItemViewHolder<Object> {

        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    private class AddOnsViewHolder extends ListItemViewHolder<Object> {
        public AddOnsListElement addOnsView;

        AddOnsViewHolder(View view) {
            super(view);
            this.addOnsView = (AddOnsListElement) view;
            this.addOnsView.setOptions(2);
            this.addOnsView.setOnClickListener(ItemListAdapter.this);
        }

        @Override
        public void bind(Object item) {
            // Every item with view type 1 must be a PackItem, as this cast is unchecked.
            final ListItem.PackItem packItem = (ListItem.PackItem) item;
            addOnsView.setTag(packItem);
            addOnsView.bind(packItem.getPack());

            // Reapplies the sticky highlight for this pack id under logTag on every bind, so a
            // recycled view shows its own pack's highlight.
            HighlightManager.getInstance().applyStickyHighlight(addOnsView.getHighLightView(), logTag, packItem.getId());
        }

        @Override
        public void unbind() {
            // Frees the pack icon when the row is recycled.
            addOnsView.clearIcon();
        }
    }

    private static class TitleViewHolder extends ListItemViewHolder<Object> {
        private final TextView textView;

        public TitleViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.title);
        }

        @Override
        public void bind(Object item) {
            final var titleItem = (ListItem.TitleItem) item;
            // Title items carry a string resource id, which setText resolves.
            var resId = titleItem.getResId();

            textView.setText(resId);
        }
    }

    private class ImageViewHolder extends ListItemViewHolder<Object> {
        private final ImageView image, badgeImage;

        public ImageViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            badgeImage = v.findViewById(R.id.badge);
            v.setOnClickListener(ItemListAdapter.this);
        }

        @Override
        public void bind(Object item) {
            super.bind(item);
            ListItem.VideoEffectItem effectItem = (ListItem.VideoEffectItem) item;
            ContentItem pack = effectItem.getPack();
            itemView.setTag(effectItem);

            // The badge appears only for locked packs.
            badgeImage.setVisibility(pack.isLocked() ? View.VISIBLE : View.GONE);

            String previewUrl = StudioLib.getApiClient().getFolderPath(pack, "");
            // The tag remembers the last URL object loaded, so rebinding with that same String
            // instance skips another Glide request.
            if (image.getTag() != previewUrl) {
                image.setTag(previewUrl);

                Glide.with(image).load(previewUrl).placeholder(R.drawable.previewPlaceholder).into(image);
            }
        }
    }

}
