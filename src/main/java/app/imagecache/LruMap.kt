package app.imagecache

import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A simple least recently used cache. Every entry counts as one toward the size limit.
 */
open class LruMap<T : Any, Y : Any>(initialMaxSize: Long) {
    private val initialSize: Long
    private val maxSize: Long
    /**
     * Access order (the third argument, true) moves an entry to the end on each get or put.
     * Iteration therefore starts at the least recently used entry, which trimToSize evicts first.
     */
    private val map: MutableMap<T, Y> = LinkedHashMap(100, 0.75f, true)
    private var currentSize: Long = 0
    private val lock: ReentrantLock = ReentrantLock()

    private fun trimToMaxSize() {
        trimToSize(maxSize)
    }

    fun evictAll() {
        trimToSize(0)
    }

    /**
     * Takes the lock because a get on an access-ordered map reorders it.
     */
    operator fun get(key: T): Y? {
        lock.withLock { return map[key] }
    }

    /**
     * Returns the size of the entry for the given value.
     *
     * @param item The value.
     */
    protected fun sizeOf(item: Y): Int {
        return 1
    }

    protected open fun onEntryRemoved(key: T, item: Y) {
        // Empty
    }

    /**
     * Caches [item] for [key]. Evicts other values as necessary.
     *
     * @return Previous value for key if any
     */
    fun put(key: T, item: Y): Y? {
        lock.withLock {
            var result: Y? = null
            val itemSize = sizeOf(item).toLong()
            // Every item counts as 1, so a maxSize of 1 or less caches nothing: the item is
            // reported removed and null is returned.
            if (itemSize >= maxSize) {
                onEntryRemoved(key, item)
                return null
            } else {
                if (item != null) {
                    currentSize += itemSize
                }

                // Putting the same instance again under a key does not call onEntryRemoved;
                // replacing it with a different value does.
                result = map.put(key, item)
                if (result != null) {
                    currentSize -= sizeOf(result).toLong()
                    if (result != item) {
                        onEntryRemoved(key, result)
                    }
                }
                // Trimming runs after the old value's size is subtracted, so a replacement nets +1
                // -1 and never evicts another entry.
                trimToMaxSize()
                return result
            }
        }
    }

    /**
     * Removes cached value.
     */
    fun remove(key: T): Y? {
        lock.withLock {
            var result: Y? = null
            result = map.remove(key)
            if (result != null) {
                currentSize -= sizeOf(result).toLong()
            }
            return result
        }
    }

    /**
     * Removes cached values belonging to particular model class.
     */
    fun evictMatching(clz: Class<out T?>?) {
        // A null class evicts every entry.
        if (clz == null) {
            evictAll()
            return
        }
        lock.withLock {
            // Matches are copied first, because removing entries while iterating map.entries would
            // throw ConcurrentModificationException. remove takes the lock again, which
            // ReentrantLock allows from the same thread.
            val matched: MutableMap<T, Y> = LinkedHashMap()
            val iter: MutableIterator<MutableMap.MutableEntry<T, Y>> = map.entries.iterator()
            while (iter.hasNext()) {
                val entry: MutableMap.MutableEntry<T, Y> = iter.next()
                if (clz.isInstance(entry.key)) {
                    matched[entry.key] = entry.value
                }
            }

            for (entry in matched.entries) {
                remove(entry.key)
                onEntryRemoved(entry.key, entry.value)
            }
        }
    }

    /**
     * Evicts the least recently used entries until currentSize <= newMaxSize.
     *
     * @param newMaxSize The size the cache must not exceed after this call.
     */
    fun trimToSize(newMaxSize: Long) {
        lock.withLock {
            while (true) {
                // The loop stops once currentSize fits. With newMaxSize 0, as in evictAll, this
                // empties the map.
                if (currentSize <= newMaxSize) {
                    break
                }
                // A fresh iterator is taken each pass, and its first entry is the least recently
                // used one.
                val iterator: MutableIterator<MutableMap.MutableEntry<T, Y>> = map.entries.iterator()
                val toRemove: MutableMap.MutableEntry<T, Y> = iterator.next()
                val key: T = toRemove.key
                val value: Y = toRemove.value
                currentSize -= sizeOf(value).toLong()
                iterator.remove()
                // onEntryRemoved runs while the lock is still held.
                onEntryRemoved(key, value)
            }
        }
    }

    /**
     * @param initialMaxSize The initial maximum number of entries in the cache.
     */
    init {
        // Maximum number of items to cache.
        initialSize = initialMaxSize
        maxSize = initialSize
    }
}
