/*
 * Shows a recycler list of packages in four visual kinds (standard or fixed-height style tiles,
 * round style tiles, add-on rows and ad slots) and keeps a multi-selection of package ids on top
 * of it. getItemViewType picks the kind, onCreateViewHolder builds the matching holder with this
 * adapter as its click and long-click listener, and the bind methods push the selection and
 * highlight state into each holder. Clicks flow back through onClick and onLongClick into
 * toggleSelection, which updates selectedIds, informs the SelectionListener and asks for a partial
 * rebind with a selection payload. setItems swaps the list through DiffUtil, keeping an existing
 * ad item in place.
 */
package com.ixlevia.posters.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.utils.PhotoEditorApp
import com.ixlevia.photostudio.visual.components.AddOnsListElement
import com.ixlevia.posters.R
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.Style
import app.holders.AddOnsViewHolder
import com.ixlevia.posters.ui.adapter.viewholder.FixedHeightMainScreenStyleViewHolder
import com.ixlevia.posters.ui.adapter.viewholder.MainScreenRoundStyleViewHolder
import com.ixlevia.posters.ui.adapter.viewholder.StyleViewHolder
import com.ixlevia.posters.ui.view.FixedStyleListItem
import com.ixlevia.posters.ui.view.StyleListItemView
import app.locale.LocaleProvider
import com.ixlevia.posters.utils.PackageAvailability
import com.ixlevia.posters.utils.StyleDiffCallback
import java.util.Random
import kotlin.LazyThreadSafetyMode

class StyleAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener, View.OnLongClickListener {

