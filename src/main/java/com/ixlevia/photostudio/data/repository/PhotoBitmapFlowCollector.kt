/*
 * Emits one Bitmap into a flow: a copy of the repository's main image.
 */
package com.ixlevia.photostudio.data.repository

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Bitmap>.collectPhotoBitmap(repository: PhotoRepository) {
    val bitmap = repository.getMainImageCopy()
    emit(bitmap)
}
