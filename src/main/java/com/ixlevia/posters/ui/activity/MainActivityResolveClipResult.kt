/*
 * Builds a video style from the clip's single URI, clipped to its start and end times, without
 * generating a thumbnail.
 */
package com.ixlevia.posters.ui.activity

import com.ixlevia.clipstudio.coreclip.models.ClipItem
import com.ixlevia.posters.utils.CustomStyleBuilder
import com.ixlevia.posters.utils.StyleVideo

internal suspend fun resolveClipResult(clipItem: ClipItem, orientation: Int): StyleVideo =
    CustomStyleBuilder.createStyleFromVideo(listOf(clipItem.uri),
        orientation,
        clipItem.interval.timeStart,
        clipItem.interval.timeEnd,
        needGenerateThumbnail = false)
