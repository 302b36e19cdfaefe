/*
 * Shows one bitmap layer on a canvas with an optional blurred rectangular shadow, and lets the
 * user drag it, pinch or corner-drag it to scale, and rotate it. Scale, translation and rotation
 * are read and written through base-class accessors. Whenever geometry changes, the same chain
 * runs: updateMatrix rebuilds bounds, updateRotatedRect adds the angle, and updateHandles rebuilds
 * the corner hit areas. Each later step reads the previous one's output, so the order matters.
 * Geometry changes made outside a touch gesture are wrapped in releaseTouchHelper and
 * prepareTouchHelper, so the shadow helper follows the moved layer.
 */
package com.ixlevia.posters.utils

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.MotionEvent

import animation.AnimationDrawer
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.TextTransform
import com.ixlevia.photostudio.utils.BitmapLoader
import com.ixlevia.photostudio.utils.BorderPainter
import com.ixlevia.photostudio.utils.DisplayUtils
import com.ixlevia.photostudio.utils.RotationGestureDetector
import com.ixlevia.photostudio.visual.components.GridPainter
import com.ixlevia.photostudio.visual.components.ShadowTouchHelper
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationType
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The ratio canvasWidth / pageWidth converts style coordinates to canvas pixels. The class
 * registers itself as the listener of its own rotationDetector, so two-finger rotation reaches
 * onRotate.
 */
