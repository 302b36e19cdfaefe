/*
 * Renders a mixed list of ItemModel rows, each either a clickable placement-name row or a
 * placement creative-history row. getItemViewType returns each item's numeric viewType.
 * onCreateViewHolder maps that number back to TypeOfItems to pick a layout and holder.
 * onBindViewHolder fills a holder only when the item's model class matches it. setItemList swaps
 * the list and compares old and new entries position by position to send targeted change
 * notifications.
 */
package com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixlevia.posters.R
import com.intentsoftware.addapptr.internal.module.PlacementHistoryInfo
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.models.ItemModel
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.models.PlacementDebugInfoViewModel
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.models.TextViewModel
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.viewholders.PlacementDegubInfoViewHolder
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.viewholders.TextViewHolder

import java.util.Date

internal class AATKitDebugShakeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Defaults to a no-op, so taps before a callback is assigned do nothing.
     */
    var superAppCallback: (Int) -> Unit = {}
    /**
     * Keeps the first layoutId seen for each view type; later items of the same type never
     * overwrite it.
     */
    private val viewTypeToLayoutId = mutableMapOf<Int, Int>()

    var items: MutableList<ItemModel> = mutableListOf()

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        if (!viewTypeToLayoutId.containsKey(items[position].viewType.toInt))
            viewTypeToLayoutId[items[position].viewType.toInt] = items[position].layoutId
        return items[position].viewType.toInt
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TextViewHolder -> {
                val textViewModel = items[position]
                if (textViewModel is TextViewModel) {
                    with(holder) {
                        textView.text = textViewModel.text
                        frameLayout.setOnClickListener {
                            // Passes the position from this bind, which the callback uses as an
                            // index into items.
                            superAppCallback(position)
                        }
                    }
                }
            }
            is PlacementDegubInfoViewHolder -> {
                val statusViewModel = items[position]
                if (statusViewModel is PlacementDebugInfoViewModel) {
                    val placementHistoryInfo: PlacementHistoryInfo = statusViewModel.placementHistoryInfo
                    with(holder) {
                        banner.setImageBitmap(placementHistoryInfo.snapshotBitmap)
                        networkName.text = placementHistoryInfo.networkName
                        networkKey.text = placementHistoryInfo.networkKey
                        // Date(Long) reads networkTime as milliseconds since the epoch. toString
                        // formats it in the device's default time zone.
                        networkTime.text = Date(placementHistoryInfo.networkTime).toString()
                        networkAdditionalInfo.text = placementHistoryInfo.additionalInfo
                    }
                }
            }
        }
    }

    /**
     * first throws NoSuchElementException if an item reports a viewType that matches no
     * TypeOfItems entry.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        TypeOfItems.entries.first { it.toInt == viewType }.let { type ->
            when (type) {
                TypeOfItems.TYPE_PLACEMENT_WITH_NAME -> {
                    TextViewHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.aatkit_item_placement_with_name,
                            parent,
                            false
                        )
                    )
                }
                TypeOfItems.TYPE_PLACEMENT_DEBUG_INFO -> {
                    PlacementDegubInfoViewHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.aatkit_item_placement_creative_history,
                            parent,
                            false
                        )
                    )
                }
            }
        }

    @SuppressLint("NotifyDataSetChanged")
    fun setItemList(items: List<ItemModel>, autoNotify: Boolean = true) {
        // A copy is taken before replacement so the comparison below sees the previous contents.
        val oldList = this.items.toMutableList()
        this.items = items.toMutableList()
        if (!autoNotify)
            return
        // If either list is empty, per-index comparison has nothing to match, so a full refresh is
        // used.
        if (oldList.isEmpty() || items.isEmpty()) {
            notifyDataSetChanged()
        } else {
            // Example: 5 old items and 3 new. Indices 0 to 2 are compared with equals, and only
            // differing ones are marked changed. At index 3, range (3, 2) is reported removed.
            // With 2 old and 4 new, both indices are compared and then range (2, 2) is reported
            // inserted.
            oldList.forEachIndexed { index, _ ->
                when {
                    index < this.items.size && oldList[index] == items[index] -> {}
                    index >= this.items.size -> {
                        notifyItemRangeRemoved(index, oldList.size - this.items.size)
                        // This return leaves setItemList entirely, not just the lambda. It is only
                        // reached when the new list is shorter, so the insertion check is not
                        // needed.
                        return
                    }
                    else -> notifyItemChanged(index)
                }
            }
            if (this.items.size > oldList.size)
                notifyItemRangeInserted(oldList.size, this.items.size - oldList.size)
        }
    }
}
