/*
 * Forwards the given photo path to BitmapCache.release, dropping that path's cached bitmap.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.posters.utils.BitmapCache

internal fun clearPhotoBitmapCache(path: String) {
    BitmapCache.release(path)
}
