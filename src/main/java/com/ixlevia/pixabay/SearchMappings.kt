/*
 * Converts search results and stored entities into ImageItem. For stored ones, the large URL comes
 * from the preview URL with "_150." replaced by "_1280.".
 */
package com.ixlevia.pixabay

import com.ixlevia.pixabay.network.SearchItem
import storage.ImageEntity

fun SearchItem.toImageItem(searchQuery: String) = ImageItem(id, previewURL, largeImageURL, searchQuery)

fun ImageEntity.toLargeImageItem() =
    ImageItem(id, previewUrl, previewUrl.replace("_150.", "_1280."), searchQuery)
