/*
 * Wraps the file in a content URI from the app's file provider authority and passes it to the
 * controller's openInPhotoStudio.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri

import com.ixlevia.photostudio.utils.PSFileProvider

import java.io.File

internal suspend fun editLayerBaseSimpleStylePhotoUri(controller: StyleController, file: File) {
    val uri: Uri = PSFileProvider.getUriForFile(controller.activity, "com.ixlevia.posters.provider", file)
    controller.openInPhotoStudio(uri)
}
