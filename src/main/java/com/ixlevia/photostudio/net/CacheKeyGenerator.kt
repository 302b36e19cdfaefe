/*
 * Declares how subclasses derive cache keys, a base directory and file names from a pack, with
 * suffixed variants of keys and names.
 */
package com.ixlevia.photostudio.net

import com.ixlevia.photostudio.data.Pack

abstract class CacheKeyGenerator {
    abstract fun getCacheKey(pack: Pack<*>): String
    abstract fun getCacheKeyWithSuffix(pack: Pack<*>, suffix: String): String
    abstract fun getBaseDir(): String
    abstract fun getFileName(pack: Pack<*>): String
    abstract fun getFileNameWithSuffix(pack: Pack<*>, suffix: String): String

    companion object
}
