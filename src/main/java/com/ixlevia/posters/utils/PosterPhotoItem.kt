/*
 * Places a free photo on a poster layer. hitRect, scale and the translation give displayRect, and
 * offsetX turns it about its centre both when drawn and when hit-tested. onTouchUp picks one mode
 * on the first finger (lamp, corner scale, corner turn or move) or on the second finger (pinch),
 * and applies that mode on each move. Every change recomputes displayRect through update() and,
 * while the lamp is shown, puts the lamp back opposite the shadow. applyMask and applyCookie both
 * rebuild the placement from stored values, clearing the translation.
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
import app.context.StudioLib
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationDrawer
import com.ixlevia.posters.ui.animation.AnimationType
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sqrt

/**
 * The free photo of a PhotoLayer (the job LayerFreePhotoDelegate does on its own base): the photo is
 * moved, pinched, scaled from the top-left/bottom-right corners and turned from the other two, with
 * a drop shadow whose offset a lamp handle sets. hitRect is the unscaled rect, offsetX the angle.
 */
class PosterPhotoItem(
    private val context: Context,
    private var width: Int,
    private var height: Int,
    private var pageWidth: Int
) : BaseLayer(context) {

    /** Shadow alpha, color, blur level (percent) and offsets (fractions of the photo size). */
    var alpha = 255
    /**
     * Shadow colour, drawn with alpha as its own transparency.
     */
    var color = Color.BLACK
    /**
     * Zero turns the shadow off entirely; see drawContent.
     */
    var shadowBlur = 0
    /**
     * An offset of 0.05 on a 200 px wide photo shifts the shadow by 10 px in the photo's turned
     * frame.
     */
    var shadowOffsetX = 0f
    var shadowOffsetY = 0f

    /** While picking a color from the photo, touches do not transform it. */
    var colorPickerMode = false

    /** The handle that places the shadow; shown while enabled. */
    val lamp = Lamp()

    /**
     * Its position is in view pixels, already turned with the photo.
     */
    class Lamp {
        var isEnabled = false
        val position = PointF()
    }

    /**
     * getLayerType returns this animation's duration.
     */
    override var animation: Animation? = null
    private var shiftMenuOpened = false

    /**
     * hitRect scaled about its own centre and then translated. It is never turned; offsetX is
     * applied separately.
     */
    private val displayRect = RectF()
    private val matrix = Matrix()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val handleRadius = context.resources.displayMetrics.density * 24
    /**
     * Chosen when a finger goes down and used by every move until the fingers go up.
     */
    private var mode = NONE
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Values at gesture start, so each move is computed from the start and not from the last step.
     */
    private var startScale = 1f
    private var startRotation = 0f
    private var startDistance = 0f
    private var startAngle = 0f

    private fun update() {
        // preScale about the hitRect centre, then postTranslate: a hitRect spanning 100..300 at
        // scale 2 becomes 0..400, and translateX = 50 moves it to 50..450.
        displayRect.set(hitRect)
        matrix.reset()
        matrix.preScale(scale, scale, hitRect.centerX(), hitRect.centerY())
        matrix.postTranslate(translateX, translateY)
        matrix.mapRect(displayRect)
    }

    /** The four corners of the turned rect: top-left, top-right, bottom-right, bottom-left. */
    private fun corners(): FloatArray {
        // The corners of the unturned rect, turned below by offsetX about its centre, stored as x,
        // y pairs.
        val points = floatArrayOf(
            displayRect.left, displayRect.top, displayRect.right, displayRect.top,
            displayRect.right, displayRect.bottom, displayRect.left, displayRect.bottom
        )
        Matrix().apply { setRotate(offsetX, displayRect.centerX(), displayRect.centerY()) }.mapPoints(points)
        return points
    }

    private fun cornerAt(x: Float, y: Float): Int {
        val points = corners()
        // The first corner within the radius wins.
        return (0 until 4).firstOrNull { hypot(points[it * 2] - x, points[it * 2 + 1] - y) <= handleRadius } ?: -1
    }

    private fun containsPoint(x: Float, y: Float): Boolean {
        val point = floatArrayOf(x, y)
        // The inverse turn puts the point into the unturned rect's frame.
        Matrix().apply { setRotate(-offsetX, displayRect.centerX(), displayRect.centerY()) }.mapPoints(point)
        return displayRect.contains(point[0], point[1])
    }

    /**
     * A hidden lamp is never hit.
     */
    private fun hitsLamp(x: Float, y: Float) = lamp.isEnabled && hypot(lamp.position.x - x, lamp.position.y - y) <= handleRadius

    /** Puts the lamp opposite the shadow: an offset of 0.05 on a 200 px photo is 100 px away. */
    fun syncLampToShadow() {
        // Subtracting puts the lamp opposite the shadow, and dividing by MAX_OFFSET means the
        // largest offset places the lamp a full photo width or height from the centre.
        val point = floatArrayOf(
            displayRect.centerX() - shadowOffsetX * displayRect.width() / MAX_OFFSET,
            displayRect.centerY() - shadowOffsetY * displayRect.height() / MAX_OFFSET
        )
        // Turns the lamp with the photo, so it stays in the right place on a turned photo.
        Matrix().apply { setRotate(offsetX, displayRect.centerX(), displayRect.centerY()) }.mapPoints(point)
        lamp.position.set(point[0], point[1])
    }

    /**
     * The inverse of syncLampToShadow: a lamp 50 px left of the centre on a 200 px wide photo
     * gives shadowOffsetX = 50 * 0.1 / 200 = 0.025. The result is not clamped, so a lamp further
     * away than the photo size gives offsets above MAX_OFFSET.
     */
    private fun moveLamp(x: Float, y: Float) {
        lamp.position.set(x, y)
        val point = floatArrayOf(x, y)
        Matrix().apply { setRotate(-offsetX, displayRect.centerX(), displayRect.centerY()) }.mapPoints(point)
        shadowOffsetX = (displayRect.centerX() - point[0]) * MAX_OFFSET / displayRect.width()
        shadowOffsetY = (displayRect.centerY() - point[1]) * MAX_OFFSET / displayRect.height()
    }

    /**
     * Recomputes displayRect before syncing the lamp, because the lamp is placed from it.
     */
    fun translateBy(dx: Float, dy: Float) {
        translateX += dx
        translateY += dy
        update()
        if (lamp.isEnabled) syncLampToShadow()
        invalidate()
    }

    /**
     * The turn is about the centre, so centring displayRect also centres the turned photo.
     */
    fun centerHorizontally() = translateBy(width / 2f - displayRect.centerX(), 0f)

    fun centerVertically() = translateBy(0f, height / 2f - displayRect.centerY())

    /** Aligns the turned bounds to rectF. */
    fun align(rectF: RectF, alignType: AlignType) {
        // The turned bounds, without the shadow.
        val b = getBoundingRect()
        when (alignType) {
            AlignType.TOP_TO_TOP -> translateBy(0f, rectF.top - b.top)
            AlignType.TOP_TO_BOTTOM -> translateBy(0f, rectF.bottom - b.top)
            AlignType.BOTTOM_TO_BOTTOM -> translateBy(0f, rectF.bottom - b.bottom)
            AlignType.BOTTOM_TO_TOP -> translateBy(0f, rectF.top - b.bottom)
            AlignType.RIGHT_TO_RIGHT -> translateBy(rectF.right - b.right, 0f)
            AlignType.RIGHT_TO_LEFT -> translateBy(rectF.left - b.right, 0f)
            AlignType.LEFT_TO_LEFT -> translateBy(rectF.left - b.left, 0f)
            AlignType.LEFT_TO_RIGHT -> translateBy(rectF.right - b.left, 0f)
            AlignType.VERTICAL_CENTER -> translateBy(0f, rectF.centerY() - b.centerY())
            AlignType.HORIZONTAL_CENTER -> translateBy(rectF.centerX() - b.centerX(), 0f)
        }
    }

    /**
     * Only reports whether the touch hits the photo, a corner or the lamp; no state changes.
     */
    override fun onTouchDown(event: MotionEvent): Boolean =
        containsPoint(event.x, event.y) || cornerAt(event.x, event.y) >= 0 || hitsLamp(event.x, event.y)

    /**
     * Tests the pointer that changed.
     */
    override fun onTouchMove(event: MotionEvent): Boolean =
        cornerAt(event.getX(event.actionIndex), event.getY(event.actionIndex)) >= 0

    override fun onTouchUp(event: MotionEvent): Boolean {
        // Returns false in picker mode so the touch goes elsewhere and the photo stays put.
        if (colorPickerMode) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                // The distance and angle from the centre are taken for SCALE and ROTATE. A pinch
                // replaces them with finger-to-finger values.
                startScale = scale
                startRotation = offsetX
                startDistance = hypot(event.x - displayRect.centerX(), event.y - displayRect.centerY())
                startAngle = angle(displayRect.centerX(), displayRect.centerY(), event.x, event.y)
                val corner = cornerAt(event.x, event.y)
                // The lamp is tested first, so it wins when it lies over the photo. Corners 0 and
                // 2 scale, 1 and 3 turn, and any other touch is a move.
                mode = when {
                    hitsLamp(event.x, event.y) -> LAMP
                    corner == 0 || corner == 2 -> SCALE
                    corner == 1 || corner == 3 -> ROTATE
                    else -> MOVE
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                mode = PINCH
                startScale = scale
                startRotation = offsetX
                startDistance = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
                // The angle of the line from finger 1 to finger 0, the same measure used on each
                // move.
                startAngle = angle(event.getX(1), event.getY(1), event.getX(0), event.getY(0))
            }
            MotionEvent.ACTION_POINTER_UP -> if (mode == PINCH) {
                // The finger left on the screen goes on moving the photo without a jump.
                val index = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(index)
                lastY = event.getY(index)
                mode = MOVE
            }
            MotionEvent.ACTION_MOVE -> {
                when (mode) {
                    MOVE -> {
                        translateX += event.x - lastX
                        translateY += event.y - lastY
                        lastX = event.x
                        lastY = event.y
                    }
                    PINCH -> if (event.pointerCount >= 2) {
                        // With calculate, fingers twice as far apart as at the start give about
                        // 1.41 times the start scale, kept within 0.1..3.
                        scale = calculate(hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)), startDistance, startScale)
                        offsetX = startRotation + angle(event.getX(1), event.getY(1), event.getX(0), event.getY(0)) - startAngle
                    }
                    // The scale follows the finger's distance from the photo centre, which stays
                    // fixed because scaling is about that centre.
                    SCALE -> scale = calculate(hypot(event.x - displayRect.centerX(), event.y - displayRect.centerY()), startDistance, startScale)
                    // Adds the change in the finger's angle around the centre to the start angle.
                    ROTATE -> offsetX = startRotation + angle(displayRect.centerX(), displayRect.centerY(), event.x, event.y) - startAngle
                    LAMP -> moveLamp(event.x, event.y)
                }
                // True while the photo is moved, pinched, scaled or turned; false for lamp drags.
                isTransformed = mode != LAMP && mode != NONE
                // update comes before syncLampToShadow so the lamp is placed from the new rect.
                update()
                if (lamp.isEnabled && mode != LAMP) syncLampToShadow()
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mode = NONE
                isTransformed = false
            }
        }
        // Every event is consumed unless picker mode is on.
        return true
    }

    private fun angle(x0: Float, y0: Float, x1: Float, y1: Float) =
        Math.toDegrees(atan2((y1 - y0).toDouble(), (x1 - x0).toDouble())).toFloat()

    /** The cookie rect (fractions of the layer) becomes the shown rect at the cookie's scale. */
    override fun applyCookie(cookie: PhotoCookie) {
        // The cookie holds the shown rect as fractions of the layer. Dividing by the scale about
        // its centre gives the hitRect that update scales back: shown 400 px wide at scale 2 gives
        // a 200 px hitRect with the same centre.
        val rect = RectF(cookie.srcRectF.left * width, cookie.srcRectF.top * height, cookie.srcRectF.right * width, cookie.srcRectF.bottom * height)
        scale = cookie.scale
        Matrix().apply { setScale(1 / scale, 1 / scale, rect.centerX(), rect.centerY()) }.mapRect(rect)
        hitRect.set(rect)
        // The stored rect already includes the position, so no translation is added.
        translateX = 0f
        translateY = 0f
        offsetX = cookie.rotateAngle
        shadowOffsetX = cookie.shadowX
        shadowOffsetY = cookie.shadowY
        color = cookie.shadowColor
        alpha = cookie.shadowAlpha
        shadowBlur = cookie.shadowSize
        update()
        if (lamp.isEnabled) syncLampToShadow()
    }

    /** The axis-aligned bounds of the turned photo. */
    override fun getBoundingRect(): RectF = RectF(displayRect).also {
        // The axis-aligned box around the four turned corners.
        Matrix().apply { setRotate(offsetX, displayRect.centerX(), displayRect.centerY()) }.mapRect(it)
    }

    /**
     * The unturned shown rect.
     */
    override fun getContentBounds(): RectF = RectF(displayRect)

    override fun draw(canvas: Canvas, isSelected: Boolean, isSecondarySelected: Boolean, selectForAttach: Boolean, addWithText: Boolean) {
        val anim = animation
        // When this layer is selected and its animation is running (progress is not 1), the frame
        // is drawn through AnimationDrawer without a selection frame, and a progress of -1 draws
        // nothing. This tests the isSelected property, not the parameter.
        if (this.isSelected && anim != null && anim.type != AnimationType.NONE && anim.progress != 1f) {
            if (anim.progress != -1f) {
                AnimationDrawer.draw(anim, anim.progress, canvas, getBoundingRect()) { c -> drawContent(c, false) }
            }
        } else {
            drawContent(canvas, isSelected)
        }
    }

    override fun drawInClearMode(canvas: Canvas, isSelected: Boolean, isSecondarySelected: Boolean, selectForAttach: Boolean, addWithText: Boolean) {
        // Only the photo paint gets CLEAR; the shadow and frame paints keep their modes.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        draw(canvas, isSelected, isSecondarySelected, selectForAttach, addWithText)
        // Resets the mode so normal drawing is unaffected afterwards.
        paint.xfermode = null
    }

    private fun drawContent(canvas: Canvas, showFrame: Boolean) {
        // A hidden layer or a missing bitmap draws nothing.
        if (!isVisible) return
        val bmp = getDisplayBitmap() ?: return
        val save = canvas.save()
        // The shadow and photo are drawn in the turned frame, so they turn together.
        canvas.rotate(offsetX, displayRect.centerX(), displayRect.centerY())
        if (shadowBlur != 0) {
            // The blur is shadowBlur percent of a tenth of the shorter side: 50 on 400x300 is 15.
            val radius = shadowBlur / 100f * 0.1f * min(displayRect.width(), displayRect.height())
            shadowPaint.color = color
            shadowPaint.alpha = alpha
            // Only a positive radius gets a blur mask.
            shadowPaint.maskFilter = if (radius > 0) BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) else null
            canvas.save()
            // Translates within the turned frame, so the shadow direction turns with the photo.
            canvas.translate(shadowOffsetX * displayRect.width(), shadowOffsetY * displayRect.height())
            canvas.drawRect(displayRect, shadowPaint)
            canvas.restore()
        }
        // A null source rect stretches the whole bitmap to displayRect.
        canvas.drawBitmap(bmp, null, displayRect, paint)
        if (showFrame && !shiftMenuOpened) {
            // The frame is hidden while the shift menu is open.
            canvas.drawRect(displayRect, strokePaint)
        }
        canvas.restoreToCount(save)
        // Drawn after the canvas is restored, because the lamp position is already in view pixels.
        if (showFrame && lamp.isEnabled) {
            canvas.drawCircle(lamp.position.x, lamp.position.y, handleRadius / 2, strokePaint)
        }
    }

    /**
     * Returns the animation's duration, or 0 without an animation.
     */
    override fun getLayerType(): Int = animation?.duration ?: 0

    /**
     * Only stores the sizes. displayRect is not recomputed until the next applyMask, applyCookie
     * or transform.
     */
    override fun updateSize(width: Int, height: Int, pageWidth: Int) {
        this.width = width
        this.height = height
        this.pageWidth = pageWidth
    }

    /**
     * Loads the photo at the layer's size and places it on the style's rect (page units), or on the
     * whole layer when the rect is empty. A free photo has no mask, so maskPath is not used.
     */
    override fun applyMask(styleFile: StyleFile, maskPath: Path, maskRotation: Float) {
        val isPreset = styleFile.uri.isEmpty() && styleFile.path.startsWith("file:///android_asset/")
        val uri = PhotoPath.of(styleFile.path + styleFile.name, styleFile.uri)
        // Only a non-poster image on the first page, or in debug mode, is read without a key.
        // Otherwise the first page uses the current style key and later pages use their own page's
        // key.
        val styleKey = if (!PresetKeyResolver.isPosterImage(uri) && (pageIndex == 0 || StudioLib.isDebugMode())) {
            null
        } else if (pageIndex == 0) PresetKeyResolver.getCurrentStyleKey() else PresetKeyResolver.getStyleKey(pageIndex)
        // Decoded to fit the layer size, then turned by the rotation found for the source.
        var decoded = BitmapUtils.decodeSizedBitmap(uri, 0, width, height, false, null, styleKey)
        val rotation = resolvePhotoSource(context, styleFile, isPreset)?.rotation ?: 0
        if (decoded != null && rotation != 0) {
            decoded = BitmapUtils.rotateBitmap(decoded, rotation)
        }
        bitmap = decoded
        renderBitmap = null

        // Page units to layer pixels: a 540 px layer on a 1080 px page gives 0.5, so x1 = 200
        // becomes 100.
        val ratio = width / pageWidth.toFloat()
        val rect = RectF(styleFile.x1 * ratio, styleFile.y1 * ratio, styleFile.x2 * ratio, styleFile.y2 * ratio)
        // An empty style rect places the photo over the whole layer.
        if (rect.isEmpty) rect.set(0f, 0f, width.toFloat(), height.toFloat())
        hitRect.set(rect)
        // With scale 1 and no translation, displayRect equals this rect.
        scale = 1f
        translateX = 0f
        translateY = 0f
        offsetX = styleFile.angle
        shadowOffsetX = styleFile.shadowX
        shadowOffsetY = styleFile.shadowY
        color = styleFile.shadowColor
        alpha = styleFile.shadowAlpha
        shadowBlur = styleFile.shadowSize
        update()
    }

    override fun invalidate() {
        setChanged()
        notifyObservers()
    }

    override fun setShiftMenuOpened(isShiftMenuOpened: Boolean) {
        shiftMenuOpened = isShiftMenuOpened
    }

    /**
     * The gesture modes stored in mode.
     */
    companion object {
        private const val NONE = 0
        private const val MOVE = 1
        private const val PINCH = 2
        private const val SCALE = 3
        private const val ROTATE = 4
        private const val LAMP = 5

        /** The lamp's largest shadow offset, as a fraction of the photo size. */
        private const val MAX_OFFSET = 0.1f

        /**
         * Scale follows the square root of the distance ratio, clamped to 0.1..3: twice the
         * distance from scale 1 gives about 1.41.
         */
        fun calculate(curLength: Float, initLength: Float, lastScale: Float): Float =
            (lastScale * sqrt(curLength / initLength)).coerceIn(0.1f, 3.0f)
    }
}
