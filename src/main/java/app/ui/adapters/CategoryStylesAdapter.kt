/*
 * Shows up to ten packages in a RecyclerView and picks one of three holder types per item:
 * headline packs, AppPackage items, and any other PSPackage as add-on elements. submitPackages
 * diffs the new list against the stored one, swaps the contents, dispatches the changes and
 * scrolls back to the start. Partial rebinds use string payloads for lock and favourite updates.
 * The adapter passes itself to the holders it creates as their click and long-click listener. It
 * then routes each click to specialClickListener for a "more" tile or to itemClickListener
 * otherwise. Set tagValue before items of type 0 or 1 are bound, and set itemSize before holders
 * are created.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.holders.AddOnsViewHolder
import app.holders.StyleGridViewHolder
import app.holders.StyleViewHolder
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.visual.components.AddOnsListElement
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.ui.view.FixedStyleListItem
import com.ixlevia.posters.ui.view.StyleListItemView
import com.ixlevia.posters.utils.LocaleHelper
import com.ixlevia.posters.utils.PackAvailability
import com.ixlevia.posters.utils.PackageDiffCallback

class CategoryStylesAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    View.OnClickListener,
    View.OnLongClickListener {

    var itemClickListener: View.OnClickListener? = null
    /**
     * Called instead of itemClickListener when the clicked view shows its more state;
     * StyleGridViewHolder also receives it at creation, so reassigning it later does not reach
     * holders already created.
     */
    var specialClickListener: View.OnClickListener? = null
    var longClickListener: View.OnLongClickListener? = null
    /**
     * Must be non-null before any item of type 0 or 1 is bound, since the binding code applies !!
     * to it.
     */
    var tagValue: String? = null
    /**
     * Read only in onCreateViewHolder, so changing it later does not resize existing holders.
     */
    var itemSize: Int = 0

    private val layoutInflater by lazy(LazyThreadSafetyMode.NONE) { LayoutInflater.from(context) }
    /**
     * Held between attach and detach so submitPackages can reset the scroll; while detached it is
     * null and the scroll is skipped.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Resolved once at construction, so a later locale change is not reflected in bound items.
     */
    private val language = LocaleHelper.resolveLocale().language
    private val packages = mutableListOf<PSPackage>()

    companion object {
        // Also defines the "more" slot: only position MAX_ITEMS_COUNT - 1, that is 9, is drawn in
        // the more state.
        private const val MAX_ITEMS_COUNT = 10
        private const val SUB_UPDATE_PAYLOAD = "SUB_UPDATE_PAYLOAD"
        private const val FAVORITES_UPDATE_PAYLOAD = "FAVORITES_UPDATE_PAYLOAD"
    }

    fun submitPackages(list: List<PSPackage>) {
        // Only the first MAX_ITEMS_COUNT packages are shown; the last one is the "more" item.
        val newList = list.take(MAX_ITEMS_COUNT).toList()
        // The diff is computed before the stored list is cleared, while it still holds the old
        // contents.
        val diffResult = DiffUtil.calculateDiff(PackageDiffCallback(packages, newList))
        packages.clear()
        packages.addAll(newList)
        // Dispatched after the swap so that rebinds triggered by these notifications read the new
        // list.
        diffResult.dispatchUpdatesTo(this)
        recyclerView?.layoutManager?.scrollToPosition(0)
    }

    fun notifyFavoritesChanged() {
        // Items of type 0 and 1 refresh only their favourite flag; add-on items ignore payloads
        // and are fully rebound.
        notifyItemRangeChanged(0, itemCount, FAVORITES_UPDATE_PAYLOAD)
    }

    override fun getItemCount(): Int = packages.size

    /**
     * The headline check comes first, so a headline pack gets type 1 even when it is an
     * AppPackage; binding type 1 casts to AppPackage, so headline packs are expected to be
     * AppPackage instances.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            PackAvailability.isHeadlinePack(packages[position].packId) -> 1
            packages[position] is AppPackage -> 0
            else -> 2
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            1 -> {
                val holder = holder as StyleGridViewHolder
                holder.setTag(R.id.tag_id, tagValue!!)
                val pack = packages[position] as AppPackage
                holder.bind(pack, language)
                // Example: with ten packages only position 9 shows the more state, and with fewer
                // than ten none does.
                val isMore = position == MAX_ITEMS_COUNT - 1
                holder.setMoreVisible(isMore)
            }
            0 -> {
                val holder = holder as StyleViewHolder
                holder.setTag(R.id.tag_id, tagValue!!)
                val pack = packages[position] as AppPackage
                holder.bind(pack, language)
                val isMore = position == MAX_ITEMS_COUNT - 1
                holder.setStyleMore(isMore)
            }
            else -> {
                val holder = holder as AddOnsViewHolder
                holder.bind(packages[position])
                val isMore = position == MAX_ITEMS_COUNT - 1
                holder.addOnsListElement.setStyleMore(isMore)
            }
        }
    }

    /**
     * Empty payloads mean a full rebind; otherwise each known payload string is applied in turn
     * and unknown payloads are ignored.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        when (getItemViewType(position)) {
            1 -> {
                val holder = holder as StyleGridViewHolder
                if (payloads.isEmpty()) {
                    onBindViewHolder(holder, position)
                } else {
                    payloads.forEach {
                        when (it) {
                            SUB_UPDATE_PAYLOAD -> {
                                val pack = packages[position] as AppPackage
                                holder.updateLock(pack)
                            }
                            FAVORITES_UPDATE_PAYLOAD -> {
                                holder.setFavorite(App.getFavoritesStore().getFlag(packages[position].packId))
                            }
                        }
                    }
                }
            }
            0 -> {
                val holder = holder as StyleViewHolder
                if (payloads.isEmpty()) {
                    onBindViewHolder(holder, position)
                } else {
                    payloads.forEach {
                        when (it) {
                            SUB_UPDATE_PAYLOAD -> {
                                val pack = packages[position] as AppPackage
                                holder.updateLock(pack)
                            }
                            FAVORITES_UPDATE_PAYLOAD -> {
                                holder.setFavorite(App.getFavoritesStore().getFlag(packages[position].packId))
                            }
                        }
                    }
                }
                // Applied after both branches, so a full bind sets the more state twice with the
                // same value.
                val isMore = position == MAX_ITEMS_COUNT - 1
                holder.setStyleMore(isMore)
            }
            else -> {
                // Add-on items always get a full bind, whatever the payloads are.
                val holder = holder as AddOnsViewHolder
                holder.bind(packages[position])
                val isMore = position == MAX_ITEMS_COUNT - 1
                holder.addOnsListElement.setStyleMore(isMore)
            }
        }
    }

    override fun onClick(v: View) {
        // Only StyleListItemView and AddOnsListElement are checked for the more state; a click on
        // any other view goes to itemClickListener.
        val isMoreClick = (v is StyleListItemView && v.isStyleMoreVisible()) || (v is AddOnsListElement && v.isMoreVisible)
        if (isMoreClick) {
            specialClickListener?.onClick(v)
        } else {
            itemClickListener?.onClick(v)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val styleListItemView = FixedStyleListItem(context)
                StyleViewHolder(styleListItemView, itemSize, this, this)
            }
            1 -> {
                val view = layoutInflater.inflate(R.layout.round_style_item, parent, false)
                // specialClickListener is read here, so it must be assigned before the first
                // holder of this type is created.
                StyleGridViewHolder(view, itemSize, 0, this, this, specialClickListener)
            }
            else -> {
                // This view type is built with the parent's context rather than the adapter's.
                val addOnsListElement = AddOnsListElement(parent.context).apply {
                    setBottomBarHeight(R.dimen.start_screen_add_on_bottom_bar_height)
                    setPreviewRatio(R.string.start_screen_add_on_preview_ratio)
                }
                AddOnsViewHolder(addOnsListElement, itemSize, this)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onLongClick(v: View): Boolean {
        // The listener's result is returned; without a listener false reports the long click as
        // not consumed.
        longClickListener?.let { return@onLongClick it.onLongClick(v) }
        return false
    }
}
