/*
 * Draws selection decorations on a canvas: solid or dashed frames, corner dots, edge bars, and
 * drawable handles at the corners of a rectangle or at given points. Drawables, dimensions and
 * paints are loaded from the app context on first access. The Paint, Path and RectF fields are
 * then reused on every call, so calls must not overlap. Each handle goes through
 * drawRotatedDrawable, which centers it on a point and applies two rotations. The first is the
 * handle's own angle around its center; the second is the view rotation around the point. Which
 * drawable sits at which corner depends on whether photoAngle is a multiple of 180.
 */
package com.ixlevia.photostudio.utils

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.context.StudioLib
import com.ixlevia.posters.R

object SelectionHandlesDrawer {
    /**
     * Resolved once when the object is first used. The !! throws if the drawable resource is
     * missing.
     */
    private val cornerDrawable: Drawable = ContextCompat.getDrawable(StudioLib.getAppContext(), R.drawable.cornerHandle)!!
    private val flipDrawable: Drawable = ContextCompat.getDrawable(StudioLib.getAppContext(), R.drawable.flipHandle)!!
    private val changeWidthDrawable: Drawable = ContextCompat.getDrawable(StudioLib.getAppContext(), R.drawable.changeWidthHandle)!!
    private val deleteDrawable: Drawable = ContextCompat.getDrawable(StudioLib.getAppContext(), R.drawable.deleteHandle)!!
    private val dashStrokeWidth = StudioLib.getAppContext().resources.getDimension(R.dimen.dashStrokeWidth)
    private val strokeWidth = StudioLib.getAppContext().resources.getDimension(R.dimen.strokeWidth)
    private val handleRadius = StudioLib.getAppContext().resources.getDimension(R.dimen.handleRadius)

    /**
     * Scratch rectangle refilled for each bar in drawEdgeBars.
     */
    private val tempRect = RectF()
    private val handleColor: Int = ContextCompat.getColor(StudioLib.getAppContext(), R.color.selectionColor)

