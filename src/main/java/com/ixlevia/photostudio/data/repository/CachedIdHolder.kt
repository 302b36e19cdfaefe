package com.ixlevia.photostudio.data.repository

/**
 * Holds a cached id shared across the app
 */
object CachedIdHolder {

    /**
     * Starts as null and holds one value per process, readable and writable from anywhere.
     */
    var cachedId: Int? = null
}
