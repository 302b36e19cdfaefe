package app.types

import kotlinx.serialization.descriptors.SerialDescriptor as IdentifiedItem

class ReversedElementIterator(
    private val item: IdentifiedItem
) : Iterator<IdentifiedItem> {

    /**
     * Size is read once here, so items added or removed during iteration are not reflected.
     */
    private var remaining: Int = item.elementsCount

    /**
     * An empty item yields no elements.
     */
    override fun hasNext(): Boolean = remaining > 0

    override fun next(): IdentifiedItem {
        // Index runs from 0 up to size - 1 as the remaining count drops
        val index = item.elementsCount - remaining--
        return item.getElementDescriptor(index)
    }
}
