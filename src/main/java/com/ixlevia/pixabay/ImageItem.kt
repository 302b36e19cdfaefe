/*
 * A serializable image from a search. toTagItem turns it into a storage entity stamped with the
 * current time in milliseconds.
 */
package com.ixlevia.pixabay

import java.io.Serializable
import java.util.Date
import storage.ImageEntity

data class ImageItem(
    val id: Int,
    val previewUrl: String,
    val imageUrl: String,
    val searchQuery: String
) : BaseModel(), Serializable {
    fun toTagItem() = ImageEntity(id, previewUrl, imageUrl, searchQuery, Date().time)
}
