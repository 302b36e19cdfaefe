/*
 * Composites a list of CookieLayers into one offscreen bitmap, which draw then blits onto a target
 * canvas. Static layers are painted once when the list is set. GIF and video layers are repainted
 * on every draw.
 */
package app.image.writer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.posters.data.cookie.GifCookie

class LayerGroup(width: Int, height: Int, private val bottomGroup: Boolean) {
    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas: Canvas = Canvas(bitmap)
    var decoders: HashMap<Int, DecoderEntry>? = null

    var layers: List<CookieLayer> = emptyList()
        set(value) {
            field = value

            // The old content is cleared before the new layers paint, so earlier layers never show
            // through.
            bitmap.eraseColor(Color.TRANSPARENT)
            if (value.isNotEmpty()) {
                value.forEach { it.drawFrame(canvas, bitmap, decoders, true, true) }
            }
        }

    fun draw(canvas: Canvas, bitmap: Bitmap, paint: Paint, clearMode: Boolean, videoPreviewTime: Long) {
        if (layers.isEmpty()) return

        // Non-bottom groups that hold a video skip the cache and paint every layer straight onto
        // the target.
        if (!bottomGroup && layers.any { it.video }) {
            layers.forEach { it.drawFrame(canvas, bitmap, decoders, true, clearMode, videoPreviewTime) }
            return
        }

        if (layers.any { it.cookie is GifCookie || it.video }) {
            // The bottom group is refilled with opaque white and the others with transparency
            // before animated frames are repainted.
            this.bitmap.eraseColor(if (bottomGroup) 0xFFFFFFFF.toInt() else Color.TRANSPARENT)
            layers.forEach { it.drawFrame(this.canvas, this.bitmap, decoders, true, clearMode, videoPreviewTime) }
        }

        canvas.drawBitmap(this.bitmap, 0f, 0f, paint)
    }

    fun release() {
        HackBitmapFactory.free(bitmap)
    }
}
