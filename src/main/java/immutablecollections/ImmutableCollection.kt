package immutablecollections

/**
 * A generic immutable collection.
 *
 * [ImmutableCollection] extends [Collection] interface and does not add any new functions.
 */
interface ImmutableCollection<out E> : Collection<E>
