/*
 * Wipes a bitmap in as vertical tiles, each one eighteenth of the bounding box wide. Inside each
 * tile a band grows leftward from the tile's right edge as progress rises.
 */
package sydatec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationEffect

object TileSlideAnimation : AnimationEffect {
    val baseDuration: Int
        get() = 1800

    val extraDuration: Int
        get() = 100

    override fun getDuration(): Int =
        (baseDuration + extraDuration) / 2

    override fun getLabel(context: Context): String = context.getString(R.string.tileSlideLabel)

    /**
     * Reused across calls. It is reset by set at the start of each draw.
     */
    private val tileRect = Rect()

    override fun draw(animationBitmap: Bitmap, progress: Float, canvas: Canvas, boundingBox: RectF, paint: Paint?) {
        canvas.save()
        // toInt truncates, so a width of 360 gives tiles 20 px wide.
        val tileSize = (boundingBox.width() / 18).toInt()
        // Source and destination use the same rect, so the pixels stay in place. At progress 0.25
        // the first tile shows x from 15 to 20.
        tileRect.set((tileSize * (1f - progress)).toInt(), 0, tileSize, canvas.height)
        // A bitmap 360 wide with 20 px tiles gives 18 tiles. Any remainder narrower than a tile is
        // not drawn.
        val numberOfTiles = animationBitmap.width / tileSize
        repeat(numberOfTiles) {
            canvas.drawBitmap(animationBitmap, tileRect, tileRect, null)
            tileRect.offset(tileSize, 0)
        }
        canvas.restore()
    }

    override fun drawMask(mask: Bitmap, progress: Float, canvas: Canvas, boundingBox: RectF, paint: Paint) {
        canvas.drawBitmap(mask, 0f, 0f, paint)
    }
}
