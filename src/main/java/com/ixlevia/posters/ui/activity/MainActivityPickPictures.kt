/*
 * Creates a style from the chosen picture URIs, then opens it, recorded as created from files.
 */
package com.ixlevia.posters.ui.activity

import android.net.Uri
import com.ixlevia.posters.utils.Statistics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun openPicturesStyle(activity: MainActivity, pictures: List<Uri?>?) {
    // Style building runs on the IO dispatcher, so the caller's thread is not blocked during file
    // work.
    val styleId = withContext(Dispatchers.IO) {
        styleIdFromPictures(pictures)
    }
    activity.openStyle(
        styleId,
        true,
        openedFrom = Statistics.FirstChoiceParam.CREATE_NEW_FROM_FILES_STYLE
    )
}
