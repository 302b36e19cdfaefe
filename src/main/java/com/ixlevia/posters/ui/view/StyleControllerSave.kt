/*
 * Gets an output video path on the IO dispatcher and stops quietly if none could be made, since
 * the listener has already received the error. It then resolves speed and frame rate and starts a
 * PhotoBookVideoBuilder with the given layers and size.
 */
package com.ixlevia.posters.ui.view

import animation.AnimationLayer
import app.ui.callbacks.ExportListener
import com.ixlevia.posters.utils.PhotoBookVideoBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.context.StudioLib

internal suspend fun savePhotoBook(
    videoLayers: List<AnimationLayer>,
    width: Int,
    height: Int,
    controller: StyleController,
    animationExportListener: ExportListener,
    repeatOnBusy: Boolean
) {
    val path = withContext(Dispatchers.IO) {
        saveResultPhotoPath(animationExportListener, repeatOnBusy)
    } ?: return

    // The style clip's own speed and fps win; the remote config values "PHOTO_BOOK_SPEED" and
    // "PHOTO_BOOK_FPS" apply only when the clip or its field is null.
    val speed = (controller.getStyle().clip?.speed
        ?: StudioLib.getRemoteConfig().getFloat("PHOTO_BOOK_SPEED"))
    val fps = controller.getStyle().clip?.fps
        ?: StudioLib.getRemoteConfig().getInt("PHOTO_BOOK_FPS")
    val builder = PhotoBookVideoBuilder(
        videoLayers,
        width,
        height,
        null,
        path,
        speed,
        animationExportListener,
        repeatOnBusy,
        fps
    )
    builder.start()
}
