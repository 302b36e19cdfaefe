/*
 * Holds an album deserialized by Gson, whose tracks are copied into a mutable list on the first
 * read of packages; every later read returns that same list.
 */
package com.ixlevia.photostudio.data

import com.google.gson.annotations.SerializedName

class MusicAlbum {
    companion object MusicAlbumCompanion

    private var packagesCache: MutableList<MusicPackage>? = null

    val packages: MutableList<MusicPackage>
        get() {
            // Null tracks give an empty list, and tracks assigned after the first read never reach
            // the cached list.
            if (packagesCache == null) {
                packagesCache = ArrayList()
                tracks?.let { packagesCache!!.addAll(it) }
            }
            return packagesCache!!
        }

    @SerializedName("tracks")
    private var tracks: List<MusicPackage>? = null

    @SerializedName("sku")
    private var sku: String = ""

    @SerializedName("title")
    private var title: String? = null
    private var selectedIndex = -1
}
