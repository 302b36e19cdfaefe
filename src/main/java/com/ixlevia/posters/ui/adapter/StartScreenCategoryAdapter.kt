/*
 * Shows at most ten PSPackage items and picks a holder per item: a round locked-style row when
 * PackageAvailability marks it locked, a fixed-height style row for an AppPackage, and an add-on
 * element otherwise. Every holder is given this adapter as its click listener, and onClick routes
 * locked views to itemClickListener and the rest to defaultClickListener. setItems diffs the new
 * list against the current one with StyleDiffCallback and scrolls back to the first item.
 * styleMode and the listeners are read when holders are created, and tagId must be set before
 * style or locked rows are bound.
 */
package com.ixlevia.posters.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.visual.components.AddOnsListElement
import com.ixlevia.posters.R
import com.ixlevia.posters.data.AppPackage
import app.holders.AddOnsViewHolder
import com.ixlevia.posters.ui.adapter.viewholder.FixedHeightMainScreenStyleViewHolder
import com.ixlevia.posters.ui.adapter.viewholder.MainScreenRoundStyleViewHolder
import com.ixlevia.posters.ui.view.FixedStyleListItem
import com.ixlevia.posters.ui.view.StyleListItemView
import app.locale.LocaleProvider
import com.ixlevia.posters.utils.PackageAvailability
import com.ixlevia.posters.utils.StyleDiffCallback

class StartScreenCategoryAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    private val inflater: LayoutInflater by lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(context)
    }
    /**
     * Read once at construction and never refreshed.
     */
    private val language = LocaleProvider.instance.language
    /**
     * Holds at most ten items because setItems truncates.
     */
    private val items = mutableListOf<PSPackage>()
    private var styleMode = 0
    private var defaultClickListener: View.OnClickListener? = null
    private var itemClickListener: View.OnClickListener? = null

    /**
     * Required before binding style or locked rows, where it is dereferenced with !! and a null
     * throws.
     */
    private var tagId: String? = null

    /**
     * Kept only while attached, so setItems can scroll; null after detaching.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * The lock test comes first, so a locked AppPackage gets LOCKED, and the bind code then casts
     * every locked item to AppPackage.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            PackageAvailability.isLocked(items[position].packageId) -> ViewTypes.LOCKED
            items[position] is AppPackage -> ViewTypes.STYLE
            else -> ViewTypes.ADD_ON
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ViewTypes.ADD_ON -> {
                val addonViewHolder = holder as AddOnsViewHolder
                addonViewHolder.bind(items[position])
                // Index 9 is the tenth and last slot allowed by setItems, so only a full list of
                // ten marks its last item as "more"; shorter lists mark none.
                addonViewHolder.styleHolder.setStyleMore(position == 9)
            }

            ViewTypes.STYLE -> {
                val holder = holder as FixedHeightMainScreenStyleViewHolder
                // Stores the category tag on the view under R.id.tag_id.
                holder.setViewTag(R.id.tag_id, tagId!!)
                holder.bind(items[position] as AppPackage, language)
                holder.setStyleMore(position == 9)
            }

            else -> {
                holder as MainScreenRoundStyleViewHolder
                holder.setViewTag(R.id.tag_id, tagId!!)
                holder.bind(items[position] as AppPackage, language)
                // Locked rows show an overlay in the last slot instead of the "more" style.
                holder.setOverlayVisible(position == 9)
            }
        }
    }

    /**
     * Add-on rows always rebind fully whatever the payloads are; style and locked rows apply only
     * SUB_UPDATE_PAYLOAD, or fully rebind when payloads are empty.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        when (getItemViewType(position)) {
            ViewTypes.ADD_ON -> {
                val addonViewHolder = holder as AddOnsViewHolder
                addonViewHolder.bind(items[position])
                addonViewHolder.styleHolder.setStyleMore(position == 9)
            }

            ViewTypes.STYLE -> {
                val holder = holder as FixedHeightMainScreenStyleViewHolder
                if (payloads.isEmpty()) {
                    onBindViewHolder(holder, position)
                } else {
                    payloads.forEach {
                        if (Payloads.SUB_UPDATE_PAYLOAD == it) {
                            holder.updateLocked(items[position] as AppPackage)
                        }
                    }
                }
                // Re-applied after either path, so a partial update also keeps the "more" flag for
                // slot 9.
                holder.setStyleMore(position == 9)
            }

            else -> {
                val holder = holder as MainScreenRoundStyleViewHolder
                if (payloads.isEmpty()) {
                    onBindViewHolder(holder, position)
                } else {
                    payloads.forEach {
                        if (Payloads.SUB_UPDATE_PAYLOAD == it) {
                            holder.updateLocked(items[position] as AppPackage)
                        }
                    }
                }
            }
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Style rows are built in code rather than inflated, with the styleMode current at
            // creation.
            ViewTypes.STYLE -> FixedHeightMainScreenStyleViewHolder(FixedStyleListItem(context), styleMode, this, null)
            ViewTypes.ADD_ON -> {
                val addOnsListElement = AddOnsListElement(parent.context).also {
                    // These pass resource ids, not resolved values.
                    it.setBottomBarHeight(R.dimen.start_screen_add_on_bottom_bar_height)
                    it.setPreviewRatio(R.string.start_screen_add_on_preview_ratio)
                }
                AddOnsViewHolder(addOnsListElement, styleMode, this)
            }

            else -> {
                val view = inflater.inflate(R.layout.round_style_item, parent, false)
                // Locked rows also receive itemClickListener directly, captured at creation time.
                MainScreenRoundStyleViewHolder(view, styleMode, 0, this, null, itemClickListener)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    fun getContext(): Context = context

    override fun onClick(v: View) {
        // Routing uses the clicked view's own isLocked state, not PackageAvailability, so it
        // follows whatever the view last displayed.
        if ((v is StyleListItemView && v.isLocked) || (v is AddOnsListElement && v.isLocked)) {
            itemClickListener?.onClick(v)
        } else {
            defaultClickListener?.onClick(v)
        }
    }

    fun getStyleMode(): Int {
        return styleMode
    }

    fun setItems(items: List<PSPackage>) {
        // Only the first ten items are kept; the diff is computed before this.items is cleared, so
        // it compares against the old contents, and updates are dispatched only after the new list
        // is in place.
        val newItems = items.take(10).toMutableList()
        val diff = DiffUtil.calculateDiff(StyleDiffCallback(this.items, newItems))
        this.items.clear()
        this.items.addAll(newItems)
        diff.dispatchUpdatesTo(this)
        // Returns to the first item after every update; nothing happens while detached.
        recyclerView?.layoutManager?.scrollToPosition(0)
    }

    fun setStyleMode(styleMode: Int) {
        this.styleMode = styleMode
    }

    fun setDefaultClickListener(defaultClickListener: View.OnClickListener?) {
        this.defaultClickListener = defaultClickListener
    }

    fun setItemClickListener(lockedItemClickListener: View.OnClickListener?) {
        this.itemClickListener = lockedItemClickListener
    }


    fun setTagId(tagId: String?) {
        this.tagId = tagId
    }

    companion object {
        /**
         * Public view type values: LOCKED 1, STYLE 0, ADD_ON 2.
         */
        object ViewTypes {
            const val LOCKED = 1
            const val STYLE = 0
            const val ADD_ON = 2
        }

        private object Payloads {
            /**
             * The same string value is declared in StartScreenAdapter's payloads.
             */
            const val SUB_UPDATE_PAYLOAD = "SUB_UPDATE_PAYLOAD"
        }
    }

}
