package com.ixlevia.posters.ui.view

import com.ixlevia.photostudio.data.PhotoEditor

/**
 * Checks if a path is accessible via the content resolver.
 */
internal fun StyleAnimationController.isAvailableByUri(path: String): Boolean {
    // The result depends on the activity's content resolver.
    return PhotoEditor.checkFilePathResolver(path, activity.contentResolver)
}
