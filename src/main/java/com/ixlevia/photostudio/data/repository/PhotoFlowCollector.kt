/*
 * Emits one PhotoEditor into a flow, from loadPhoto2 with its default reload of true.
 */
package com.ixlevia.photostudio.data.repository

import com.ixlevia.photostudio.data.PhotoEditor
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<PhotoEditor>.collectPhoto(repository: PhotoRepository) {
    val photo = repository.loadPhoto2()
    emit(photo)
}
