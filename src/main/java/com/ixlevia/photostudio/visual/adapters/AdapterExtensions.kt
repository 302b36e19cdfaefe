package com.ixlevia.photostudio.visual.adapters

import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter

fun <T : IItem<out RecyclerView.ViewHolder>> ItemAdapter<T>.hasItemWithId(id: Long): Boolean =
    itemList.items.any { it.identifier == id }

/**
 * A match's list index is passed through getGlobalPosition before returning. The result is -1 when nothing
 * matches.
 */
fun <T : IItem<out RecyclerView.ViewHolder>> ItemAdapter<T>.indexOfItemWithId(id: Long): Int =
    itemList.items.indexOfFirst { it.identifier == id }.takeIf { it != -1 }?.let { index -> getGlobalPosition(index) } ?: -1

fun <T : IItem<out RecyclerView.ViewHolder>> ItemAdapter<T>.indexOfFirstMatching(predicate: (T) -> Boolean): Int =
    itemList.items.indexOfFirst(predicate).takeIf { it != -1 }?.let { index -> getGlobalPosition(index) } ?: -1

fun <T : IItem<out RecyclerView.ViewHolder>> ItemAdapter<T>.submitItems(items: List<T>) {
    // An equal list skips set, so no resubmit is made.
    if (itemList.items != items) {
        set(items)
    }
}
