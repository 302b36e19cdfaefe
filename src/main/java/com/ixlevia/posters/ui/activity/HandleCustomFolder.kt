/*
 * Shows progress, stores the picked folder as the custom style save path, then starts the save
 * flow.
 */
package com.ixlevia.posters.ui.activity

import android.net.Uri
import com.ixlevia.posters.utils.changeCustomStyleSavePath

internal suspend fun EditorActivity.handleCustomFolder(fileUri: Uri) {
    showProgress()
    changeCustomStyleSavePath(fileUri)
    requestSaveFlow(styleControllerOf.setupProgressDialog())
}
