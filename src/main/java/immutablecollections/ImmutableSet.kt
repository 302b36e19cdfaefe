package immutablecollections

/**
 * A generic immutable set.
 *
 * [ImmutableSet] extends [Set] interface and does not add any new functions.
 */
interface ImmutableSet<out E> : Set<E>, ImmutableCollection<E>
