/*
 * Tells whether a pack id belongs to a settings category: headlines, or any of video backgrounds,
 * video styles or photobook. A category missing from settings counts as not holding the id.
 */
package com.ixlevia.posters.utils

import com.ixlevia.posters.core.App

object PackAvailability {
    fun isHeadlinePack(packId: Int): Boolean =
        App.requireSettings().getCategory("headlines")?.hasId(packId) ?: false

    fun isVideoOrPhotobookPack(packId: Int): Boolean {
        val videoBackgrounds = App.requireSettings().getCategory("video_backgrounds")
        val videoStyles = App.requireSettings().getCategory("video_styles")
        val photobookStyles = App.requireSettings().getCategory("photobook")
        App.requireSettings()
        return videoBackgrounds?.hasId(packId) ?: false ||
                videoStyles?.hasId(packId) ?: false ||
                photobookStyles?.hasId(packId) ?: false
    }
}
