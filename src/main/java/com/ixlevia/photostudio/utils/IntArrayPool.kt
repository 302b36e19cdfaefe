/*
 * Pools int arrays, two per processor; preallocate fills the pool once, e.g. 8 arrays on 4 cores,
 * and skips while it is non-empty.
 */
package com.ixlevia.photostudio.utils

object IntArrayPool {
    private val poolSize: Int = Runtime.getRuntime().availableProcessors() * 2
    private val pool = FixedCapacityList<IntArray>(poolSize)

    @JvmStatic
    fun preallocate(arraySize: Int) {
        synchronized(this) {
            if (pool.size() == 0) {
                repeat(poolSize) {
                    pool.add(IntArray(arraySize))
                }
            }
        }
    }
}
