/*
 * Shows a photo behind a dashed grid whose shape comes from mode and orientation, and lets the
 * user pan with one finger and pinch-zoom with two. loadPhoto decodes and rotates the bitmap, and
 * updateLayout then derives the grid aspect ratio, a base scale that covers the grid, centring
 * offsets and pan limits. onDraw builds the matrix from base scale, offsets, zoom and pan.
 * drawGrid centres the grid and dims everything outside it. getCookie exports the framing, so
 * loadPhoto must succeed before the cookie is read.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.Vector2D
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.ExifOrientationUtils
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.PresetKeyResolver
import cookie.GridSplitCookie

class GridSplitImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var photoPath: PhotoPath? = null
    private var bitmap: Bitmap? = null
    private var bitmapWidth = 0
    private var bitmapHeight = 0

    /**
     * Only 0 and 1 are distinguished; with 1 the grid is wider than tall. Zoom and pan reset
     * before updateLayout, so the new pan limits are computed for zoom 1 and pan 0 already lies
     * inside them.
     */
    var orientation = 1
        set(value) {
            field = value
            zoom = 1f
            panY = 0f
            panX = 0f
            updateLayout()
            invalidate()
        }

    /**
     * Selects the grid as columns by rows: 0 is 2x1 or 1x2, 1 is 3x1 or 1x3, 2 is 2x2, 3 is 3x2 or
     * 2x3 and 4 is 3x3, with orientation choosing between each pair.
     */
    var mode = 1
        set(value) {
            field = value
            zoom = 1f
            panX = 0f
            panY = 0f
            updateLayout()
            invalidate()
        }

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gridPaint = Paint().apply {
        strokeWidth = context.resources.getDimensionPixelSize(R.dimen.gridLineWidth).toFloat()
        color = Color.WHITE
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(5f, 5f), 0f)
    }
    /**
     * Black at alpha 110, drawn over the areas outside the grid.
     */
    private val overlayPaint = Paint().apply {
        setARGB(110, 0, 0, 0)
    }

    private val matrix = Matrix()
    private val lineWidth = context.resources.getDimensionPixelSize(R.dimen.gridLineWidth)
    /**
     * Base scale that makes the bitmap cover the grid at zoom 1; offsetX and offsetY centre the
     * scaled bitmap in the view.
     */
    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    private var aspectRatio = 1f
    private var zoom = 1f
    private var panX = 0f
    private var panY = 0f
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Half the amount by which the zoomed bitmap exceeds the grid on each axis; pan is kept within
     * plus or minus these values.
     */
    private var maxPanX = 0f
    private var maxPanY = 0f
    private var pointerIndex1 = -1
    private var pointerIndex2 = -1
    private var secondPointerX = 0f
    private var secondPointerY = 0f
    private var isZooming = false
    private var prevVector = Vector2D(0f, 0f)
    private var currVector = Vector2D(0f, 0f)

    init {
        // The dashed path effect needs software rendering
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * For poster images a key from PresetKeyResolver goes to the loader, otherwise null. Returns
     * false when no bitmap results; photoPath is kept even then. Width and height are read after
     * the EXIF rotation (missing info means 0 degrees), so layout uses the upright size. Zoom and
     * pan are not reset, so clampPan trims any existing pan to the new limits.
     */
    fun loadPhoto(photoPath: PhotoPath): Boolean {
        this.photoPath = photoPath
        val rotation = ExifOrientationUtils.getOrientationInfo(photoPath)
        val cipher = if (PresetKeyResolver.isPosterImage(photoPath)) {
            PresetKeyResolver.getCurrentStyleKey()
        } else {
            null
        }
        bitmap = BitmapUtils.loadFittedBitmap(photoPath, cipher, 0)
        bitmap?.let {
            val rot = rotation?.rotation ?: 0
            bitmap = BitmapUtils.rotateBitmap(it, rot)
            bitmapWidth = bitmap!!.width
            bitmapHeight = bitmap!!.height
            updateLayout()
            clampPan()
            return true
        }
        return false
    }

    /**
     * Pan becomes a fraction of the bitmap size. For example, panY 45 at scale 0.27 with a bitmap
     * height of 3000 gives 45 / 0.27 / 3000, about 0.056. The !! on photoPath throws unless
     * loadPhoto ran first.
     */
    fun getCookie() = GridSplitCookie(
        photoPath!!,
        orientation,
        mode,
        zoom,
        panX / scale / bitmapWidth,
        panY / scale / bitmapHeight
    )

    override fun onDraw(canvas: Canvas) {
        bitmap?.let {
            // Base scale and centring come first, then zoom about the view centre. Pan is applied
            // last, so panX and panY are in screen pixels.
            matrix.reset()
            matrix.postScale(scale, scale)
            matrix.postTranslate(offsetX, offsetY)
            matrix.postScale(zoom, zoom, width / 2f, height / 2f)
            matrix.postTranslate(panX, panY)
            canvas.drawBitmap(it, matrix, bitmapPaint)
            drawGrid(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Measured size feeds every layout value, so scale, offsets and pan limits are recomputed
        // here.
        updateLayout()
    }

    /**
     * Every event is consumed and triggers a redraw, even when nothing is loaded.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (bitmap == null) return true
        if (bitmap!!.isRecycled) return true
        if (event == null) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pointerIndex1 = event.actionIndex
                lastTouchX = event.getX(pointerIndex1)
                lastTouchY = event.getY(pointerIndex1)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Zooming starts only when exactly two fingers are down.
                if (event.pointerCount == 2) {
                    pointerIndex2 = event.actionIndex
                    secondPointerX = event.getX(pointerIndex2)
                    secondPointerY = event.getY(pointerIndex2)
                    isZooming = true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Zoom follows the change in finger distance, damped by half. For example, 200 to
                // 220 pixels gives a ratio of 1.1, and zoom 1 becomes 1.05. Only values strictly
                // between 1 and 5 are taken; otherwise the stored positions still advance.
                if (isZooming && event.pointerCount == 2 && pointerIndex1 > -1 && pointerIndex1 < event.pointerCount && pointerIndex2 > -1 && pointerIndex2 < event.pointerCount) {
                    prevVector.posX = lastTouchX - secondPointerX
                    prevVector.posY = lastTouchY - secondPointerY
                    lastTouchX = event.getX(pointerIndex1)
                    lastTouchY = event.getY(pointerIndex1)
                    secondPointerX = event.getX(pointerIndex2)
                    secondPointerY = event.getY(pointerIndex2)
                    currVector.posX = lastTouchX - secondPointerX
                    currVector.posY = lastTouchY - secondPointerY
                    val ratio = (currVector.length() / prevVector.length()).toFloat()
                    val newZoom = zoom + (ratio - 1) / 2
                    if (newZoom > 1f && newZoom < 5f) {
                        zoom = newZoom
                        updateMaxPan()
                        clampPan()
                    }
                } else if (!isZooming) {
                    // A one-finger drag reads pointer 0, truncates the delta to whole pixels and
                    // subtracts it in panBy, so the image follows the finger.
                    val x = event.x
                    val y = event.y
                    panBy((lastTouchX - x).toInt(), (lastTouchY - y).toInt())
                    lastTouchX = x
                    lastTouchY = y
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // When one of two fingers lifts, the remaining finger becomes pointer 1 and its
                // position the new drag origin.
                if (event.pointerCount == 2) {
                    isZooming = false
                    if (event.actionIndex == pointerIndex2) {
                        lastTouchX = event.getX(pointerIndex1)
                        lastTouchY = event.getY(pointerIndex1)
                    } else {
                        pointerIndex1 = pointerIndex2
                        lastTouchX = event.getX(pointerIndex2)
                        lastTouchY = event.getY(pointerIndex2)
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                isZooming = false
            }
        }
        invalidate()
        return true
    }

    private fun panBy(dx: Int, dy: Int) {
        panX -= dx
        panY -= dy
        clampPan()
    }

    /**
     * Keeps the grid covered: the bitmap and the grid are both centred in the view, so moving at
     * most maxPanX or maxPanY leaves no gap.
     */
    private fun clampPan() {
        if (panX > maxPanX) panX = maxPanX else if (panX < -maxPanX) panX = -maxPanX
        if (panY > maxPanY) panY = maxPanY else if (panY < -maxPanY) panY = -maxPanY
    }

    private fun drawGrid(canvas: Canvas) {
        // If the grid is relatively wider than the view it spans the full width, and a cell is the
        // width divided by the column count; otherwise it is the height divided by the row count.
        // For example, a 1080x1920 view in mode 3 with orientation 1 gives 1080 / 3 = 360.
        val viewRatio = measuredWidth.toFloat() / measuredHeight
        val cellSize = if (aspectRatio > viewRatio) {
            measuredWidth / when {
                (mode == 1 || mode == 0) && orientation == 0 -> 1f
                mode == 3 && orientation == 0 || mode == 2 || mode == 0 && orientation == 1 -> 2f
                else -> 3f
            }
        } else {
            measuredHeight / when {
                (mode == 1 || mode == 0) && orientation == 1 -> 1f
                mode == 3 && orientation == 1 || mode == 2 || mode == 0 && orientation == 0 -> 2f
                else -> 3f
            }
        }
        var xOffset = 0
        var yOffset = 0

        // xOffset and yOffset are the column and row counts matching the mode and orientation
        // table.
        when {
            mode == 4 -> {
                xOffset = 3; yOffset = 3
            }
            mode == 3 && orientation == 1 -> {
                xOffset = 3; yOffset = 2
            }
            mode == 1 && orientation == 1 -> {
                xOffset = 3; yOffset = 1
            }
            mode == 3 && orientation == 0 -> {
                xOffset = 2; yOffset = 3
            }
            mode == 1 && orientation == 0 -> {
                xOffset = 1; yOffset = 3
            }
            mode == 0 && orientation == 1 -> {
                xOffset = 2; yOffset = 1
            }
            mode == 0 && orientation == 0 -> {
                xOffset = 1; yOffset = 2
            }
            mode == 2 -> {
                xOffset = 2; yOffset = 2
            }
        }

        // The grid is centred. In the 1080x1920 example it is 1080 by 720, so yStart is 600 and
        // yEnd is 1320.
        val width = xOffset * cellSize
        var xStart = (canvas.width - width) / 2
        var xEnd = (canvas.width + width) / 2
        val heigth = yOffset * cellSize
        var yStart = (canvas.height - heigth) / 2
        var yEnd = (canvas.height + heigth) / 2

        // Outer lines are pulled in by lineWidth so their strokes stay inside the view.
        if (xStart < lineWidth) xStart = lineWidth.toFloat()
        if (yStart < lineWidth) yStart = lineWidth.toFloat()
        if (xEnd > canvas.width - lineWidth) xEnd = canvas.width - lineWidth.toFloat()
        if (yEnd > canvas.height - lineWidth) yEnd = canvas.height - lineWidth.toFloat()

        // Each column and row line is a dark stroke plus a light stroke lineWidth further in. The
        // loops draw only the left and top edges of each cell.
        for (i in 0 until xOffset) {
            gridPaint.setARGB(200, 50, 50, 50)
            canvas.drawLine(xStart + i * cellSize, yStart, xStart + i * cellSize, yEnd, gridPaint)
            gridPaint.setARGB(200, 255, 255, 255)
            canvas.drawLine(xStart + i * cellSize + lineWidth, yStart, xStart + i * cellSize + lineWidth, yEnd, gridPaint)
        }
        for (i in 0 until yOffset) {
            gridPaint.setARGB(200, 50, 50, 50)
            canvas.drawLine(xStart, yStart + i * cellSize, xEnd, yStart + i * cellSize, gridPaint)
            gridPaint.setARGB(150, 255, 255, 255)
            canvas.drawLine(xStart, yStart + i * cellSize + lineWidth, xEnd, yStart + i * cellSize + lineWidth, gridPaint)
        }
        // The right and bottom borders come after the loops, with the light stroke placed
        // lineWidth inward.
        gridPaint.setARGB(200, 50, 50, 50)
        canvas.drawLine(xEnd, yStart, xEnd, yEnd, gridPaint)
        canvas.drawLine(xStart, yEnd, xEnd, yEnd, gridPaint)
        gridPaint.setARGB(150, 255, 255, 255)
        canvas.drawLine(xEnd - lineWidth, yStart, xEnd - lineWidth, yEnd, gridPaint)
        canvas.drawLine(xStart, yEnd - lineWidth, xEnd, yEnd - lineWidth, gridPaint)

        // Only the two bands on the axis the grid does not fill are dimmed.
        if (aspectRatio > viewRatio) {
            canvas.drawRect(0f, 0f, canvas.width.toFloat(), yStart, overlayPaint)
            canvas.drawRect(0f, yEnd, canvas.width.toFloat(), canvas.height.toFloat(), overlayPaint)
        } else {
            canvas.drawRect(0f, 0f, xStart, canvas.height.toFloat(), overlayPaint)
            canvas.drawRect(xEnd, 0f, canvas.width.toFloat(), canvas.height.toFloat(), overlayPaint)
        }
    }

    private fun updateLayout() {
        if (bitmap == null) return
        // Columns divided by rows for the mode; modes 2 and 4 and any other value give 1.
        aspectRatio = when (mode) {
            0 -> if (orientation == 1) 2f else 0.5f
            1 -> if (orientation == 1) 3f else 0.33333334f
            3 -> if (orientation == 1) 1.5f else 0.6666667f
            else -> 1f
        }
        val viewRatio = measuredWidth.toFloat() / measuredHeight
        val bitmapRatio = bitmapWidth.toFloat() / bitmapHeight
        // Cover fit. With the grid at full width, a bitmap proportionally taller than the grid is
        // scaled to the view width, otherwise to the grid height; the other branch mirrors this.
        // For example, a 4000x3000 bitmap in a 1080x720 grid uses 1080 / 4000 = 0.27, giving
        // 1080x810.
        scale = if (aspectRatio > viewRatio) {
            if (aspectRatio >= bitmapRatio) {
                measuredWidth / bitmapWidth.toFloat()
            } else {
                (measuredWidth / aspectRatio) / bitmapHeight.toFloat()
            }
        } else {
            if (aspectRatio <= bitmapRatio) {
                measuredHeight / bitmapHeight.toFloat()
            } else {
                (measuredHeight * aspectRatio) / bitmapWidth.toFloat()
            }
        }
        offsetX = (measuredWidth - bitmapWidth * scale) / 2
        offsetY = (measuredHeight - bitmapHeight * scale) / 2
        updateMaxPan()
    }

    private fun updateMaxPan() {
        var gridW: Float; var gridH: Float
        if (aspectRatio > measuredWidth.toFloat() / measuredHeight) { gridW = measuredWidth.toFloat();gridH = gridW / aspectRatio
        } else { gridH = measuredHeight.toFloat();gridW = gridH * aspectRatio}
        // In that example maxPanX is 0 and maxPanY is (810 - 720) / 2 = 45 at zoom 1; a larger
        // zoom widens both limits.
        maxPanX = (bitmapWidth * scale * zoom) / 2 - gridW / 2
        maxPanY = (bitmapHeight * scale * zoom) / 2 - gridH / 2
    }

    companion object
}
