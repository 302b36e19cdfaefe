/*
 * Saves the path to settings, clears the held photo, then returns a synchronously loaded
 * PhotoEditor.
 */
package com.ixlevia.photostudio.visual.activities

import com.ixlevia.photostudio.data.PhotoEditor
import com.ixlevia.photostudio.utils.PhotoHolder

internal fun loadPhotoTask(path: String): PhotoEditor {
    PhotoHolder.savePhotoPathToSettings(path, "")
    PhotoHolder.getInstance().clearPhoto()
    return PhotoHolder.getInstance().getPhotoSynced(true)
}
