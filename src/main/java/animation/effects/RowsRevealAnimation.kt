/*
 * Animates a text component row by row from the bottom up, using one offscreen layer per component
 * UUID that is then drawn onto the target canvas. A frame at progress 0 creates that layer and
 * cuts the text area into row bitmaps, stored bottom row first. Later frames reuse them, and
 * nothing is drawn for a UUID until such a frame has run. On each frame the full text is painted
 * on the layer, the current row slides down out of its slot, and every row below it is erased.
 */
package animation.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.ui.animation.TextAnimationEffect
import java.util.UUID
import kotlin.math.min

object RowsRevealAnimation : TextAnimationEffect {

    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    /**
     * Row slices for each component UUID. After the reverse, index 0 is the bottom row, and an
     * entry is null when its row lies fully above the canvas.
     */
    private val rowBitmaps = mutableMapOf<UUID, MutableList<Bitmap?>>()
    /**
     * Offscreen canvas for each UUID, paired with the bitmap in layerBitmaps. Both are replaced on
     * every progress-0 frame.
     */
    private val layerCanvases = mutableMapOf<UUID, Canvas>()
    private val layerBitmaps = mutableMapOf<UUID, Bitmap>()

    override fun getLabel(context: Context) = context.getString(R.string.text_animation_rows)

    override fun draw(animationBitmap: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint?) {
    }

    override fun drawMask(mask: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint) {
        canvas.drawBitmap(mask, 0f, 0f, paint)
    }

