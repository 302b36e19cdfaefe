package app.types

import kotlinx.serialization.descriptors.SerialDescriptor

class ReversedNameIterator(
    private val item: SerialDescriptor
) : Iterator<String> {

    /**
     * Size is read once here, so later size changes are not reflected in the bounds.
     */
    private var remaining: Int = item.elementsCount

    override fun hasNext(): Boolean = remaining > 0

    /**
     * Calling next() after hasNext() is false gives an index of size or more.
     */
    override fun next(): String {
        // Index runs from 0 up to size - 1 as the remaining count drops
        val index = item.elementsCount - remaining--
        return item.getElementName(index)
    }
}
