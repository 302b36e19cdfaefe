/*
 * Pairs a bitmap with a frame request and a position value, all private and fixed at construction.
 */
package app.media

import android.graphics.Bitmap

class VideoFrame constructor(
    private val request: FrameRequest,
    private val positionUs: Long,
    private val bitmap: Bitmap
)
