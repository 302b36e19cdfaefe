package com.ixlevia.photostudio.net

import com.ixlevia.photostudio.data.ContentItem

/**
 * Resolves pack download URLs and local storage paths.
 */
abstract class PackPathResolver {

    /**
     * Get pack download URL.
     */
    abstract fun getDownloadUrl(pack: ContentItem<*>): String

    /**
     * Get folder URL for a pack.
     */
    abstract fun getFolderUrl(pack: ContentItem<*>, subfolder: String): String

    /**
     * Get local path for pack archive.
     */
    abstract fun getPackPath(pack: ContentItem<*>): String

    /**
     * Get local folder path for pack resources.
     */
    abstract fun getFolderPath(pack: ContentItem<*>, subfolder: String): String

    /**
     * Get root local path for packs.
     */
    abstract fun getRootPath(): String

    /**
     * Get size suffix for pack URL/path; empty by default.
     */
    open fun getSizeSuffix(isSmall: Boolean): String = ""

    /**
     * Base URL that pack folders (<sku>/...) hang off; the root by default.
     */
    open val baseUrl: String get() = getRootPath()

    companion object
}
