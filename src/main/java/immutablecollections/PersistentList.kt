/*
 * Extends ImmutableList with updating operations that each return a PersistentList instead of
 * changing the receiver. It also offers a mutable builder whose build() yields a PersistentList.
 */
package immutablecollections

/**
 * A generic immutable list that supports addition and removal of elements.
 */
interface PersistentList<out E> : ImmutableList<E> {
    fun add(element: @UnsafeVariance E): PersistentList<E>
    fun addAll(elements: Collection<@UnsafeVariance E>): PersistentList<E>
    fun filter(predicate: (E) -> Boolean): PersistentList<E>
    fun removeAt(index: Int): PersistentList<E>
    fun remove(element: @UnsafeVariance E): PersistentList<E>
    fun removeAll(elements: Collection<@UnsafeVariance E>): PersistentList<E>
    fun set(index: Int, element: @UnsafeVariance E): PersistentList<E>
    fun add(index: Int, element: @UnsafeVariance E): PersistentList<E>
    fun builder(): PersistentListBuilder<@UnsafeVariance E>

    interface PersistentListBuilder<E> : MutableList<E> {
        fun build(): PersistentList<E>
    }
}
