/*
 * Holds one shared, memory-only image cache; passing null as the disk provider means get and put
 * never touch disk.
 */
package app.imagecache

class DefaultImageCache private constructor() : MemoryDiskImageCache(null) {

    companion object {
        @Volatile
        private var instance: DefaultImageCache? = null

        @JvmStatic
        fun obtain(): DefaultImageCache {
            return instance ?: synchronized(this) {
                instance ?: DefaultImageCache().also {
                    instance = it
                }
            }
        }
    }
}
