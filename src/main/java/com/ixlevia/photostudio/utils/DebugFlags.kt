package com.ixlevia.photostudio.utils

/** Developer switches; all off in this build. qualities are the JPEG qualities OUTPUT_QUALITY picks from. */
object DebugFlags {
    @JvmField val DEBUG = false
    @JvmField val enabled = false
    @JvmField val showIds = false
    @JvmField val showStyleId = false
    @JvmField val monitorIllegalText = false
    @JvmField val qualities: IntArray = AppConstants.qualityLevels
}