    private val inflater: LayoutInflater by lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(context)
    }

    // Original size of the item without spacing
    private val itemSize = context.resources.getDimensionPixelSize(R.dimen.fragment_options_height_max) -
            context.resources.getDimensionPixelSize(R.dimen.stagger_spacing)

    // Index in items array of a selected item
    private var selectedPosition = RecyclerView.NO_POSITION

    private var animationsEnabled: Boolean = false


    // Checks whether the package is shown as a round style item
    private fun isRoundStyle(pack: PSPackage): Boolean {
        // Either check is enough, so AdMob packages are treated as round whatever their content
        // is.
        val isAdMob = PackageAvailability.isPackageAdMob(pack.getId())
        val isStyle = pack.hasContent() && (pack.getContent() as? Style)?.isRound == true
        return isAdMob || isStyle
    }

    private val selectedIds = mutableListOf<Int>()
    /**
     * A read-only view of the same mutable list, so callers see later selection changes without
     * asking again.
     */
    val selectedIdsList: List<Int> get() = selectedIds
    /**
     * Turns true on the first selected id and false once the last one is removed; while false,
     * onClick passes clicks on instead of toggling.
     */
    var selectionActive: Boolean = false
        private set

    // Function that switches item selection
    private fun toggleSelection(packageId: Int) {
        if (selectedIds.contains(packageId)) {
            selectedIds.remove(packageId)
            selectionListener?.onSelectionCountChanged(selectedIds.size)
            if (selectedIds.isEmpty()) selectionActive = false
        } else {
            selectedIds.add(packageId)
            selectionListener?.onSelectionCountChanged(selectedIds.size)
            if (!selectionActive) selectionActive = true
        }
        // A package id with no matching item gives -1 here; the selection payload limits the
        // rebind to the checked state.
        notifyItemChanged(indexOfPackage(packageId), "SELECTION_PAYLOAD")
    }

    var fixedHeight: Boolean = false
        set(value) {
            field = value
            // Both branches give the same value as itemSize, whatever true or false is assigned;
            // the value is read when fixed-height holders are created.
            itemHeight = context.resources.getDimensionPixelSize(R.dimen.fragment_options_height_max) -
                    context.resources.getDimensionPixelSize(R.dimen.stagger_spacing)
        }

    var itemHeight: Int = 0

    var selectionMode: Boolean = false

    private var selectionListener: SelectionListener? = null

    interface SelectionListener {
        // Receives the number of selected items
        fun onSelectionCountChanged(count: Int)
    }

    fun setSelectionListener(listener: SelectionListener?) {
        selectionListener = listener
    }

    private var payload: Any? = null
    private var items: MutableList<PSPackage> = mutableListOf()
    private var itemClickListener: View.OnClickListener? = null
    private var longClickListener: View.OnClickListener? = null

    fun setItemClickListener(listener: View.OnClickListener?) {
        itemClickListener = listener
    }

    fun setLongClickListener(listener: View.OnClickListener?) {
        longClickListener = listener
    }

    // Marks the item at the given position as the selected one
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // A full rebind is used because both the old and the new highlighted rows have to be
        // redrawn.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        // The order of checks matters: a round package is type 2 even if it would match a later
        // branch, and only items that are neither round nor the ad nor an AppPackage become add-on
        // rows (3).
        return when {
            isRoundStyle(items[position]) -> 2
            items[position].getId() == R.id.adMobViewId -> 1
            items[position] is AppPackage -> 0
            else -> 3
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            // Type 0 can be held by either holder class, depending on fixedHeight at the time the
            // holder was created.
            0 -> {
                if (holder is StyleViewHolder) {
                    holder.bind(items[position] as AppPackage, language)
                    holder.setSelectedState(selectedIds.contains(items[position].getId()))
                    holder.setHighlighted(position == selectedPosition)
                } else if (holder is FixedHeightMainScreenStyleViewHolder) {
                    holder.bind(items[position] as AppPackage, language)
                    holder.setChecked(selectedIds.contains(items[position].getId()))
                    holder.setStyleChecked(position == selectedPosition)
                }
            }
            2 -> (holder as MainScreenRoundStyleViewHolder).apply {
                bind(items[position] as AppPackage, language)
                setChecked(selectedIds.contains(items[position].getId()))
            }
            3 -> (holder as AddOnsViewHolder).bind(items[position])
            else -> PhotoEditorApp
                .bindRecyclerViewAdHolder(holder, payload)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full rebind; otherwise each payload redraws only its part:
        // lock state for SUB_UPDATE_PAYLOAD and checked state for SELECTION_PAYLOAD.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            for (payload in payloads) {
                if (holder is StyleViewHolder) {
                    if (SUB_UPDATE_PAYLOAD == payload) {
                        holder.applyLock(items[position] as AppPackage)
                    }
                    if (SELECTION_PAYLOAD == payload) {
                        val selected = selectedIds.contains(items[position].getId())
                        holder.setSelectedState(selected)
                    }
                } else if (holder is MainScreenRoundStyleViewHolder) {
                    if (SUB_UPDATE_PAYLOAD == payload) {
                        holder.updateLocked(items[position] as AppPackage)
                    }
                    if (SELECTION_PAYLOAD == payload) {
                        val selected = selectedIds.contains(items[position].getId())
                        holder.setChecked(selected)
                    }
                } else if (holder is FixedHeightMainScreenStyleViewHolder) {
                    if (SELECTION_PAYLOAD == payload) {
                        val selected = selectedIds.contains(items[position].getId())
                        holder.setChecked(selected)
                    }
                } else if (holder is AddOnsViewHolder) {
                    holder.bind(items[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 ->
                // Initializing view and corresponding VH
                if (fixedHeight) {
                    // The same adapter is given twice, as click and as long-click listener, so
                    // onClick and onLongClick receive every item event.
                    FixedHeightMainScreenStyleViewHolder(FixedStyleListItem(context), itemHeight, this, this)
                } else StyleViewHolder(StyleListItemView(context), this, this)

            // A view and VH for MainScreenRoundStyle, initialized with the desired item size
            2 -> MainScreenRoundStyleViewHolder(
                inflater.inflate(
                    R.layout.round_style_item,
                    parent,
                    false
                ),
                0,
                itemSize,
                this,
                this
            )
            // Add-on rows get only a click listener, so long clicks on them never reach
            // onLongClick.
            3 -> {
                val view = AddOnsListElement(parent.context)

                AddOnsViewHolder(view, clickListener = this)
            }
            else -> PhotoEditorApp.createRecyclerViewAdHolder(context, 10)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Iterates up to the item count, but only attached children exist; indexes past them give
        // null and are skipped, and only ad holders are destroyed.
        for (i in 0 until itemCount) {
            val view = recyclerView.getChildAt(i)
            if (view != null) {
                val holder = recyclerView.findContainingViewHolder(view)
                if (holder != null && holder.itemViewType == 1) {
                    PhotoEditorApp.destroyRecyclerViewAdHolder(holder)
                }
            }
        }
    }

    fun insertAtTop(item: PSPackage) {
        // Resets selection before inserting the item
        clearSelection()
        items.add(0, item)
        U(0)
    }

    // Switches selection while selection is active, otherwise passes the click on
    override fun onClick(v: View) {
        // The first selection can only start from a long click, because selectionActive is still
        // false until an id is toggled.
        if (selectionMode && selectionActive) {
            toggleSelection(v.id)
        } else {
            itemClickListener?.onClick(v)
        }
    }

    // Enables selection mode after a long click on an item
    override fun onLongClick(v: View): Boolean {
        // In selection mode a long click always toggles and consumes the event; otherwise it is
        // consumed only when a long-click listener is set.
        return if (selectionMode) {
            toggleSelection(v.id)
            true
        } else {
            longClickListener?.let { it.onClick(v); true } ?: false
        }
    }

    // Clears selection and disable selection mode
    fun clearSelection() {
        selectedIds.clear()
        selectionListener?.onSelectionCountChanged(selectedIds.size)
        selectionListener?.onSelectionCountChanged(selectedIds.size)
        selectionActive = false
        notifyItemRangeChanged(0, itemCount, SELECTION_PAYLOAD)
    }

    // Returns the position of the package with the given id, or -1
    fun indexOfPackage(packageId: Int): Int {
        // Linear search by id; the first match wins if ids repeat.
        return items.indexOfFirst { it.getId() == packageId }
    }

    fun setAnimationsEnabled(enabled: Boolean) {
        animationsEnabled = enabled
    }

    fun setItems(newItems: List<PSPackage>, addAds: Boolean = true) {
        // Reset selection state before applying the new list
        if (selectedIds.isNotEmpty()) {
            selectedIds.clear()
            selectionListener?.onSelectionCountChanged(selectedIds.size)
            selectionActive = false
        }

        val new = ArrayList(newItems)

        if (addAds) {
            // The ad item is looked up in the current list, so it survives a list change only if
            // it was already present.
            val adMob = items.firstOrNull { it.getId() == R.id.adMobViewId }

            adMob?.let {
                val position = items.indexOf(it)
                // nextInt(1) is always 0, so an ad whose old index falls past the new list is
                // appended: old index 5 with 3 new items gives index 3, while old index 2 keeps
                // index 2.
                val bound = if (position >= newItems.size) Random().nextInt(1) + newItems.size else position

                new.add(bound, it)
            }
        }

        // The diff is computed against the old list before items is replaced, so removals and
        // moves are dispatched from the old positions.
        DiffUtil.calculateDiff(StyleDiffCallback(items, new)).dispatchUpdatesTo(this)

        items = new

        notifyDataSetChanged()
    }

    companion object {

        private const val SELECTION_PAYLOAD = "SELECTION_PAYLOAD"
        private const val SUB_UPDATE_PAYLOAD = "SUB_UPDATE_PAYLOAD"

        // Removes the given ids from the style view holder cache
        fun removeCachedIds(idList: List<Int>) {
            for (num in idList) {
                StyleViewHolder
                    .cache().remove(num)
            }
        }
    }

    /**
     * Read once when the adapter is constructed, so later locale changes are not seen by bind
     * calls.
     */
    private val language = LocaleProvider.getLocale().language
}