    private val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@SelectionHandlesDrawer.strokeWidth
        color = handleColor
    }

    /**
     * Copies the colour and width of strokePaint and lowers alpha to 85 of 255, about one third
     * opacity.
     */
    private val transparentStrokePaint: Paint = Paint(strokePaint).apply {
        alpha = 85
    }

    private val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        style = Paint.Style.FILL
        color = handleColor
    }

    private val dashedPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = dashStrokeWidth
        color = handleColor
        // Intervals alternate on and off: 5 on, 10 off, 15 on, 20 off, so the dash pattern repeats
        // every 50 pixels.
        pathEffect = DashPathEffect(floatArrayOf(5f, 10f, 15f, 20f), 0f)
    }

    /**
     * Shared by drawDashedBorder and reset before each use.
     */
    private val rectPath = Path()

    // Edge bar sizes are derived from the stroke width in whole pixels
    @JvmField
    var barHalfWidth = 2.5f * StudioLib.getAppContext().resources.getDimensionPixelSize(R.dimen.strokeWidth)
    /**
     * These are public vars that callers may change. With a 2 px stroke width, a bar is 10 px
     * thick and 40 px long, with a 7 px corner radius.
     */
    @JvmField
    var barHalfLength = 10f * StudioLib.getAppContext().resources.getDimensionPixelSize(R.dimen.strokeWidth)
    @JvmField
    var barCornerRadius = 3.5f * StudioLib.getAppContext().resources.getDimensionPixelSize(R.dimen.strokeWidth)

    /**
     * Draws handles without rotation and without the delete button.
     */
    @JvmStatic
    fun drawBorder(canvas: Canvas, pictRect: RectF) {
        // Angle 0 and no delete button give flip handles at top-left and bottom-right and corner
        // handles at top-right and bottom-left.
        drawHandles(canvas, pictRect, 0, 0f, false)
    }

    /**
     * Draws handles only.
     */
    @JvmStatic
    fun drawHandles(canvas: Canvas, pictRect: RectF, photoAngle: Int = 0, viewRotation: Float = 0f, drawDeleteBtn: Boolean = false) {
        // All handles, of any kind, are sized from the corner drawable's intrinsic half-size, so
        // every kind is drawn at the same size.
        val halfHandleX: Int = cornerDrawable.intrinsicWidth / 2
        val halfHandleY: Int = cornerDrawable.intrinsicHeight / 2
        // For angles such as 90 or 270 the flip handles move to top-right and bottom-left, and the
        // corner handles to top-left and bottom-right. Corners are rotated by 360 - photoAngle and
        // flips by photoAngle, so 90 gives 270 and 90.
        val isDiff = photoAngle % 180 != 0
        if (isDiff) {
            // left - top
            if (drawDeleteBtn) {
                // With the delete button, top-left shows it and top-right gets no handle at all.
                // The bottom two handles are drawn either way.
                drawRotatedDrawable(canvas, deleteDrawable, pictRect.left, pictRect.top, halfHandleX, halfHandleY, 360 - photoAngle, viewRotation)
            } else {
                drawRotatedDrawable(canvas, cornerDrawable, pictRect.left, pictRect.top, halfHandleX, halfHandleY, 360 - photoAngle, viewRotation)
                // right - top icons
                drawRotatedDrawable(canvas, flipDrawable, pictRect.right, pictRect.top, halfHandleX, halfHandleY, photoAngle, viewRotation)
            }
            // right - bottom
            drawRotatedDrawable(canvas, cornerDrawable, pictRect.right, pictRect.bottom, halfHandleX, halfHandleY, 360 - photoAngle, viewRotation)

            // left - bottom icon
            drawRotatedDrawable(canvas, flipDrawable, pictRect.left, pictRect.bottom, halfHandleX, halfHandleY, photoAngle, viewRotation)
        } else {
            // left - top
            if (drawDeleteBtn) {
                // As in the rotated branch, the delete button takes top-left and leaves top-right
                // empty.
                drawRotatedDrawable(canvas, deleteDrawable, pictRect.left, pictRect.top, halfHandleX, halfHandleY, 0, viewRotation)
            } else {
                // left - top
                drawRotatedDrawable(canvas, flipDrawable, pictRect.left, pictRect.top, halfHandleX, halfHandleY, 0, viewRotation)

                // right - top
                drawRotatedDrawable(canvas, cornerDrawable, pictRect.right, pictRect.top, halfHandleX, halfHandleY, 0, viewRotation)
            }
            // right - bottom
            drawRotatedDrawable(canvas, flipDrawable, pictRect.right, pictRect.bottom, halfHandleX, halfHandleY, 0, viewRotation)

            // left -bottom
            drawRotatedDrawable(canvas, cornerDrawable, pictRect.left, pictRect.bottom, halfHandleX, halfHandleY, 0, viewRotation)
        }
    }

    /**
     * Draws change-width handles at the given points.
     */
    @JvmStatic
    fun drawChangeWidthHandles(canvas: Canvas, changeWidthPoints: List<PointF>, photoAngle: Int = 0, viewRotation: Float = 0f) {
        // Sized from the corner drawable, as in drawHandles, even though changeWidthDrawable is
        // drawn.
        val halfHandleX: Int = cornerDrawable.intrinsicWidth / 2
        val halfHandleY: Int = cornerDrawable.intrinsicHeight / 2

        for (p in changeWidthPoints) {
            // Angles 0 and 180 both draw unrotated. Any other photoAngle rotates each handle by
            // that angle.
            val changePointsAngle = if (photoAngle % 180 != 0) photoAngle else 0
            drawRotatedDrawable(canvas, changeWidthDrawable, p.x, p.y, halfHandleX, halfHandleY, changePointsAngle, viewRotation)
        }
    }

    @JvmStatic
    fun drawCornerCircles(canvas: Canvas, pictRect: RectF) {
        // draw corner circles
        val r = handleRadius
        // Circles are centered on the corners, so half of each lies outside pictRect.
        canvas.drawCircle(pictRect.left, pictRect.top, r, fillPaint)
        canvas.drawCircle(pictRect.right, pictRect.top, r, fillPaint)
        canvas.drawCircle(pictRect.right, pictRect.bottom, r, fillPaint)
        canvas.drawCircle(pictRect.left, pictRect.bottom, r, fillPaint)
    }

    @JvmStatic
    fun drawDashedBorder(canvas: Canvas, pictRect: RectF) {
        // Without the reset, rectangles from earlier calls would be drawn again.
        rectPath.reset()
        rectPath.addRect(pictRect, Path.Direction.CW)
        canvas.drawPath(rectPath, dashedPaint)
    }

    @JvmStatic
    fun drawRotatedDrawable(canvas: Canvas, drawable: Drawable, x: Float, y: Float, w: Int, h: Int, angle: Int, viewRotation: Float) {
        // View rotation pivots on the handle point. It is undone at the end by rotating back by
        // -viewRotation, not by save and restore.
        if (viewRotation != 0f) {
            canvas.rotate(viewRotation, x, y)
        }

        val handleX = w.toFloat()
        val handleY = h.toFloat()
        // Bounds are 2w by 2h, centered on (x, y), and toInt truncates. With w = 24 and x = 100.5
        // the horizontal bounds are 76 to 124.
        drawable.setBounds((x - handleX).toInt(), (y - handleY).toInt(), (x + handleX).toInt(), (y + handleY).toInt())
        if (angle != 0) {
            // The handle angle pivots on the bounds center inside save and restore, so it does not
            // carry over to later draws.
            canvas.save()
            val centerX = drawable.bounds.centerX().toFloat()
            val centerY = drawable.bounds.centerY().toFloat()
            canvas.rotate(angle.toFloat(), centerX, centerY)
            drawable.draw(canvas)
            canvas.restore()
        } else {
            drawable.draw(canvas)
        }

        if (viewRotation != 0f) {
            canvas.rotate(-viewRotation, x, y)
        }
    }

    /**
     * Draws a simple rectangular frame.
     */
    @JvmStatic
    fun drawFrame(canvas: Canvas, pictRect: RectF, isTransparent: Boolean = false, thickerSelection: Boolean = false) {
        // The width is changed for this one draw and then set back to the default stroke width. A
        // thicker selection borrows the dash stroke width.
        getStrokePaint(isTransparent).strokeWidth = if (thickerSelection) dashStrokeWidth else strokeWidth
        canvas.drawRect(pictRect, getStrokePaint(isTransparent))
        getStrokePaint(isTransparent).strokeWidth = this.strokeWidth
    }

    private fun getStrokePaint(isTransparent: Boolean): Paint {
        return if (isTransparent) transparentStrokePaint else strokePaint
    }

    /**
     * Draws edge drag handles at the midpoints of the four sides.
     */
    @JvmStatic
    fun drawEdgeBars(canvas: Canvas, pictRect: RectF) {
        // Each bar is centered on a side's midpoint and straddles the edge by barHalfWidth. For
        // pictRect 0,0,200,100 with half width 5 and half length 20, the left bar spans -5,30 to
        // 5,70.
        val left = pictRect.left
        val right = pictRect.right
        val top = pictRect.top
        val bottom = pictRect.bottom
        val cx = pictRect.centerX()
        val cy = pictRect.centerY()

        // Left edge (vertical bar)
        tempRect.set(left - barHalfWidth, cy - barHalfLength, left + barHalfWidth, cy + barHalfLength)
        canvas.drawRoundRect(tempRect, barCornerRadius, barCornerRadius, fillPaint)

        // Right edge (vertical bar)
        tempRect.set(right - barHalfWidth, cy - barHalfLength, right + barHalfWidth, cy + barHalfLength)
        canvas.drawRoundRect(tempRect, barCornerRadius, barCornerRadius, fillPaint)

        // Top edge (horizontal bar)
        tempRect.set(cx - barHalfLength, top - barHalfWidth, cx + barHalfLength, top + barHalfWidth)
        canvas.drawRoundRect(tempRect, barCornerRadius, barCornerRadius, fillPaint)

        // Bottom edge (horizontal bar)
        tempRect.set(cx - barHalfLength, bottom - barHalfWidth, cx + barHalfLength, bottom + barHalfWidth)
        canvas.drawRoundRect(tempRect, barCornerRadius, barCornerRadius, fillPaint)
    }

    /**
     * Same layout as drawHandles, plus two options. A change-width handle can replace the
     * top-right handle, and an RTL mode applies to the unrotated case.
     */
    @JvmStatic
    fun drawAllHandles(canvas: Canvas, pictRect: RectF, photoAngle: Int = 0, viewRotation: Float = 0f, drawDeleteBtn: Boolean = false, drawChangeWidthBtn: Boolean = false, isRTL: Boolean = false) {
        val halfHandleX: Int = cornerDrawable.intrinsicWidth / 2
        val halfHandleY: Int = cornerDrawable.intrinsicHeight / 2
        val isDiff = photoAngle % 180 != 0
        if (isDiff) {
            // left - top
            if (drawDeleteBtn) {
                drawRotatedDrawable(canvas, deleteDrawable, pictRect.left, pictRect.top, halfHandleX, halfHandleY, 360 - photoAngle, viewRotation)
            } else {
                drawRotatedDrawable(canvas, cornerDrawable, pictRect.left, pictRect.top, halfHandleX, halfHandleY, 360 - photoAngle, viewRotation)
                // right - top icons
                if (drawChangeWidthBtn) {
                    // The change-width handle takes the flip handle's top-right slot and keeps
                    // photoAngle as its rotation.
                    drawRotatedDrawable(canvas, changeWidthDrawable, pictRect.right, pictRect.top, halfHandleX, halfHandleY, photoAngle, viewRotation)
                } else {
                    drawRotatedDrawable(canvas, flipDrawable, pictRect.right, pictRect.top, halfHandleX, halfHandleY, photoAngle, viewRotation)
                }
            }
            // right - bottom
            drawRotatedDrawable(canvas, cornerDrawable, pictRect.right, pictRect.bottom, halfHandleX, halfHandleY, 360 - photoAngle, viewRotation)

            // left - bottom icon
            drawRotatedDrawable(canvas, flipDrawable, pictRect.left, pictRect.bottom, halfHandleX, halfHandleY, photoAngle, viewRotation)
        } else {
            // left - top
            val leftX = if (isRTL) pictRect.right else pictRect.left
            // In RTL the left and right x coordinates swap, so the handle layout mirrors
            // horizontally.
            val rightX = if (isRTL) pictRect.left else pictRect.right
            // RTL replaces viewRotation with a fixed 90 for both flip handles. It does the same
            // for the top-right corner handle when no change-width handle is drawn.
            val rotation = if (isRTL) 90f else viewRotation

            if (drawDeleteBtn) {
                // The delete button stays at leftX, so in RTL it sits at top-right. It keeps
                // viewRotation rather than the RTL 90.
                drawRotatedDrawable(canvas, deleteDrawable, leftX, pictRect.top, halfHandleX, halfHandleY, 0, viewRotation)
            } else {
                // left - top
                drawRotatedDrawable(canvas, flipDrawable, leftX, pictRect.top, halfHandleX, halfHandleY, 0, rotation)

                // right - top
                drawRotatedDrawable(canvas, if (drawChangeWidthBtn) changeWidthDrawable else cornerDrawable, rightX, pictRect.top, halfHandleX, halfHandleY, 0, if (isRTL && !drawChangeWidthBtn) 90f else viewRotation)
            }
            // right - bottom
            drawRotatedDrawable(canvas, flipDrawable, rightX, pictRect.bottom, halfHandleX, halfHandleY, 0, rotation)

            // left - bottom
            drawRotatedDrawable(canvas, cornerDrawable, leftX, pictRect.bottom, halfHandleX, halfHandleY, 0, viewRotation)
        }
    }
}
