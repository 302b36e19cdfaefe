/*
 * A read-only Map whose builder() gives a MutableMap; calling build() on that builder produces a
 * PersistentMap.
 */
package immutablecollections

/**
 * A generic immutable map.
 */
interface PersistentMap<K, out V> : Map<K, V> {
    fun builder(): PersistentMapBuilder<K, @UnsafeVariance V>

    interface PersistentMapBuilder<K, V> : MutableMap<K, V> {
        fun build(): PersistentMap<K, V>
    }
}
