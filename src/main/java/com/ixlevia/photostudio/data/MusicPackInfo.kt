/*
 * Holds a music pack's title, sku and track list as filled in by Gson from the same-named JSON
 * keys. Callers read the tracks through packages, which is built once from tracks and then reused.
 */
package com.ixlevia.photostudio.data

import com.google.gson.annotations.SerializedName

class MusicPackInfo {
    @SerializedName("title")
    private var title: String? = null

    @SerializedName("sku")
    private var sku: String? = ""

    @SerializedName("tracks")
    private var tracks: List<MusicPackage>? = null

    private var selectedIndex = -1

    private var cachedPackages: MutableList<MusicPackage>? = null

    // Lazily copies the deserialized tracks into a mutable list on first access
    val packages: MutableList<MusicPackage>
        get() {
            if (cachedPackages == null) {
                cachedPackages = ArrayList()
                // A null tracks yields an empty list. Later edits to the returned list persist
                // across calls but leave tracks untouched.
                tracks?.let {
                    cachedPackages!!.addAll(it)
                }
            }
            return cachedPackages!!
        }

    companion object {}
}
