/*
 * Shows a list of packages with four row kinds: normal style items, round style items, add-on
 * elements and an ad row. The adapter is itself the click and long-click listener passed to its
 * holders. When selection is enabled, it keeps a set of selected packIds, reports the set's size
 * to selectionListener and refreshes rows with a selection payload instead of a full rebind.
 * setPackages replaces the list and can carry an existing ad row over at its old place.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.visual.components.AddOnsListElement
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.ui.view.FixedStyleListItem
import com.ixlevia.posters.ui.view.StyleListItemView
import com.ixlevia.posters.utils.LocaleHelper
import com.ixlevia.posters.utils.PackAvailability
import com.ixlevia.posters.utils.PackageDiffCallback
import app.holders.AddOnsViewHolder
import app.holders.StyleGridViewHolder
import app.holders.StyleViewHolder
import app.holders.StyleViewHolder2
import java.util.Random

class PackageListAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    View.OnClickListener, View.OnLongClickListener {
    interface SelectionListener {
        fun onSelectionCountChanged(stylesSelected: Int)
    }

    /**
     * True from the first selected id until the set empties. It decides whether taps toggle
     * selection or go to itemClickListener.
     */
    private var selectionActive = false
    private var fixedStyle = false
    /**
     * Side length for round style items: the maximum options height minus the stagger spacing.
     */
    private val itemSize: Int = context.resources.getDimensionPixelSize(R.dimen.fragment_options_height_max) - context.resources.getDimensionPixelSize(R.dimen.stagger_spacing)

    var itemHeight = 0
        set(h) {
            field = h
        }

    private val language = LocaleHelper.resolveLocale().language

    var selectable = false
    var selectionEnabled = false
    /**
     * Holds packIds, not positions. The click handlers take the id from the clicked view.
     */
    val selectedIds = mutableSetOf<Int>()

    val isSelectionActive: Boolean
        get() = selectionActive

    var itemClickListener: View.OnClickListener? = null
    var itemLongClickListener: View.OnLongClickListener? = null
    var secondaryClickListener: View.OnClickListener? = null
    var selectionListener: SelectionListener? = null

    private var adData: Any? = null

    private var packages: List<PSPackage> = emptyList()

    /**
     * -1 means no row is highlighted.
     */
    private var highlightedPosition = -1

    /**
     * Created on first use without locking, so it must only be touched from one thread. Only round
     * style rows use it.
     */
    private val inflater: LayoutInflater by lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(context)
    }

    /**
     * Affects only holders created afterwards, since onCreateViewHolder reads fixedStyle.
     * itemHeight gets the same value as itemSize.
     */
    fun setFixedStyle(value: Boolean) {
        fixedStyle = value
        itemHeight = context.resources.getDimensionPixelSize(R.dimen.fragment_options_height_max) -
                context.resources.getDimensionPixelSize(R.dimen.stagger_spacing)
    }

    fun setPackages(items: List<PSPackage>, restoreAd: Boolean = true) {
        val hasSelectionBefore = selectedIds.isNotEmpty()
        if (hasSelectionBefore) {
            selectedIds.clear()
            selectionActive = false
        }

        val newList = ArrayList(items)
        // With restoreAd, an ad row from the current list is reinserted at its old index, or at
        // the end if that index is past the new size. For example, an ad at 7 with 5 new items
        // goes to 5, because nextInt(1) returns 0.
        if (restoreAd) {
            packages.firstOrNull { it.packId == R.id.adMobViewId }?.let { adPack ->
                val index = packages.indexOf(adPack)
                val insetIndex = if (index >= items.size) items.size + Random().nextInt(1) else index
                newList.add(insetIndex, adPack)
            }
        }

        val diffResult = DiffUtil.calculateDiff(PackageDiffCallback(packages, newList))
        diffResult.dispatchUpdatesTo(this)
        packages = newList
        notifyDataSetChanged()
    }




    /**
     * Every row is rebound so the row highlighted before is cleared as well.
     */
    fun setHighlightedPosition(position: Int) {
        highlightedPosition = position
        notifyDataSetChanged()
    }

    /**
     * Selects every packId unless all are already selected, in which case it clears them. With 4
     * rows and 2 selected, one call selects all 4 and the next empties the set. The ad row's
     * packId counts too.
     */
    fun toggleSelectAll() {
        if (selectedIds.size == itemCount) {
            selectedIds.clear()
            selectionActive = false
        } else {
            selectedIds.addAll(packages.map { it.packId })
            selectionActive = true
        }
        selectionListener?.onSelectionCountChanged(selectedIds.size)
        notifyItemRangeChanged(0, itemCount, SELECTION_PAYLOAD)
    }


    override fun getItemCount(): Int = packages.size

    // 0: style item, 1: ad, 2: round style item, 3: add-on element
    override fun getItemViewType(position: Int): Int {
        return when {
            usesRoundStyle(packages[position]) -> 2
            packages[position].packId == R.id.adMobViewId -> 1
            packages[position] is AppPackage -> 0
            else -> 3
        }
    }

    private fun usesRoundStyle(pack: PSPackage): Boolean {
        if (PackAvailability.isHeadlinePack(pack.packId)) return true
        return pack.isInstalled && pack is AppPackage && pack.styleEnabled
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // For type 0, the holder class was chosen by fixedStyle when the holder was created, so
        // both classes are handled here.
        when (getItemViewType(position)) {
            0 ->
                if (holder is StyleViewHolder2) {
                    val mainPack = packages[position] as AppPackage
                    holder.bind(mainPack, language)
                    holder.applySelectionScale(selectedIds.contains(packages[position].packId))
                    holder.setSelected(position == highlightedPosition)
                } else if (holder is StyleViewHolder) {
                    val mainPack = packages[position] as AppPackage
                    holder.bind(mainPack, language)
                    holder.setSelectedAppearance(selectedIds.contains(packages[position].packId))
                    holder.setSelected(position == highlightedPosition)
                }

            3 ->
                (holder as AddOnsViewHolder).bind(packages[position])

            2 ->
                (holder as StyleGridViewHolder).bind(packages[position] as AppPackage, language)

            else -> ActivityTracker.bindAdHolder(holder, adData)
        }
    }

    /**
     * An empty payload list means a full bind. Otherwise each payload updates only the favorite
     * flag, the lock or the selection look, and add-on rows are fully rebound for any payload. The
     * favorites key is a bare string literal and must match what callers pass when notifying.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            for (payload in payloads) {
                when (holder) {
                    is StyleViewHolder2 -> when (payload) {
                        "FAVORITES_UPDATE_PAYLOAD" -> holder.setFavorite(App.getFavoritesStore().getFlag(packages[position].packId))
                        SUB_UPDATE_PAYLOAD -> holder.bindLocked(packages[position] as AppPackage)
                        SELECTION_PAYLOAD -> holder.applySelectionScale(selectedIds.contains(packages[position].packId))
                    }
                    is StyleGridViewHolder -> when (payload) {
                        "FAVORITES_UPDATE_PAYLOAD" -> holder.setFavorite(App.getFavoritesStore().getFlag(packages[position].packId))
                        SUB_UPDATE_PAYLOAD -> holder.updateLock(packages[position] as AppPackage)
                        SELECTION_PAYLOAD -> holder.setSelectedAppearance(selectedIds.contains(packages[position].packId))
                    }
                    is StyleViewHolder -> when (payload) {
                        "FAVORITES_UPDATE_PAYLOAD" -> holder.setFavorite(App.getFavoritesStore().getFlag(packages[position].packId))
                        SUB_UPDATE_PAYLOAD -> holder.updateLock(packages[position] as AppPackage)
                        SELECTION_PAYLOAD -> holder.setSelectedAppearance(selectedIds.contains(packages[position].packId))
                    }
                    is AddOnsViewHolder -> holder.bind(packages[position])

                }
            }
        }
    }


    /**
     * Adding the first id enters selection mode and removing the last leaves it. The listener
     * hears the new count, and only the changed row gets the selection payload.
     */
    private fun toggleSelection(id: Int) {
        if (selectedIds.contains(id)) {
            selectedIds.remove(id)
            selectionListener?.onSelectionCountChanged(selectedIds.size)
            if (selectedIds.isEmpty()) selectionActive = false
        } else {
            selectedIds.add(id)
            selectionListener?.onSelectionCountChanged(selectedIds.size)
            if (!selectionActive) selectionActive = true
        }
        notifyItemChanged(indexOfId(id), SELECTION_PAYLOAD)
    }

    /**
     * Leaves selection mode and refreshes every row with the selection payload so the selected
     * look is removed.
     */
    fun clearSelection() {
        selectedIds.clear()
        selectionListener?.onSelectionCountChanged(selectedIds.size)
        selectionListener?.onSelectionCountChanged(selectedIds.size)
        selectionActive = false
        notifyItemRangeChanged(0, itemCount, SELECTION_PAYLOAD)
    }




    /**
     * Returns -1 when no package has the id.
     */
    fun indexOfId(id: Int): Int = packages.indexOfFirst { it.packId == id }

    /**
     * A tap toggles selection only while selection is both enabled and active; otherwise it goes
     * to itemClickListener.
     */
    override fun onClick(v: View) {
        if (selectionEnabled && isSelectionActive) {
            toggleSelection(v.id)
        } else {
            itemClickListener?.onClick(v)
        }
    }

    /**
     * A long press toggles whenever selection is enabled, so it is what starts selection mode. The
     * event is always reported as consumed.
     */
    override fun onLongClick(v: View): Boolean {
        if (selectionEnabled) {
            toggleSelection(v.id)
        } else {
            itemLongClickListener?.onLongClick(v)
        }
        return true
    }



    /**
     * Visits children by index so that ad holders (type 1) release their ad. getChildAt returns
     * null past the attached children, and the safe calls skip those indexes.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        for (i in 0 until itemCount) {
            recyclerView.getChildAt(i)?.let { child ->
                recyclerView.getChildViewHolder(child)?.let { holder ->
                    if (holder.itemViewType == 1) {
                        ActivityTracker.destroyAdHolder(holder)
                    }
                }
            }
        }
    }

    /**
     * Type 0 uses a fixed-height list item when fixedStyle is set. Type 2 inflates the round
     * layout sized by itemSize. The remaining type, 1, gets an ad holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 ->
                if (fixedStyle) {
                    StyleViewHolder(FixedStyleListItem(context), itemHeight, this, this)
                } else {
                    StyleViewHolder2(StyleListItemView(context), this, this)
                }
            3 -> {
                AddOnsViewHolder(AddOnsListElement(parent.context), clickListener = this)
            }
            2 -> {
                val view = inflater.inflate(R.layout.round_style_item, parent, false)
                StyleGridViewHolder(view, 0, itemSize, this, this)
            }
            else -> ActivityTracker.createRecyclerViewAdHolder(context, 10)
        }
    }

    companion object {
        private const val SELECTION_PAYLOAD = "SELECTION_PAYLOAD"
        private const val SUB_UPDATE_PAYLOAD = "SUB_UPDATE_PAYLOAD"

        /**
         * Removes each given packId from the collection returned by
         * StyleViewHolder2.getStyleSizes(). Being in the companion, it needs no adapter instance.
         */
        fun removeCachedIds(idList: List<Int>) {
            for (id in idList) {
                StyleViewHolder2.getStyleSizes().remove(id)
            }
        }
    }
}
