/*
 * Builds a photo book video from the given layers, size, output path and quality, taking its audio
 * from the controller's style, and starts it at once.
 */
package com.ixlevia.posters.ui.view

import animation.AnimationLayer
import app.ui.callbacks.ExportListener
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.posters.utils.PhotoBookVideoBuilder
import app.context.StudioLib

/**
 * Builds and starts a photo book video with the given layers and configuration.
 */
internal fun StyleAnimationController.buildAndStartVideo(
    imageLayers: List<AnimationLayer>,
    targetWidth: Int,
    targetHeight: Int,
    resultPath: PhotoPath,
    listener: ExportListener,
    isHighQuality: Boolean,
) {
    // Speed and fps fall back to the remote config values when style.clip or that field is null.
    val videoBuilder = PhotoBookVideoBuilder(
        imageLayers,
        targetWidth,
        targetHeight,
        style.audio,
        resultPath,
        style.clip?.speed ?: StudioLib.getRemoteConfig().getFloat("PHOTO_BOOK_SPEED"),
        listener,
        isHighQuality,
        style.clip?.fps ?: StudioLib.getRemoteConfig().getInt("PHOTO_BOOK_FPS"),
    )
    // The builder is not returned, so callers cannot reach it after starting.
    videoBuilder.start()
}
