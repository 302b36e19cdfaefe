/*
 * Keeps a rectangle or oval in layer pixels, draws it turned about its centre, and turns touches
 * into changes of its box and angle. Every change that alters the picture ends in invalidate(),
 * which marks this Observable as changed and notifies its observers so they can redraw. Hit tests
 * and resize drags first map the finger into the box's unturned frame, so bounds stays
 * axis-aligned and the turn lives only in rotation. The fractions in the style and cookie become
 * pixels through the current width and height, and toCookie divides by the same sizes, so
 * onSizeChanged rescales the pixel values to keep those fractions.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import com.ixlevia.photostudio.utils.SelectionHandlesDrawer
import com.ixlevia.posters.data.cookie.ShapeCookie
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.data.style.StyleShape
import com.ixlevia.posters.utils.AlignType
import java.util.Observable
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The rectangle or circle of a ShapeLayer. The style and cookie keep the box as fractions of the
 * layer (x1..y2) and the border width as a fraction of the layer width; here they are pixels.
 * Corners and sides resize the box, one finger moves it, two fingers scale and turn it.
 */
class ShapeComponent(
    context: Context,
    styleItem: StyleShape,
    private var width: Int,
    private var height: Int
) : Observable(), LayerCallbacks {

    /**
     * The style stores the type as an ordinal; a value outside the enum's range throws when the
     * component is built.
     */
    val shapeType: ShapeType = ShapeType.entries[styleItem.type]
    /**
     * Fractions times the layer size: x1 = 0.25 on an 800 px wide layer gives a left edge of 200.
     * Gestures and moveBy change this rect in place, so a caller holding it always sees the live
     * box.
     */
    val bounds = RectF(styleItem.x1 * width, styleItem.y1 * height, styleItem.x2 * width, styleItem.y2 * height)
    var rotation = styleItem.angle
        private set
    var fillColor = styleItem.shapeColor
        private set
    var fillAlpha = styleItem.shapeAlpha
        private set
    var strokeColor = styleItem.borderColor
        private set
    var strokeAlpha = styleItem.borderAlpha
        private set
    /**
     * Scaled by the width alone: a borderSize of 0.01 on a 1080 px wide layer gives a 10.8 px
     * border.
     */
    var strokeWidth = styleItem.borderSize * width
        private set
    /**
     * Passed to drawRoundRect unchanged, in pixels; onSizeChanged leaves it as it is.
     */
    var cornerRadius = styleItem.cornerRadius
        private set
    /**
     * Replaced by restoreFromCookie and written back by toCookie.
     */
    private var uuid: UUID = styleItem.uuid

    private var showControls = false
    private var shiftMenuOpened = false
    /**
     * Touch tolerance of 24 dp, used around corners and along sides.
     */
    private val handleRadius = context.resources.displayMetrics.density * 24
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The active gesture: NONE, MOVE, PINCH, SIDE plus a side index (10..13) or CORNER plus a
     * corner index (20..23).
     */
    private var handle = NONE
    /**
     * Finger position at the previous event; a MOVE applies only the change since then.
     */
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Pinch start values. Each move scales from startBounds rather than from the last result, so
     * small errors do not build up.
     */
    private var startDistance = 0f
    private var startAngle = 0f
    private var startRotation = 0f
    private val startBounds = RectF()

    /** The seek bar's opacity, 0..1, is the fill alpha. */
    val opacity: Float
        get() = fillAlpha / 255f

    /** The turned box with its border, as axis-aligned bounds. */
    val strokeBounds: RectF
        get() = RectF(bounds).apply {
            // The stroke is centred on the outline, so half of it lies outside: a 10 px border
            // grows each side by 5.
            inset(-strokeWidth / 2, -strokeWidth / 2)
            // Mapping the turned rect gives the axis-aligned box around its four corners: a 100 x
            // 100 square at 45° becomes about 141 x 141.
            Matrix().apply { setRotate(rotation, bounds.centerX(), bounds.centerY()) }.mapRect(this)
        }

    /**
     * With invalidate false, the angle changes without notifying observers.
     */
    fun setRotation(angle: Float, invalidate: Boolean) {
        rotation = angle
        if (invalidate) invalidate()
    }

    /**
     * Sends no notification, so the frame appears or disappears on the next redraw.
     */
    fun setShowControls(show: Boolean) {
        showControls = show
    }

    fun setFillColor(color: Int) {
        fillColor = color
        invalidate()
    }

    /**
     * 0..255; draw multiplies it with the fill colour's own alpha.
     */
    fun setFillAlpha(alpha: Int) {
        fillAlpha = alpha
        invalidate()
    }

    fun setBorderColor(color: Int) {
        strokeColor = color
        invalidate()
    }

    fun setBorderAlpha(alpha: Int) {
        strokeAlpha = alpha
        invalidate()
    }

    /** size is the border's width in page pixels, as the border panel gets it from [strokeWidth]. */
    fun setBorderSize(size: Float) {
        // Stored as pixels with no conversion; toCookie divides it by the width.
        strokeWidth = size
        invalidate()
    }

    /** value is the seek bar's percent: 50 gives a fill alpha of 127. */
    fun setShapeAlpha(value: Int) = setFillAlpha(value * 255 / 100)

    fun onSizeChanged(newWidth: Int, newHeight: Int) {
        // Each edge is divided by the old size before width and height are replaced below: a left
        // edge of 200 on 800 px becomes 100 on 400 px.
        bounds.set(bounds.left / width * newWidth, bounds.top / height * newHeight, bounds.right / width * newWidth, bounds.bottom / height * newHeight)
        // The border follows the width only, as it does in the constructor and in toCookie.
        strokeWidth = strokeWidth / width * newWidth
        // Must come after the rescaling above, which still needs the old sizes.
        width = newWidth
        height = newHeight
        invalidate()
    }

    /**
     * Reads the cookie fractions against the current layer size. shapeType is a val, so the
     * cookie's type is not applied.
     */
    fun restoreFromCookie(cookie: ShapeCookie) {
        bounds.set(cookie.x1 * width, cookie.y1 * height, cookie.x2 * width, cookie.y2 * height)
        rotation = cookie.angle
        fillColor = cookie.shapeColor
        fillAlpha = cookie.shapeAlpha
        strokeColor = cookie.borderColor
        strokeAlpha = cookie.borderAlpha
        strokeWidth = cookie.borderSize * width
        cornerRadius = cookie.cornerRadius
        uuid = cookie.uuid
        invalidate()
    }

    /**
     * The inverse of restoreFromCookie: pixels are divided by the current size, and rotation is
     * kept in degrees.
     */
    fun toCookie(): ShapeCookie = ShapeCookie(
        shapeType, bounds.left / width, bounds.top / height, bounds.right / width, bounds.bottom / height,
        rotation, fillColor, fillAlpha, strokeColor, strokeAlpha, strokeWidth / width, cornerRadius, uuid
    )

    /**
     * The turn is about the box centre, so an offset moves the shape without changing its angle.
     */
    fun moveBy(dx: Float, dy: Float) {
        bounds.offset(dx, dy)
        invalidate()
    }

    /**
     * Moves only horizontally, putting the box centre at width / 2.
     */
    fun centerHorizontal() = moveBy(width / 2f - bounds.centerX(), 0f)

    /** Centers the shape on the page. */
    fun reset() = moveBy(width / 2f - bounds.centerX(), height / 2f - bounds.centerY())

    fun alignToBounds(rectF: RectF, alignType: AlignType) = alignTo(rectF, alignType)

    /** Aligns the turned box with its border to rectF. */
    fun alignTo(rectF: RectF, alignType: AlignType) {
        // Uses the turned box including its border, so the visible outer edge is aligned:
        // TOP_TO_TOP with rectF.top = 0 and b.top = -5 moves the shape down by 5.
        val b = strokeBounds
        when (alignType) {
            AlignType.TOP_TO_TOP -> moveBy(0f, rectF.top - b.top)
            AlignType.TOP_TO_BOTTOM -> moveBy(0f, rectF.bottom - b.top)
            AlignType.BOTTOM_TO_BOTTOM -> moveBy(0f, rectF.bottom - b.bottom)
            AlignType.BOTTOM_TO_TOP -> moveBy(0f, rectF.top - b.bottom)
            AlignType.RIGHT_TO_RIGHT -> moveBy(rectF.right - b.right, 0f)
            AlignType.RIGHT_TO_LEFT -> moveBy(rectF.left - b.right, 0f)
            AlignType.LEFT_TO_LEFT -> moveBy(rectF.left - b.left, 0f)
            AlignType.LEFT_TO_RIGHT -> moveBy(rectF.right - b.left, 0f)
            AlignType.VERTICAL_CENTER -> moveBy(0f, rectF.centerY() - b.centerY())
            AlignType.HORIZONTAL_CENTER -> moveBy(rectF.centerX() - b.centerX(), 0f)
        }
    }

    /** The point in the box's own, unturned frame. */
    private fun unrotate(x: Float, y: Float): FloatArray = floatArrayOf(x, y).also {
        // Turning by -rotation about the box centre undoes the canvas turn in draw, so the point
        // can be tested against the unturned bounds.
        Matrix().apply { setRotate(-rotation, bounds.centerX(), bounds.centerY()) }.mapPoints(it)
    }

    fun containsPoint(event: MotionEvent): Boolean {
        // Tests only the first pointer.
        val p = unrotate(event.x, event.y)
        return bounds.contains(p[0], p[1])
    }

    /** Corners in order top-left, top-right, bottom-right, bottom-left; -1 for none. */
    private fun cornerAt(x: Float, y: Float): Int {
        val p = unrotate(x, y)
        val xs = floatArrayOf(bounds.left, bounds.right, bounds.right, bounds.left)
        val ys = floatArrayOf(bounds.top, bounds.top, bounds.bottom, bounds.bottom)
        // The first corner within the radius wins. On a box small enough that the radii overlap,
        // the earlier index in the order wins.
        return (0 until 4).firstOrNull { hypot(xs[it] - p[0], ys[it] - p[1]) <= handleRadius } ?: -1
    }

    /** Sides in order left, top, right, bottom; -1 for none. */
    private fun sideAt(x: Float, y: Float): Int {
        val p = unrotate(x, y)
        // A side counts only within the span of its edge, extended handleRadius on both sides of
        // the edge line. Corners are checked before sides in ACTION_DOWN.
        val inX = p[0] in bounds.left..bounds.right
        val inY = p[1] in bounds.top..bounds.bottom
        return when {
            // Left is tested before right, so on a box narrower than twice handleRadius a touch
            // near both edges picks the left side.
            inY && kotlin.math.abs(p[0] - bounds.left) <= handleRadius -> 0
            inX && kotlin.math.abs(p[1] - bounds.top) <= handleRadius -> 1
            inY && kotlin.math.abs(p[0] - bounds.right) <= handleRadius -> 2
            inX && kotlin.math.abs(p[1] - bounds.bottom) <= handleRadius -> 3
            else -> -1
        }
    }

    /**
     * actionIndex selects the pointer that changed, so on ACTION_POINTER_DOWN the new finger is
     * tested.
     */
    fun hitsAnyCorner(event: MotionEvent) = cornerAt(event.getX(event.actionIndex), event.getY(event.actionIndex)) >= 0

    /**
     * Same pointer choice as hitsAnyCorner.
     */
    fun hitsAnySide(event: MotionEvent) = sideAt(event.getX(event.actionIndex), event.getY(event.actionIndex)) >= 0

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                // The order of priority is corner, then side, then inside. A touch outside all
                // three leaves handle at NONE and returns false.
                val corner = cornerAt(event.x, event.y)
                val side = sideAt(event.x, event.y)
                handle = when {
                    corner >= 0 -> CORNER + corner
                    side >= 0 -> SIDE + side
                    bounds.contains(unrotate(event.x, event.y)[0], unrotate(event.x, event.y)[1]) -> MOVE
                    else -> NONE
                }
                return handle != NONE
            }
            // Starts a pinch only when the second finger lands; a third finger does not restart
            // it.
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                handle = PINCH
                startDistance = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
                startAngle = angle(event)
                startRotation = rotation
                // The box at pinch start. Each move below scales this snapshot.
                startBounds.set(bounds)
            }
            MotionEvent.ACTION_MOVE -> {
                when {
                    // The finger's screen delta is applied directly, because the box's turn is
                    // about its own centre and moves with it.
                    handle == MOVE -> {
                        bounds.offset(event.x - lastX, event.y - lastY)
                        lastX = event.x
                        lastY = event.y
                    }
                    // Scale is the current finger distance over the start distance: fingers going
                    // from 100 to 150 px apart give 1.5 about the original centre. The angle is
                    // the start rotation plus the change in the line between the fingers. If only
                    // one finger is left, this case is skipped and the event falls through to
                    // return false.
                    handle == PINCH && event.pointerCount >= 2 -> {
                        val scale = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) / startDistance
                        bounds.set(startBounds)
                        Matrix().apply { setScale(scale, scale, startBounds.centerX(), startBounds.centerY()) }.mapRect(bounds)
                        rotation = startRotation + angle(event) - startAngle
                    }
                    // Must be tested before SIDE, because the corner codes 20..23 are also >=
                    // SIDE.
                    handle >= CORNER -> {
                        val p = unrotate(event.x, event.y)
                        when (handle - CORNER) {
                            0 -> { bounds.left = p[0]; bounds.top = p[1] }
                            1 -> { bounds.right = p[0]; bounds.top = p[1] }
                            2 -> { bounds.right = p[0]; bounds.bottom = p[1] }
                            3 -> { bounds.left = p[0]; bounds.bottom = p[1] }
                        }
                        // If an edge is dragged past its opposite edge, sort swaps them, so left
                        // <= right and top <= bottom always hold.
                        bounds.sort()
                    }
                    handle >= SIDE -> {
                        val p = unrotate(event.x, event.y)
                        when (handle - SIDE) {
                            0 -> bounds.left = p[0]
                            1 -> bounds.top = p[1]
                            2 -> bounds.right = p[0]
                            3 -> bounds.bottom = p[1]
                        }
                        bounds.sort()
                    }
                    else -> return false
                }
                // Reached for every gesture that changed the box or angle.
                invalidate()
            }
            // Reports whether a gesture was active, then clears it.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val handled = handle != NONE
                handle = NONE
                return handled
            }
        }
        // For ACTION_POINTER_DOWN and other actions, reports whether a gesture is active.
        return handle != NONE
    }

    /**
     * The angle of the line from pointer 1 to pointer 0, in degrees from -180 to 180.
     */
    private fun angle(event: MotionEvent) =
        Math.toDegrees(atan2((event.getY(0) - event.getY(1)).toDouble(), (event.getX(0) - event.getX(1)).toDouble())).toFloat()

    /** The shape alone, as the animation frames draw it. */
    fun draw(canvas: Canvas) {
        // The canvas is turned about the box centre, so the shape is drawn in its unturned frame
        // and restored afterwards.
        val save = canvas.save()
        canvas.rotate(rotation, bounds.centerX(), bounds.centerY())
        paint.style = Paint.Style.FILL
        paint.color = fillColor
        // Setting paint.color also sets the alpha, so the alpha is set afterwards: a colour alpha
        // of 255 with a fillAlpha of 128 gives 128.
        paint.alpha = Color.alpha(fillColor) * fillAlpha / 255
        drawShape(canvas)
        // Draws the border only when its width is positive, on top of the fill.
        if (strokeWidth > 0) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = strokeColor
            paint.alpha = Color.alpha(strokeColor) * strokeAlpha / 255
            drawShape(canvas)
        }
        canvas.restoreToCount(save)
    }

    private fun drawShape(canvas: Canvas) {
        if (shapeType == ShapeType.CIRCLE) {
            // A CIRCLE fills the box as an oval. Every other type is drawn as a rounded rectangle.
            canvas.drawOval(bounds, paint)
        } else {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
        }
    }

    /** The shape with its frame and corner handles while selected and the controls are shown. */
    fun drawContent(canvas: Canvas, isSelected: Boolean, isSecondarySelected: Boolean, isReady: Boolean) {
        // The shape is drawn first, so the frame and handles lie on top of it.
        draw(canvas)
        if ((isSelected || isSecondarySelected) && showControls) {
            val save = canvas.save()
            canvas.rotate(rotation, bounds.centerX(), bounds.centerY())
            // Both primary and secondary selections get a frame, turned with the shape. Corner
            // circles appear only on the primary selection while the shift menu is closed.
            SelectionHandlesDrawer.drawFrame(canvas, bounds, shiftMenuOpened, isSecondarySelected)
            if (isSelected && !shiftMenuOpened) {
                SelectionHandlesDrawer.drawCornerCircles(canvas, bounds)
            }
            canvas.restoreToCount(save)
        }
    }

    /**
     * Observers are notified only after setChanged; without it, notifyObservers does nothing.
     */
    override fun invalidate() {
        setChanged()
        notifyObservers()
    }

    override fun onLayerTap() {
        ShiftMenuHelper.showShiftMenu(this)
    }

    override fun onLayerRelease() {
        ShiftMenuHelper.hideShiftMenu(this)
    }

    /**
     * Changes how drawContent draws the frame but sends no notification itself.
     */
    override fun setShiftMenuOpened(shiftMenuOpened: Boolean) {
        this.shiftMenuOpened = shiftMenuOpened
    }

    /**
     * The gap between SIDE and CORNER leaves room for the four indices, so SIDE + 3 stays below
     * CORNER.
     */
    companion object {
        private const val NONE = 0
        private const val MOVE = 1
        private const val PINCH = 2
        private const val SIDE = 10
        private const val CORNER = 20
    }
}
