/*
 * Holds a Gson-mapped tag with an id, a name, the integer pack ids it covers and optional
 * alternative names.
 */
package com.ixlevia.photostudio.data

import com.google.gson.annotations.SerializedName

data class Tag(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("packs") val packs: List<Int>,
    @SerializedName("alter_names") val alterNames: List<String>? = null
) {
    val displayName: String
        get() = name
}
