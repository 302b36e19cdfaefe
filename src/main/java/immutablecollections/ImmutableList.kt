/*
 * Declares read-only list interfaces plus ImmutableSubList. That view keeps source and an index
 * window instead of copying elements. Each lookup adds fromIndex to the requested index.
 */
package immutablecollections

import counter.RangeChecks

/**
 * A generic immutable list.
 */
interface ImmutableList<out E> : kotlin.collections.List<E>, ImmutableCollection<E> {

    /**
     * A view of the portion of [source] between [fromIndex] (inclusive) and [toIndex] (exclusive).
     */
    class ImmutableSubList<E>(
        private val source: ImmutableList<E>,
        private val fromIndex: Int,
        private val toIndex: Int,
    ) : AbstractList<E>(), ImmutableList<E> {
        override val size: Int

        init {
            RangeChecks.checkRangeBounds(fromIndex, toIndex, source.size)
            size = toIndex - fromIndex
        }

        override fun subList(fromIndex: Int, toIndex: Int): ImmutableList<E> {
            RangeChecks.checkRangeBounds(fromIndex, toIndex, size)
            // Nested views collapse onto the original source. For example, a view of 2..8 asked
            // for 1..3 becomes source 3..5, not a view of a view.
            return ImmutableSubList(source, this.fromIndex + fromIndex, this.fromIndex + toIndex)
        }

        override fun get(index: Int): E {
            RangeChecks.checkElementIndex(index, size)
            return source[this.fromIndex + index]
        }
    }
}
