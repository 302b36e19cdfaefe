/*
 * An ImageView that scales its drawable to the view's padded height, or to minHeight when that is
 * non-zero, while keeping its aspect ratio. The width is capped at the view's padded width, and
 * the image is then centered. The drawn matrix is baseMatrix followed by supplementMatrix.
 * updateBaseMatrix rebuilds baseMatrix on every layout pass and clears the supplement. centerImage
 * adds translations to the supplement. displayRect re-centers and returns the drawable's mapped
 * bounds. onMeasure forces the measured height to minHeight whenever it is set.
 */
package com.ixlevia.photostudio.visual.components

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

open class SimplePhotoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * One RectF reused by several methods. mapDrawableRect returns this same object, so callers
     * see it overwritten by the next map or layout.
     */
    private val drawableBounds = RectF()
    private val baseMatrix = Matrix()
    private val supplementMatrix = Matrix()
    /**
     * A reused buffer; getDrawMatrix returns this same instance on every call.
     */
    private val tempDrawMatrix = Matrix()

    /**
     * Drawable width divided by height, recomputed in updateBaseMatrix.
     */
    var photoRatio: Float = 1.0f
    private var minHeight: Float = 0f

    fun setMinHeight(minHeight: Float) {
        this.minHeight = minHeight
        requestLayout()
    }

    private fun getDrawMatrix(): Matrix {
        tempDrawMatrix.set(baseMatrix)
        tempDrawMatrix.postConcat(supplementMatrix)
        return tempDrawMatrix
    }

    private fun getImageViewWidth(): Int = width - paddingLeft - paddingRight
    private fun getImageViewHeight(): Int = height - paddingTop - paddingBottom

    /**
     * Works on each axis separately. An image that fits is centered. An oversized image that
     * leaves a gap has that edge pulled back to the view border. Example: view height 1000, image
     * height 600 with top 100 gives deltaY = 200 - 100 = 100. Measured sizes are used, padding
     * included. Returns false when there is no drawable.
     */
    private fun centerImage(): Boolean {
        val rect = mapDrawableRect(getDrawMatrix()) ?: return false
        val height = rect.height()
        val width = rect.width()
        var deltaX = 0f
        var deltaY = 0f

        val viewHeight = measuredHeight
        if (height <= viewHeight) {
            deltaY = (viewHeight - height) / 2 - rect.top
        } else if (rect.top > 0) {
            deltaY = -rect.top
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom
        }

        val viewWidth = measuredWidth
        if (width <= viewWidth) {
            deltaX = (viewWidth - width) / 2 - rect.left
        } else if (rect.left > 0) {
            deltaX = -rect.left
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right
        }

        supplementMatrix.postTranslate(deltaX, deltaY)
        return true
    }

    /**
     * Re-centers before mapping. Once the image is centered, a further call adds a zero
     * translation, so repeated reads do not move it. Returns the shared drawableBounds, or null
     * when there is no drawable.
     */
    val displayRect: RectF?
        get() {
            centerImage()
            return mapDrawableRect(getDrawMatrix())
        }

    private fun mapDrawableRect(matrix: Matrix): RectF? {
        val drawable = drawable ?: return null
        drawableBounds.set(
            0f, 0f,
            drawable.intrinsicWidth.toFloat(),
            drawable.intrinsicHeight.toFloat()
        )
        matrix.mapRect(drawableBounds)
        return drawableBounds
    }

    /**
     * Example: a 2000x1000 drawable gives ratio 2. With minHeight 0 and a padded height of 500,
     * the target width is 1000, capped to a padded width of 800. Fitting into 800x500 then scales
     * by 0.4, giving 800x400 centered vertically.
     */
    private fun updateBaseMatrix() {
        val drawable = drawable ?: return

        val width = drawable.intrinsicWidth.toFloat()
        val height = drawable.intrinsicHeight.toFloat()
        photoRatio = width / height

        var viewHeight = minHeight
        // A minHeight of 0 means the padded view height is used instead.
        if (viewHeight == 0f) viewHeight = getImageViewHeight().toFloat()

        val photoViewWidth = viewHeight * photoRatio
        val viewWidth = getImageViewWidth().toFloat()
        val finalWidth = if (photoViewWidth > viewWidth) viewWidth else photoViewWidth

        val tempSource = RectF(0f, 0f, width, height)
        drawableBounds.set(0f, 0f, finalWidth, viewHeight)

        baseMatrix.reset()
        baseMatrix.setRectToRect(tempSource, drawableBounds, Matrix.ScaleToFit.CENTER)
        // Cleared so that translations from earlier layouts do not pile up on the new base.
        supplementMatrix.reset()

        centerImage()
        // The view applies this matrix only when scaleType is MATRIX.
        imageMatrix = getDrawMatrix()
    }

    /**
     * Runs on every layout pass, even when the size has not changed.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        updateBaseMatrix()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val mWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        // The width is the spec size whatever the mode. A non-zero minHeight is truncated, so
        // 350.7 becomes 350.
        val mHeight = if (minHeight != 0f) minHeight.toInt() else View.MeasureSpec.getSize(heightMeasureSpec)

        setMeasuredDimension(mWidth, mHeight)
    }
}
