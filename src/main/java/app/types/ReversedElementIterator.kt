package app.types

import kotlinx.serialization.descriptors.SerialDescriptor

class ReversedElementIterator(
    private val item: SerialDescriptor
) : Iterator<SerialDescriptor> {

    /**
     * Size is read once here, so items added or removed during iteration are not reflected.
     */
    private var remaining: Int = item.elementsCount

    /**
     * An empty item yields no elements.
     */
    override fun hasNext(): Boolean = remaining > 0

    override fun next(): SerialDescriptor {
        // Index runs from 0 up to size - 1 as the remaining count drops
        val index = item.elementsCount - remaining--
        return item.getElementDescriptor(index)
    }
}