class LayerFreePhotoDelegate(
    context: Context,
    canvasWidth: Int,
    canvasHeight: Int,
    pageWidth: Int
) : BaseLayerDelegate(context), RotationGestureDetector.OnRotationGestureListener {
    companion object {
        // scale follows the square root of the length ratio, clamped to [0.1, 3.0]
        fun computeScale(curLength: Float, initLength: Float, lastCookieScale: Float): Float {
            var cookieScale = lastCookieScale * sqrt((curLength / initLength).toDouble()).toFloat()

            if (cookieScale <= 0.1f) {
                cookieScale = 0.1f
            }
            if (cookieScale >= 3.0f) {
                cookieScale = 3.0f
            }
            return cookieScale
        }
    }

    /**
     * These are the corner hit areas, rebuilt by updateHandles. Each one reaches twice
     * displayWidth outward from its corner and half of displayWidth inward.
     */
    private var topLeftHandle = RectF()
    private var topRightHandle = RectF()
    private var bottomLeftHandle = RectF()
    private var bottomRightHandle = RectF()
    /**
     * onTouch feeds it every event that the shadow helper does not consume.
     */
    private var rotationDetector: RotationGestureDetector = RotationGestureDetector(this)
    /**
     * This holds where ACTION_DOWN landed when it hit a handle or the layer. The rotation branch
     * uses it as the reference line from the center.
     */
    private var startTouchX: Float = 0.toFloat()
    private var startTouchY: Float = 0.toFloat()
    /**
     * This is the rotation when a rotation-handle drag begins. The move branch computes the new
     * angle relative to it.
     */
    private var startRotation: Float = 0f

    private var context: Context = context
    /**
     * rotating and scaling are chosen on ACTION_DOWN, and pinching is set when a second finger
     * lands. All three are cleared on ACTION_UP, and pinching is also cleared when one of two
     * fingers lifts.
     */
    private var rotating: Boolean = false
    private var scaling: Boolean = false
    private var pinching: Boolean = false

    /**
     * This is the second finger's position at its down event. The pinch reference length is
     * measured from lastTouchX/Y to this point.
     */
    private var pointerStartX: Float = 0.toFloat()
    private var pointerStartY: Float = 0.toFloat()
    private var canvasWidth: Int = canvasWidth
    private var canvasHeight: Int = canvasHeight
    private var pageWidth: Int = pageWidth
    private var displayWidth: Int = DisplayUtils.getDisplaySize(context.resources).width
    /**
     * This snapshots the layer scale when a pinch or corner scale starts. Every move recomputes
     * from this snapshot, so steps do not compound.
     */
    private var scale: Float = 1.0f
    private var touchHandled: Boolean = false


    private var activePointerId: Int = -1
    private var secondPointerId: Int = -1
    /**
     * This scratch matrix is reused by updateMatrix and restoreFromCookie.
     */
    private var matrix: Matrix = Matrix()
    /**
     * Pinch and drag moves set this, and it is cleared on ACTION_UP. While it is true, drawContent
     * hides the border and handles.
     */
    private var transformed: Boolean = false

    /**
     * When true, drawContent skips the border, the handles and the shadow helper.
     */
    private var locked: Boolean = false


    /**
     * This is the layer's axis-aligned rectangle on the canvas after scale and translation but
     * before rotation. Drawing rotates the canvas around its center.
     */
    private var bounds: RectF = RectF()

    /**
     * This is bounds plus the angle. updateHandles reads its points 0–1 as top-left, 2–3 as
     * top-right, 4–5 as bottom-right and 6–7 as bottom-left.
     */
    private val rotatedRect: TextTransform = TextTransform()
    private var animation: Animation? = null
    private var shiftMenuOpened: Boolean = false


    // touch position
    private var lastTouchX: Float = 0.toFloat()
    /**
     * The drag branch advances these on each move, but the scale and rotate branches do not.
     * During a corner scale they therefore stay at the down point.
     */
    private var lastTouchY: Float = 0.toFloat()

    /**
     * This must run after updateRotatedRect. The Int division rounds half of displayWidth down.
     * Example: with displayWidth 1080 and the top-left corner at (100, 100), the top-left handle
     * spans (-2060, -2060) to (640, 640).
     */
    private fun updateHandles() {
        topLeftHandle.set(
            rotatedRect.getPoints()[0] - displayWidth * 2.0f, rotatedRect.getPoints()[1] - displayWidth * 2.0f,
            rotatedRect.getPoints()[0] + displayWidth / 2, rotatedRect.getPoints()[1] + displayWidth / 2
        )
        topRightHandle.set(
            rotatedRect.getPoints()[2] - displayWidth / 2, rotatedRect.getPoints()[3] - displayWidth * 2.0f,
            rotatedRect.getPoints()[2] + displayWidth * 2.0f, rotatedRect.getPoints()[3] + displayWidth / 2
        )
        bottomLeftHandle.set(
            rotatedRect.getPoints()[6] - displayWidth * 2.0f, rotatedRect.getPoints()[7] - displayWidth / 2,
            rotatedRect.getPoints()[6] + displayWidth / 2, rotatedRect.getPoints()[7] + displayWidth * 2.0f
        )
        bottomRightHandle.set(
            rotatedRect.getPoints()[4] - displayWidth / 2, rotatedRect.getPoints()[5] - displayWidth / 2,
            rotatedRect.getPoints()[4] + displayWidth * 2.0f, rotatedRect.getPoints()[5] + displayWidth * 2.0f
        )
    }

    /**
     * The original rectangle is scaled about its own center and then translated, so scaling never
     * moves the center. Example: original (0,0,400,200) at scale 0.5 becomes (100,50,300,150), and
     * a translation of (100,50) gives (200,100,400,200).
     */
    private fun updateMatrix() {
        bounds.set(getOriginalRect())
        matrix.reset()
        matrix.preScale(getScale(), getScale(), getOriginalRect().centerX(), getOriginalRect().centerY())
        matrix.postTranslate(getTranslateX().toFloat(), getTranslateY().toFloat())
        matrix.mapRect(bounds)
    }

    /**
     * The angle combines the free rotation with the orientation. This reads bounds, so it must
     * follow updateMatrix.
     */
    private fun updateRotatedRect() {
        rotatedRect.setRect(bounds)
        rotatedRect.setCenter(bounds.centerX(), bounds.centerY())
        rotatedRect.setAngle(getRotation() + getOrientation())
    }


    /**
     * This is the inverse of updateOffsets. Width and height are swapped for 90° and 270°
     * orientations, so the offsets follow the image's own axes. Example: offsetX 0.05 and w 400
     * place the helper 200 px from the center on x, before the result is mapped through the
     * rotation.
     */
    fun updateHelperPosition() {

        val newPosition = PointF()
        val w = if (getOrientation() % 180 != 0) bounds.height() else bounds.width()
        val h = if (getOrientation() % 180 != 0) bounds.width() else bounds.height()
        newPosition.x = bounds.centerX() - offsetX * w / 0.1f
        newPosition.y = bounds.centerY() - offsetY * h / 0.1f

        touchHelper.setPosition(touchHelper.mapToScreen(newPosition, getRotation(), 0, 0, bounds))
    }

    /**
     * This is a draggable point whose position sets the shadow offset.
     */
    private val touchHelper = ShadowTouchHelper()

    /**
     * These store the shadow shift as fractions of width and height. drawContent shifts the shadow
     * by offsetX * w, while the helper sits ten times that distance out.
     */
    private var offsetX = 0f
    private var offsetY = 0f

    /**
     * This is a percentage. Zero turns off the shadow drawing and every shadow-helper call.
     */
    private var shadowLevel = 0

    /**
     * After a rotation, this recomputes the offsets from wherever the helper now sits.
     */
    private fun updateTouchHelper() {
        if (shadowLevel == 0) {
            return
        }
        updateOffsets(touchHelper.getPosition())
    }

    /**
     * This paint is used only for the shadow rectangle. The bitmap is drawn with the base-class
     * paint, so a CLEAR mode set on the base paint does not affect the shadow.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var alpha = 255
    private var color = Color.BLACK

    /**
     * The shadow rectangle is drawn before the bitmap, so the bitmap covers it. For the shadow
     * shift, the orientation is undone first, so the offset applies in the frame turned only by
     * the free rotation. Blur example: level 50 on a 400×200 rectangle gives 0.5 × 0.1 × 200 = 10
     * px. The inner restore comes before the helper is drawn, so the helper is drawn without the
     * layer's rotation.
     */
    private fun drawContent(canvas: Canvas, drawHelper: Boolean, drawMask: Boolean, isAnimated: Boolean) {
        val bitmap = getBitmapToDraw() ?: return
        // The outer save and restoreToCount keep the canvas stack balanced even when a draw call
        // throws.
        val save = canvas.save()
        try {
            canvas.save()
            canvas.rotate(getRotation() + getOrientation().toFloat(), bounds.centerX(), bounds.centerY())
            if (shadowLevel != 0) {
                val blurLevel = (shadowLevel / 100f) * 0.1f * min(bounds.width(), bounds.height())
                paint.maskFilter = BlurMaskFilter(blurLevel, BlurMaskFilter.Blur.NORMAL)
                val w = if (getOrientation() % 180 != 0) bounds.height() else bounds.width()
                val h = if (getOrientation() % 180 != 0) bounds.width() else bounds.height()
                canvas.save()
                canvas.rotate(-getOrientation().toFloat(), bounds.centerX(), bounds.centerY())
                canvas.translate(offsetX * w, offsetY * h)
                canvas.rotate(getOrientation().toFloat(), bounds.centerX(), bounds.centerY())
                canvas.drawRect(bounds, paint)
                canvas.restore()
            }
            canvas.drawBitmap(bitmap, null, bounds, getPaint())
            if (drawMask) {
                BorderPainter.drawMaskBorder(canvas, bounds, isShiftMenuOpened(), true)
                if (drawHelper) {
                    BorderPainter.drawMaskCorners(canvas, bounds)
                }
            } else {
                // With helpers hidden, a gesture in progress, or the layer locked, only the
                // animation border may appear. Otherwise the full border is drawn, and rotation
                // handles are added when the layer is selected and the shift menu is closed.
                if (!drawHelper || transformed || locked) {
                    if (isAnimated) {
                        BorderPainter.drawAnimationBorder(canvas, bounds)
                    }
                } else {
                    BorderPainter.drawBorder(canvas, bounds, isShiftMenuOpened())
                    if (isSelected() && !isShiftMenuOpened()) {
                        BorderPainter.drawRotationHandles(canvas, bounds, getOrientation())
                    }
                }
            }
            canvas.restore()
            if (touchHelper.isVisible() && !locked) {
                touchHelper.draw(canvas)
            }
        } finally {
            canvas.restoreToCount(save)
        }
    }

    /**
     * This is the rotation diagonal. The corner pair swaps for 90° and 270° orientations, so the
     * same on-screen diagonal rotates.
     */
    private fun hitsDiagonalA(x: Float, y: Float): Boolean {
        return if (getOrientation() % 180 != 0) {
            topLeftHandle.contains(x, y) || bottomRightHandle.contains(x, y)
        } else {
            topRightHandle.contains(x, y) || bottomLeftHandle.contains(x, y)
        }
    }

    /**
     * This is the scaling diagonal. onTouch tests it before hitsDiagonalA, so a point that falls
     * in both pairs' areas starts scaling.
     */
    private fun hitsDiagonalB(x: Float, y: Float): Boolean {
        return if (getOrientation() % 180 != 0) {
            topRightHandle.contains(x, y) || bottomLeftHandle.contains(x, y)
        } else {
            topLeftHandle.contains(x, y) || bottomRightHandle.contains(x, y)
        }
    }

    /**
     * This compares event.action without masking, so pointer-down and pointer-up actions never
     * match here. Returning true consumes the event for a shadow-helper drag.
     */
    private fun handleTouchHelper(event: MotionEvent): Boolean {
        if (touchHelper.isVisible()) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (event.pointerCount == 1) {
                        touchHelper.checkTouch(event)
                    }

                    if (touchHelper.isTouched()) {
                        lastTouchX = event.x
                        lastTouchY = event.y
                        activePointerId = event.getPointerId(0)
                        touchHelper.onDragStart()

                        return true
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    if (event.pointerCount == 1) {
                        if (touchHelper.isTouched()) {
                            // If the tracked pointer is missing, this falls back to the first
                            // pointer. lastTouchX/Y are not advanced here, so each move delta is
                            // measured from the down point.
                            var pointerIndex = event.findPointerIndex(activePointerId)
                            if (pointerIndex < 0) {
                                activePointerId = event.getPointerId(0)
                                pointerIndex = 0
                            }
                            val x = event.getX(pointerIndex)
                            val y = event.getY(pointerIndex)
                            touchHelper.move(x - lastTouchX, y - lastTouchY)

                            updateOffsets(touchHelper.getPosition())
                            invalidate()

                            return true
                        }
                    }
                }
                MotionEvent.ACTION_UP -> if (touchHelper.isTouched()) {
                    return true
                }
            }
        }

        return false
    }

    //this method updates offsets in relation to rotation
    private fun updateOffsets(touchPoint: PointF) {

        val point = touchHelper.mapFromScreen(touchPoint, -getRotation(), 0, 0, bounds)

        val w = if (getOrientation() % 180 != 0) bounds.height() else bounds.width()
        val h = if (getOrientation() % 180 != 0) bounds.width() else bounds.height()
        val maxLength = 0.1f

        offsetX = (bounds.centerX() - point.x) * maxLength / w
        offsetY = (bounds.centerY() - point.y) * maxLength / h
    }

    /**
     * Callers pair this with releaseTouchHelper around a geometry change. Both do nothing when
     * shadowLevel is 0.
     */
    fun prepareTouchHelper() {
        if (shadowLevel != 0)
            touchHelper.prepare(bounds, 0, 0, getRotation())
    }

    fun releaseTouchHelper() {
        if (shadowLevel != 0)
            touchHelper.release(bounds, getRotation())
    }

    /**
     * This redraws right away. setAlpha and setColor only update the paint and leave the redraw to
     * the caller.
     */
    fun setLocked(locked: Boolean) {
        this.locked = locked
        invalidate()
    }

    fun setAlpha(alpha: Int) {
        this.alpha = alpha
        paint.alpha = alpha
    }

    fun setColor(color: Int) {
        this.color = color
        paint.color = color
    }

    /**
     * This repeats updateMatrix's math on a fresh rectangle, so the bounds and matrix fields stay
     * untouched. Non-empty custom bounds replace the result.
     */
    override val touchBounds: RectF
        get() {
            val res = RectF(getOriginalRect())
            if (getCustomBounds().isEmpty) {
                val matrix = Matrix()
                matrix.preScale(getScale(), getScale(), res.centerX(), res.centerY())
                matrix.postTranslate(getTranslateX().toFloat(), getTranslateY().toFloat())
                matrix.mapRect(res)
            } else {
                res.set(getCustomBounds())
            }
            return res
        }

    /**
     * This does not redraw. It also decides whether the helper methods act at all.
     */
    fun setShadowLevel(shadowLevel: Int) {
        this.shadowLevel = shadowLevel
    }

    fun setOffsetX(offsetX: Float) {
        this.offsetX = offsetX
    }

    fun setOffsetY(offsetY: Float) {
        this.offsetY = offsetY
    }

    /**
     * bounds is offset directly rather than rebuilt by updateMatrix. The stored translation adds
     * only the whole-pixel part of each delta.
     */
    fun moveBy(dx: Float, dy: Float) {
        bounds.offset(dx, dy)
        setTranslateX(getTranslateX() + dx.toInt())
        setTranslateY(getTranslateY() + dy.toInt())
        updateRotatedRect()
        updateHandles()
    }

    /**
     * Example: canvas width 1080 and page width 2160 give a coefficient of 0.5, so a style left of
     * 200 becomes 100. The scale comes from the width alone, so the height follows the bitmap's
     * aspect ratio rather than the style's bottom.
     */
    override fun setupFromStyle(styleFile: StyleFile, maskPath: Path, animDuration: Float) {
        val f_asset = styleFile.getUri().isEmpty() && styleFile.getPath().startsWith("file:///android_asset/")

        // calculating the coefficient for converting coordinates
        val convertCoefficient = canvasWidth.toFloat() / pageWidth
        val initBounds = RectF(
            styleFile.getLeft() * convertCoefficient,
            styleFile.getTop() * convertCoefficient,
            styleFile.getRight() * convertCoefficient,
            styleFile.getBottom() * convertCoefficient
        )
        // If the style rectangle is empty, the layer falls back to the whole canvas.
        if (initBounds.isEmpty) initBounds[0f, 0f, canvasWidth.toFloat()] = canvasHeight.toFloat()
        val path = PhotoPath.create(styleFile.getPath() + styleFile.getFileName(), styleFile.getUri())

        val resource = findResource(context, styleFile, f_asset)
        // The bitmap is loaded using the larger canvas side as the size limit.
        val bitmap = BitmapLoader.load(path, canvasWidth.coerceAtLeast(canvasHeight))

        // set bitmap
        setBitmap(bitmap)
        setScale(1.0f)
        // A missing resource leaves an id of 0.
        setResourceId(resource?.id ?: 0)
        setRotation(styleFile.getAngle())
        setShadowLevel(styleFile.getShadowLevel())
        setColor(styleFile.getShadowColor())
        setAlpha(styleFile.getShadowAlpha())

        offsetX = styleFile.getShadowOffsetX()
        offsetY = styleFile.getShadowOffsetY()

        if (getBitmap() != null) {
            // rescale to fit layout
            val scale = initBounds.width() / getBitmap()!!.width
            setScale(scale)
            setWidth(getBitmap()!!.width)
            setHeight(getBitmap()!!.height)
            // The original rectangle takes the bitmap's pixel size. Every later matrix build
            // starts from this rectangle.
            getOriginalRect().set(0f, 0f, getWidth().toFloat(), getHeight().toFloat())

            setTranslateX(0)
            setTranslateY(0)
            updateMatrix()

            // translate to the position given by the style
            setTranslateX((initBounds.left - bounds.left).toInt())
            setTranslateY((initBounds.top - bounds.top).toInt())

            updateMatrix()
            updateRotatedRect()
            updateHandles()
        }
    }

    /**
     * Because of short-circuiting, handleTouchHelper runs only when no handle or layer hit is
     * found. Running it can start a helper drag.
     */
    override fun onTouchIntercept(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        return (topLeftHandle.contains(x, y)
                || topRightHandle.contains(x, y)
                || bottomLeftHandle.contains(x, y)
                || bottomRightHandle.contains(x, y)
                || rotatedRect.contains(x, y)
                || handleTouchHelper(event))
    }

    /**
     * The detector's angle is subtracted from the rotation. The helper is released before the
     * geometry update and prepared after it, and then the offsets are recomputed from its new
     * place.
     */
    override fun onRotate(rotationDetector: RotationGestureDetector): Boolean {
        releaseTouchHelper()
        setRotation(getRotation() - rotationDetector.getAngle())
        updateMatrix()
        updateRotatedRect()
        updateHandles()
        prepareTouchHelper()
        updateTouchHelper()
        return true
    }

    /**
     * The hit test uses the pointer that triggered the action, against the handles from the last
     * updateHandles.
     */
    override fun hasTouchOnHandle(event: MotionEvent): Boolean {
        val actionIndex = event.actionIndex
        val touchX = event.getX(actionIndex)
        val touchY = event.getY(actionIndex)

        return hitsDiagonalA(touchX, touchY) || hitsDiagonalB(touchX, touchY)
    }

    override fun onTouch(event: MotionEvent): Boolean {
        if (handleTouchHelper(event)) {
            return true
        }

        // Every event not consumed by the shadow helper also goes to the rotation detector.
        rotationDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (event.pointerCount == 2) {
                    // This stores the pointer index from actionIndex, and getX uses it directly.
                    secondPointerId = event.actionIndex
                    pointerStartX = event.getX(secondPointerId)
                    pointerStartY = event.getY(secondPointerId)
                    pinching = true
                    scale = getScale()
                }
            }

            // When one of two fingers lifts, the remaining finger's position becomes lastTouch, so
            // the drag continues without a jump.
            MotionEvent.ACTION_POINTER_UP -> if (event.pointerCount == 2) {
                pinching = false
                if (event.actionIndex == secondPointerId) {
                    val newIndex = if (activePointerId > -1 && activePointerId < event.pointerCount) {
                        activePointerId
                    } else {
                        0
                    }
                    lastTouchX = event.getX(newIndex)
                    lastTouchY = event.getY(newIndex)
                } else {
                    activePointerId = secondPointerId
                    lastTouchX = event.getX(secondPointerId)
                    lastTouchY = event.getY(secondPointerId)
                }
            }

            MotionEvent.ACTION_DOWN -> {
                activePointerId = event.actionIndex
                lastTouchX = event.getX(activePointerId)
                lastTouchY = event.getY(activePointerId)
                // The rectangle and handles are rebuilt before hit-testing, because other calls
                // may have changed the geometry since the last touch. The checks run in order:
                // scale diagonal, rotate diagonal, then inside the layer.
                updateRotatedRect()
                updateHandles()
                if (hitsDiagonalB(lastTouchX, lastTouchY)) {
                    scaling = true
                    scale = getScale()
                    startTouchX = lastTouchX
                    startTouchY = lastTouchY
                } else if (hitsDiagonalA(lastTouchX, lastTouchY)) {
                    rotating = true
                    startRotation = getRotation()
                    startTouchX = lastTouchX
                    startTouchY = lastTouchY
                } else if (rotatedRect.contains(lastTouchX, lastTouchY)) {
                    startTouchX = lastTouchX
                    startTouchY = lastTouchY
                }
            }

            MotionEvent.ACTION_MOVE -> {
                GridPainter.show()
                // The branch order is pinch, then corner scale, then rotation, then drag. The
                // pinch reference length runs from the first finger's down point to the second
                // finger's down point and stays fixed for the whole pinch.
                if (pinching && event.pointerCount == 2) {
                    if (activePointerId > -1
                        && activePointerId < event.pointerCount
                        && secondPointerId > -1
                        && secondPointerId < event.pointerCount
                    ) {
                        val lastPointerLength = sqrt(
                            (lastTouchX - pointerStartX).toDouble().pow(2.0) + (lastTouchY - pointerStartY).toDouble().pow(2.0)
                        ).toFloat()

                        val currentPointersLength = sqrt(
                            (event.getX(activePointerId) - event.getX(secondPointerId)).toDouble().pow(2.0) +
                                    (event.getY(activePointerId) - event.getY(secondPointerId)).toDouble().pow(2.0)
                        ).toFloat()

                        setScale(computeScale(currentPointersLength, lastPointerLength, scale))
                        transformed = true
                    }
                } else if (scaling) {
                    // if scaling
                    val startTouchLength = sqrt(
                        (lastTouchX - bounds.centerX()).toDouble().pow(2.0) + (lastTouchY - bounds.centerY()).toDouble().pow(2.0)
                    ).toFloat()

                    val currentTouchLength = sqrt(
                        (event.x - bounds.centerX()).toDouble().pow(2.0) + (event.y - bounds.centerY()).toDouble().pow(2.0)
                    ).toFloat()

                    setScale(computeScale(currentTouchLength, startTouchLength, scale))
                } else if (rotating) {
                    // if rotating
                    val currentAngle = -(rotationDetector.angleBetweenLines(
                        bounds.centerX(),
                        bounds.centerY(),
                        startTouchX,
                        startTouchY,
                        bounds.centerX(),
                        bounds.centerY(),
                        event.x,
                        event.y
                    ) - startRotation)
                    setRotation(currentAngle)
                } else if (!pinching) {
                    val dx = (lastTouchX - event.x).toInt()
                    val dy = (lastTouchY - event.y).toInt()
                    setTranslateX(getTranslateX() - dx)
                    setTranslateY(getTranslateY() - dy)
                    lastTouchX = event.x
                    lastTouchY = event.y
                    transformed = true
                }
                // After every move branch, the chain is rebuilt and the shadow helper is moved
                // along with the layer.
                updateMatrix()
                updateRotatedRect()
                updateHandles()
                updateHelperPosition()
            }

            MotionEvent.ACTION_UP -> {
                // The final rectangle is stored as the last bounds before the gesture flags are
                // cleared.
                getLastBounds().set(touchBounds)
                GridPainter.hide()
                pinching = false
                scaling = false
                rotating = false
                touchHandled = false
                transformed = false
            }
        }

        return true
    }

    override fun setAnimation(a: Animation?) {
        // A null argument clears the animation. Otherwise a new Animation is built from the given
        // one.
        animation = a?.let { Animation(it) }
    }

    override fun restoreFromCookie(cookie: PhotoCookie) {
        setRotation(cookie.getAngle())
        val initRect = if (cookie.hasBounds()) cookie.getBounds() else cookie.getDefaultBounds()
        // Cookie bounds are fractions of the canvas. Example: left 0.1 on a 1000 px canvas gives
        // 100.
        bounds[initRect.left * canvasWidth, initRect.top * canvasHeight, initRect.right * canvasWidth] = initRect.bottom * canvasHeight
        var oldCenter = Pair(bounds.centerX(), bounds.centerY())
        setScale(cookie.getScale())
        val initBounds = RectF(bounds)

        matrix.reset()
        // The target rectangle is shrunk by 1/scale around its center, and its left and top become
        // the translation. The center drift between that result and the target is then added.
        // Example: target 100..500 at scale 2 shrinks to 200..400. An original width of 200 scaled
        // about its center gives −100..300, and adding 200 gives 100..500, with no drift.
        matrix.preScale(1 / getScale(), 1 / getScale(), initBounds.centerX(), initBounds.centerY())
        matrix.mapRect(initBounds)

        setTranslateX(initBounds.left.toInt())
        setTranslateY(initBounds.top.toInt())
        updateMatrix()
        var newCenter = Pair(bounds.centerX(), bounds.centerY())
        setTranslateX(getTranslateX() + (oldCenter.first - newCenter.first).toInt())
        setTranslateY(getTranslateY() + (oldCenter.second - newCenter.second).toInt())

        updateMatrix()

        setShadowLevel(cookie.getShadowLevel())
        setColor(cookie.getShadowColor())
        setAlpha(cookie.getShadowAlpha())

        // set offsets
        offsetX = cookie.getShadowOffsetX()
        offsetY = cookie.getShadowOffsetY()

        updateRotatedRect()
        updateHandles()
    }

    override fun draw(canvas: Canvas, showHelpers: Boolean, drawMask: Boolean, showAnimation: Boolean, showPreloader: Boolean) {
        val anim = animation
        // The plain draw is used when animation is disabled, absent, NONE, or at progress 1. A
        // progress of −1 draws nothing. Any other progress draws through AnimationDrawer without
        // the mask and borders.
        if (!isAnimationEnabled() || anim == null || anim.getType() == AnimationType.NONE || anim.getProgress() == 1f) {
            drawContent(canvas, showHelpers, drawMask, showAnimation)
        } else if (anim.getProgress() != -1f) {
            AnimationDrawer.draw(
                anim,
                anim.getProgress(),
                canvas,
                rotatedBounds
            ) { canv -> drawContent(canv, showHelpers, false, false) }
        }
    }

    /**
     * This only stores the sizes. The layer geometry is not recomputed here.
     */
    override fun setPageSize(canvasWidth: Int, canvasHeight: Int, pageWidth: Int) {
        this.canvasWidth = canvasWidth
        this.canvasHeight = canvasHeight
        this.pageWidth = pageWidth
    }

    /**
     * The CLEAR mode affects only the bitmap, which uses the base paint. The shadow paint keeps
     * its own mode.
     */
    override fun drawWithClear(canvas: Canvas, drawHelper: Boolean, drawMask: Boolean, isAnimated: Boolean, showPreloader: Boolean) {
        getPaint().xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        draw(canvas, drawHelper, drawMask, isAnimated)
        getPaint().xfermode = null
    }

    fun centerHorizontally() {
        releaseTouchHelper()
        // The half width uses Int division. Example: canvas 1080 and a bounds center of 300 shift
        // the layer 240 px.
        setTranslateX(getTranslateX() + (canvasWidth / 2 - bounds.centerX()).toInt())
        updateMatrix()
        updateRotatedRect()
        updateHandles()
        prepareTouchHelper()
        invalidate()
    }

    override fun invalidate() {
        // The change mark is set before observers are notified.
        setChanged()
        notifyObservers()
    }

    fun centerVertically() {
        releaseTouchHelper()
        setTranslateY(getTranslateY() + (canvasHeight / 2 - bounds.centerY()).toInt())
        updateMatrix()
        updateRotatedRect()
        updateHandles()
        prepareTouchHelper()
        invalidate()
    }

    override fun getAnimation(): Animation? {
        return animation
    }

    /**
     * Alignment uses rotatedBounds, so a rotated layer aligns by the box from rotatedRect. Example
     * for TOP_TO_BOTTOM: a target bottom of 300 and a current top of 120 shift the layer by +180.
     * Types not listed cause no move, but the layer is still rebuilt and redrawn.
     */
    fun alignTo(rectF: RectF, alignType: AlignType) {
        releaseTouchHelper()
        when (alignType) {
            AlignType.TOP_TO_TOP -> {
                setTranslateY(getTranslateY() + (rectF.top - rotatedBounds.top).toInt())

            }

            AlignType.TOP_TO_BOTTOM -> {
                setTranslateY(getTranslateY() + (rectF.bottom - rotatedBounds.top).toInt())
            }

            AlignType.BOTTOM_TO_BOTTOM -> {
                setTranslateY(getTranslateY() + (rectF.bottom - rotatedBounds.bottom).toInt())
            }

            AlignType.BOTTOM_TO_TOP -> {
                setTranslateY(getTranslateY() + (rectF.top - rotatedBounds.bottom).toInt())
            }

            AlignType.RIGHT_TO_RIGHT -> {
                setTranslateX(getTranslateX() + (rectF.right - rotatedBounds.right).toInt())
            }

            AlignType.RIGHT_TO_LEFT -> {
                setTranslateX(getTranslateX() + (rectF.left - rotatedBounds.right).toInt())
            }

            AlignType.LEFT_TO_LEFT -> {
                setTranslateX(getTranslateX() + (rectF.left - rotatedBounds.left).toInt())
            }

            AlignType.LEFT_TO_RIGHT -> {
                setTranslateX(getTranslateX() + (rectF.right - rotatedBounds.left).toInt())
            }

            AlignType.VERTICAL_CENTER -> {
                setTranslateY(getTranslateY() + (rectF.centerY() - rotatedBounds.centerY()).toInt())
            }

            AlignType.HORIZONTAL_CENTER -> {
                setTranslateX(getTranslateX() + (rectF.centerX() - rotatedBounds.centerX()).toInt())
            }

            else -> {
            }
        }
        updateMatrix()
        updateRotatedRect()
        updateHandles()
        prepareTouchHelper()
        invalidate()
    }

    override fun getAnimationDelay(): Int {
        // This returns 0 when no animation is set.
        return animation?.getDelay() ?: 0
    }

    /**
     * This is built fresh on each read, so it reflects the last updateRotatedRect.
     */
    override val rotatedBounds: RectF
        get() = rotatedRect.toRectF()

    val touchHelper_: ShadowTouchHelper
        get() = touchHelper

    fun getAlpha(): Int = alpha

    fun getColor(): Int = color

    fun getShadowLevel(): Int = shadowLevel

    fun getOffsetX(): Float = offsetX

    fun getOffsetY(): Float = offsetY

    fun isShiftMenuOpened(): Boolean = shiftMenuOpened

    /**
     * This changes which borders drawContent draws, but it does not trigger a redraw.
     */
    override fun setShiftMenuOpened(opened: Boolean) {
        shiftMenuOpened = opened
    }

}
