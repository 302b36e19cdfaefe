/*
 * Converts network search results into ImageItem values, leaving the fourth field empty.
 */
package com.ixlevia.pixabay

import com.ixlevia.pixabay.network.SearchItem

fun SearchItem.toImageItem(): ImageItem {
    return ImageItem(id, previewURL, largeImageURL, "")
}

fun SearchItem.toLargeImageItem(): ImageItem {
    // Builds the large URL from the preview URL, so "x_150.jpg" becomes "x_1280.jpg"; a URL
    // without "_150." is used unchanged.
    return ImageItem(id, previewURL, previewURL.replace("_150.", "_1280."), "")
}
