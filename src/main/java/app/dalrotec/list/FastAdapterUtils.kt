package app.dalrotec.list

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.IItem

/**
 * Extension functions for working with FastAdapter instances.
 */

fun <T : IItem<out RecyclerView.ViewHolder>> ItemAdapter<T>.containsIdentifier(identifier: Long): Boolean =
    itemList.items.indexOfFirst { it.identifier == identifier } != -1

/**
 * Returns -1 when no item carries the identifier. Otherwise it returns the global position of
 * the found index.
 */
fun <T : IItem<out RecyclerView.ViewHolder>> ItemAdapter<T>.positionOfIdentifier(identifier: Long): Int {
    val itemPosition = itemList.items
        .indexOfFirst { it.identifier == identifier }

    // -1 is passed through unchanged, so getGlobalPosition is called only for an item that exists.
    return if (itemPosition == -1) -1 else getGlobalPosition(itemPosition)
}

fun <T : IItem<out RecyclerView.ViewHolder>> ItemAdapter<T>.positionOfFirst(predicate: (T) -> Boolean): Int {
    val itemPosition = itemList.items
        .indexOfFirst(predicate)

    return if (itemPosition == -1) -1 else getGlobalPosition(itemPosition)
}

fun <T : IItem<out RecyclerView.ViewHolder>> ItemAdapter<T>.setItemsIfChanged(items: List<T>) {
    val currentItems = itemList.items

    // set runs only when the lists differ under List equality, comparing element by element with
    // each item's equals.
    if (currentItems != items) set(items)
}
