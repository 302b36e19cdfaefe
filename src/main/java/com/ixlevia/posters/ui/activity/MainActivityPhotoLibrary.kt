/*
 * Builds a new empty style from intent extras and then opens it, recorded as an empty-style
 * creation.
 */
package com.ixlevia.posters.ui.activity

import android.content.Intent
import com.ixlevia.posters.utils.Statistics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun openPhotoLibraryResult(activity: MainActivity, data: Intent) {
    // Style creation runs on the IO dispatcher, and openStyle runs back on the caller's context.
    val styleId = withContext(Dispatchers.IO) {
        styleIdFromIntent(data)
    }
    activity.openStyle(
        styleId,
        true,
        openedFrom = Statistics.FirstChoiceParam.CREATE_NEW_EMPTY_STYLE
    )
}
