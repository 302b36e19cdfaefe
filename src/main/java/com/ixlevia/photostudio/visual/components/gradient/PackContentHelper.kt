/*
 * Keeps a FastAdapter-backed list of pack items and its single selection in step when an item is
 * refreshed, added or removed. Adding and removing change the ItemAdapter first, then read
 * positions back from the FastAdapter by identifier, move the selection with reselectItem and
 * scroll the RecyclerView to the affected row. Because positions are read from the FastAdapter
 * right after the ItemAdapter changes, the ItemAdapter passed in is expected to be the one feeding
 * that FastAdapter.
 */
package com.ixlevia.photostudio.visual.components.gradient

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.getSelectExtension
import app.miniature.GradientMiniatureItem

class PackContentHelper {

    companion object {

        fun refreshItem(itemId: Int, packContentFastAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>>) {
            // The row is found by identifier rather than by position, so this works wherever the
            // item currently sits; the Int id is widened because FastAdapter identifiers are Long.
            val index = packContentFastAdapter.getPosition(itemId.toLong())
            packContentFastAdapter.notifyItemChanged(index)
        }

        fun addPackItem(
            item: GradientMiniatureItem,
            packContentItemAdapter: ItemAdapter<IItem<out RecyclerView.ViewHolder>>,
            packContentFastAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>>,
            recyclerView: RecyclerView
        ) {
            val id = item.miniature.id
            packContentItemAdapter.add(item)
            // The position is looked up through miniature.id while the selection below uses
            // item.identifier, so the two are expected to hold the same value.
            val lastIndex = packContentFastAdapter.getPosition(id.toLong())
            reselectItem(packContentFastAdapter, item.identifier)
            recyclerView.scrollToPosition(lastIndex)
        }

        fun removePackItem(
            itemId: Int,
            packContentItemAdapter: ItemAdapter<IItem<out RecyclerView.ViewHolder>>,
            packContentFastAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>>,
            recyclerView: RecyclerView
        ): Int {
            val itemCount = packContentFastAdapter.itemCount
            // A list with a single item is left untouched and -1 is returned, so this method never
            // empties the list.
            if (itemCount == 1) return -1

            // позиция удаляемого элемента
            val lastIndex = packContentFastAdapter.getPosition(itemId.toLong())
            // With two items the removal happens but no new selection is made, and -1 tells the
            // caller nothing was selected.
            if (itemCount == 2) {
                packContentItemAdapter.remove(lastIndex)
                return -1
            }

            // после удаления выделяется следующий элемент или предыдущий, если удалён последний
            val index = if (lastIndex == itemCount - 1) lastIndex - 1 else lastIndex

            packContentItemAdapter.remove(lastIndex)
            // The lookup runs after removal, so index refers to the shortened list: with 5 items,
            // removing position 4 selects new position 3, while removing position 2 selects the
            // item that slid into position 2.
            val item = packContentFastAdapter.getItem(index)
            if (item != null) {
                reselectItem(packContentFastAdapter, item.identifier)
                recyclerView.scrollToPosition(index)
                // The new selection's identifier is returned narrowed to Int; -1 from any branch
                // means no item was selected.
                return item.identifier.toInt()
            }
            return -1
        }

        fun deselectAll(adapter: FastAdapter<IItem<out RecyclerView.ViewHolder>>) {
            val selectExtension = adapter.getSelectExtension()
            // Calling deselect() with no arguments clears every current selection.
            selectExtension.deselect()
        }

        /**
         * Clearing first keeps at most one item selected; fireEvent = false keeps selection
         * listeners from being notified, and considerSelectableFlag = false selects the item even
         * if it is flagged non-selectable.
         */
        private fun reselectItem(adapter: FastAdapter<IItem<out RecyclerView.ViewHolder>>, itemId: Long) {
            val gradientMainListSelectExtension = adapter.getSelectExtension()
            gradientMainListSelectExtension.deselect()
            gradientMainListSelectExtension.selectByIdentifier(itemId, fireEvent = false, considerSelectableFlag = false)
        }
    }
}
