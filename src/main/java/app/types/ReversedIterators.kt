/*
 * Wraps a descriptor in reusable Iterables; each iterator() call starts a fresh iterator that
 * walks element descriptors or names from index 0 to elementsCount - 1.
 */
package app.types

import kotlinx.serialization.descriptors.SerialDescriptor

fun SerialDescriptor.reversedElements(): Iterable<SerialDescriptor> {
    return object : Iterable<SerialDescriptor> {
        override fun iterator(): Iterator<SerialDescriptor> {
            return ReversedElementIterator(this@reversedElements)
        }
    }
}

fun SerialDescriptor.reversedNames(): Iterable<String> {
    return object : Iterable<String> {
        override fun iterator(): Iterator<String> {
            return ReversedNameIterator(this@reversedNames)
        }
    }
}
