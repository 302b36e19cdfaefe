/*
 * On each draw, a bitmap currently offered by the provider becomes lastFrame and is uploaded
 * before the base overlay draws; a null bitmap skips both steps.
 */
package app.effects

import android.graphics.Bitmap
import app.render.VertexBuffer
import media.track.BitmapProvider

class BitmapVideoOverlay(
    private val bitmapVideo: BitmapProvider,
    lastFrame: Bitmap
) : BaseOverlay(lastFrame) {

    var lastFrame = lastFrame
        private set

    override fun k(drawable: VertexBuffer, modelViewProjectionMatrix: FloatArray) {
        bitmapVideo.bitmap?.let { bitmap ->
            lastFrame = bitmap
            updateBitmap(bitmap)
        }

        super.k(drawable, modelViewProjectionMatrix)
    }
}
