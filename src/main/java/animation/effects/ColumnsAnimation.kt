/*
 * Hides a bitmap in 18 vertical columns by drawing the same shrinking slice of every column in
 * place. Masks are drawn unchanged.
 */
package animation.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationEffect

object ColumnsAnimation : AnimationEffect {

    private val sliceRect = Rect()

    override fun getLabel(context: Context) = context.getString(R.string.animation_columns)

    override fun draw(animationBitmap: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint?) {
        canvas.save()
        // A box 360 pixels wide gives columns 20 pixels wide.
        val segmentWidth = (rectF.width() / 18).toInt()

        // The slice keeps the right part of a column. With a width of 20 at progress 0.5 it spans
        // x 10 to 20, and at progress 1 it is empty.
        sliceRect.set((segmentWidth * animationProgress).toInt(), 0, segmentWidth, canvas.height)

        val columns = animationBitmap.width / segmentWidth
        for (column in 0 until columns) {
            // The source and destination rects are the same, so each slice stays where it is. The
            // offset then moves the rect on to the next column.
            canvas.drawBitmap(animationBitmap, sliceRect, sliceRect, paint)
            sliceRect.offset(segmentWidth, 0)
        }
        canvas.restore()
    }

    override fun drawMask(mask: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint) {
        canvas.drawBitmap(mask, 0f, 0f, paint)
    }

    fun getBaseDuration() = 1800

    fun getStepDuration() = 100

    /**
     * (1800 + 100) / 2 is 950 in integer division.
     */
    override fun getDuration() = (getBaseDuration() + getStepDuration()) / 2
}
