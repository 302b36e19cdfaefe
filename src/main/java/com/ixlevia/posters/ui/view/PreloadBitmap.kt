package com.ixlevia.posters.ui.view

import com.ixlevia.posters.utils.BitmapCache

/**
 * Preloads the bitmap at [path] into [BitmapCache].
 */
internal fun StyleAnimationController.preloadBitmap(path: String) {
    // This is blocking work. onPhotoAdded calls it on Dispatchers.IO.
    BitmapCache.load(path)
}