    override fun drawText(
        textComponent: TextEditorComponent,
        animationProgress: Float,
        canvas: Canvas,
        rectF: RectF,
        animationBitmap: Bitmap?
    ) {
        canvas.save()

        // The rotation moves onto the canvas around the component centre, so the row geometry
        // below works unrotated. The component gets its rotation back at the end.
        var rotation = 0f
        if (textComponent.rotation != 0f) {
            rotation = textComponent.rotation
            canvas.rotate(rotation, textComponent.centerX, textComponent.centerY)
            textComponent.rotation = 0f
        }
        val isTextOnPath = textComponent.pathDetails.textPath != null
        val totalLines = if (isTextOnPath) 1 else textComponent.lineCount
        // Row height comes from the path's box for text on a path. If both bounds are known, the
        // measured span is split evenly, so startY 100, endY 400 and 3 lines give 100. Otherwise
        // the line height is used.
        val height = if (isTextOnPath) {
            rectF.height()
        } else if (textComponent.startY >= 0 && textComponent.endY >= 0) {
            (textComponent.endY - textComponent.startY).toFloat() / totalLines
        } else {
            textComponent.lineHeight.toFloat()
        }

        val startY = if (isTextOnPath) rectF.top else textComponent.startY.toFloat()
        val bottomY = if (isTextOnPath) rectF.bottom else textComponent.endY.toFloat()
        val layerWidth = if (isTextOnPath) rectF.width() else canvas.width.toFloat()
        val layerHeight = if (isTextOnPath) rectF.height() else canvas.height.toFloat()

        val step = 1f / totalLines
        // Current row, counted from the bottom. The cap keeps progress 1 in range: with 4 lines,
        // 0.6 / 0.25 = 2.4 gives row 2, and 1.0 gives row 3 rather than 4.
        val line = min(animationProgress / step, (totalLines - 1).toFloat()).toInt()
        val isAutoSizeEnabled = textComponent.isAutoSizeEnabled

        // Auto-size stays off on every frame before the last, so the layout holds still. The saved
        // flag is restored once the text has been drawn.
        if (animationProgress != 1f) {
            textComponent.isAutoSizeEnabled = false
        }

        if (animationProgress == 0f) {
            rowBitmaps[textComponent.uuid]?.clear()
            rowBitmaps[textComponent.uuid] = mutableListOf()

            val bitmap = animationBitmap ?: Bitmap.createBitmap(layerWidth.toInt(), layerHeight.toInt(), Bitmap.Config.ARGB_8888)
            layerBitmaps[textComponent.uuid] = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            layerCanvases[textComponent.uuid] = Canvas(layerBitmaps[textComponent.uuid]!!)

            val leftProgress = if (rectF.left >= 0) rectF.left.toInt() else 0
            // Negative bounds are clamped. The crop starts at x 0, and when the top is above the
            // canvas it starts at the default padding.
            val topProgress = if (startY >= 0) startY.toInt() else BaseTextComponent.DEFAULT_PADDING
            // The crop is limited to the box width and to the height of all rows, so the row
            // slices cut below stay inside it.
            val bitmapToDraw = Bitmap.createBitmap(bitmap, leftProgress, topProgress,
                (bitmap.width - leftProgress).coerceAtMost(rectF.width().toInt()),
                (bitmap.height - topProgress).coerceAtMost((height * totalLines).toInt())
            )

            // Cut one bitmap per text row; rows fully above the canvas get no bitmap
            for (index in 0 until totalLines) {
                if (startY < 0 && startY + height * (index + 1) < 0) {
                    rowBitmaps[textComponent.uuid]?.add(null)
                } else {
                    val top = (index * height).toInt()
                    rowBitmaps[textComponent.uuid]?.add(
                        Bitmap.createBitmap(bitmapToDraw, 0, top, bitmapToDraw.width, min(bitmapToDraw.height - top, height.toInt()))
                    )
                }
            }
            // Reversing makes the list index match the bottom-up row number used when drawing.
            rowBitmaps[textComponent.uuid]?.reverse()
        }
        val layerCanvas = layerCanvases[textComponent.uuid]
        if (layerCanvas != null) {
            layerCanvas.save()
            layerCanvas.drawRect(0f, 0f, layerCanvas.width.toFloat(), layerCanvas.height.toFloat(), clearPaint)
            textComponent.drawContent(layerCanvas)
            textComponent.isAutoSizeEnabled = isAutoSizeEnabled

            val stepOffset = line * step
            // Bottom edge of the current row. With bottomY 400 and height 100, row 1 spans 200 to
            // 300.
            val currentY = bottomY - line * height
            // Emptying the row's slot leaves only its moving copy visible there.
            layerCanvas.drawRect(0f, currentY - height, rectF.right, currentY, clearPaint)
            rowBitmaps[textComponent.uuid]?.get(line)?.let { tmpBitmap ->
                val endProgress = if (line == totalLines - 1) 1f else stepOffset + step
                val progress = computeWindowProgress(stepOffset, endProgress, animationProgress)
                // The copy starts in its own slot and moves down by the window progress times the
                // row height. A null slice draws nothing.
                layerCanvas.drawBitmap(tmpBitmap, rectF.left, bottomY - (line + 1) * height + progress * height, null)
            }
            // Clearing from the row's bottom edge downwards erases whatever has slid out of the
            // slot, along with every row already finished.
            layerCanvas.drawRect(0f, currentY, rectF.right, bottomY + height, clearPaint)
            val layerBitmap = layerBitmaps[textComponent.uuid]
            layerBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }

            layerCanvas.restore()
        }
        textComponent.isAutoSizeEnabled = isAutoSizeEnabled
        if (rotation != 0f) {
            textComponent.rotation = rotation
        }
        canvas.restore()
    }

    /**
     * Maps overall progress into 0..1 within a row's window and returns 0 once the window's end is
     * reached. A window of 0.5 to 0.75 at progress 0.6 gives 0.4. The last row's window ends at 1,
     * so at progress 1 that row sits unshifted.
     */
    private fun computeWindowProgress(startProgress: Float, endProgress: Float, currentProgress: Float): Float {
        return if (currentProgress >= endProgress) {
            0f
        } else {
            val step = 1f / (endProgress - startProgress)
            (currentProgress - startProgress) * step
        }
    }

    fun getBaseDuration() = 1800

    fun getStepDuration() = 100

    /**
     * (1800 + 100) / 2 gives 950 in integer division.
     */
    override fun getDuration() = (getBaseDuration() + getStepDuration()) / 2
}
