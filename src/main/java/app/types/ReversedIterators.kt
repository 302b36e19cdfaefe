package app.types

import kotlinx.serialization.descriptors.SerialDescriptor as IdentifiedItem

/**
 * Each call to iterator() starts a fresh pass, so the returned Iterable can be looped over more
 * than once.
 */
fun IdentifiedItem.reversedElements(): Iterable<IdentifiedItem> {
    return object : Iterable<IdentifiedItem> {
        override fun iterator(): Iterator<IdentifiedItem> {
            return ReversedElementIterator(this@reversedElements)
        }
    }
}

/**
 * Walks the keys of this item through ReversedNameIterator; each loop gets its own iterator.
 */
fun IdentifiedItem.reversedNames(): Iterable<String> {
    return object : Iterable<String> {
        override fun iterator(): Iterator<String> {
            return ReversedNameIterator(this@reversedNames)
        }
    }
}
