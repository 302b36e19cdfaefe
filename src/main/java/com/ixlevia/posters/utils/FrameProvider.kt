package com.ixlevia.posters.utils

import android.graphics.Bitmap
import media.track.BitmapProvider

class FrameProvider(private val frameBuilder: PhotoBookFrameBuilder, private val error: () -> Throwable?): BitmapProvider {

    /**
     * Requests a frame only when none is ready, then waits in 5 ms steps until the render thread
     * supplies it, rethrowing the render thread's error if it has failed.
     */
    override fun getBitmap(): Bitmap {
        if (!frameBuilder.isFrameReady) {
            frameBuilder.setFrameConsumed(true)
        }
        while (!frameBuilder.isFrameReady) {
            error()?.let { throw it }
            Thread.sleep(5)
        }
        return frameBuilder.frameBitmap
    }
}
