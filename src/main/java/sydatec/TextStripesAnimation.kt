/*
 * Reveals a text component strip by strip. The text is drawn into an offscreen layer, the still
 * hidden part of each strip is erased, and the layer is composited onto the target canvas. Each
 * strip fills from its bottom edge upward, and the strips take equal shares of progress one after
 * another. The layer bitmap and canvas are created only on a progress-0 frame and are kept per
 * component UUID in object-level maps, so a run must begin at progress 0 for anything to appear.
 */
package sydatec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.ui.animation.TextAnimationEffect
import java.util.UUID

object TextStripesAnimation : TextAnimationEffect {

    val baseDuration: Int
        get() = 1800

    val extraDuration: Int
        get() = 100

    /**
     * (1800 + 100) / 2 = 950.
     */
    override fun getDuration(): Int =
        (baseDuration + extraDuration) / 2

    // Progress within [start, end], reaching 1 once end is passed
    private fun getSliceProgress(start: Float, end: Float, progress: Float) =
        if (progress >= end) 1f else (progress - start) * (1.0f / (end - start))

    /**
     * CLEAR turns the pixels under the rect transparent. This paint wipes the layer and erases the
     * unrevealed strip parts.
     */
    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    /**
     * Keyed by component UUID so that each text component has its own layer. The entry for a UUID
     * is replaced on each of its progress-0 frames.
     */
    private val layerCanvases = mutableMapOf<UUID, Canvas>()
    private val layerBitmaps = mutableMapOf<UUID, Bitmap>()

    override fun getLabel(context: Context): String = context.getString(R.string.textStripesLabel)

    override fun drawText(
        textComponent: TextEditorComponent,
        progress: Float,
        canvas: Canvas,
        boundingBox: RectF,
        animationBitmap: Bitmap?,
    ) {
        canvas.save()

        // The rotation is used as a rotation angle on the outer canvas. The component draws unrotated
        // into the layer, and the layer is rotated when composited. Rotation is set back below.
        val rotation = textComponent.rotation
        // Moving the rotation to the outer canvas keeps the horizontal strips lined up with the
        // unrotated text lines inside the layer.
        if (rotation != 0f) {
            canvas.rotate(rotation, textComponent.centerX, textComponent.centerY)
            textComponent.rotation = 0f
        }

        val isUnderlined = textComponent.isUnderlined
        // The underline stays hidden on every frame except the final one.
        if (progress != 1f) {
            textComponent.isUnderlined = false
        }
        // A new transparent layer is made here, the same size as animationBitmap.
        if (progress == 0f) {
            // Without animationBitmap, the size comes from the target canvas.
            val layerBitmap = animationBitmap ?: Bitmap.createBitmap(
                canvas.width,
                canvas.height,
                Bitmap.Config.ARGB_8888,
            )
            layerBitmaps[textComponent.uuid] =
                Bitmap.createBitmap(layerBitmap.width, layerBitmap.height, Bitmap.Config.ARGB_8888)
            layerCanvases[textComponent.uuid] = Canvas(layerBitmaps[textComponent.uuid]!!)
        }
        // This is null if no progress-0 frame has run for this UUID, and then nothing is drawn.
        layerCanvases[textComponent.uuid]?.apply {
            save()
            // Wipes the previous frame's pixels before the text is drawn again.
            drawRect(0f, 0f, this.width.toFloat(), this.height.toFloat(), clearPaint)
            textComponent.drawContent(this)
            textComponent.isUnderlined = isUnderlined

            val path = textComponent.pathDetails.textPath
            val isTextOnPath = path != null
            // Text on a path uses one strip over boundingBox. Otherwise there is one strip per
            // line, each lineHeight tall, starting at startY.
            val slicesCount = if (isTextOnPath) 1 else textComponent.lineCount
            val totalStartY = if (isTextOnPath) boundingBox.top else textComponent.startY.toFloat()
            val totalHeight =
                if (isTextOnPath) boundingBox.height() else textComponent.lineHeight.toFloat()
            val step = 1f / slicesCount
            var startStripTop: Float
            var startProgress: Float
            var endProgress: Float
            var startStripHeight: Float

            // Clear the part of each strip that is not revealed yet
            repeat(slicesCount) { i ->
                startProgress = step * i
                // Example with 2 lines, lineHeight 40, startY 100 and progress 0.75. Strip 0 has
                // passed its end of 0.5, so its cleared rect spans 100 to 100 and the strip shows
                // fully. Strip 1 gets slice progress 0.5, so 140 to 160 is cleared and its lower
                // half shows.
                startStripTop = totalStartY + totalHeight * i
                // The last strip's end is pinned to 1. Before a strip's start its slice progress
                // is negative, so the cleared rect runs past the strip's bottom.
                startStripHeight =
                    totalStartY + totalHeight * (i + 1) - getSliceProgress(
                        startProgress,
                        if (i == slicesCount - 1) 1f else startProgress + step,
                        progress,
                    ) * totalHeight
                drawRect(0f, startStripTop, boundingBox.right, startStripHeight, clearPaint)
            }

            layerBitmaps[textComponent.uuid]?.let {
                // The layer is drawn under the outer canvas rotation, which turns the unrotated
                // text to the component's angle.
                canvas.drawBitmap(it, 0f, 0f, null)
            }
            restore()
        }
        // The underline is restored again here because the apply block is skipped when there is no
        // layer canvas.
        textComponent.isUnderlined = isUnderlined

        if (rotation != 0f) {
            textComponent.rotation = rotation
        }
        canvas.restore()
    }

    /**
     * Draws nothing, since this effect renders through drawText.
     */
    override fun draw(animationBitmap: Bitmap, progress: Float, canvas: Canvas, boundingBox: RectF, paint: Paint?) {
    }

    override fun drawMask(mask: Bitmap, progress: Float, canvas: Canvas, boundingBox: RectF, paint: Paint) {
        // The mask is drawn unchanged at the origin, whatever the progress.
        canvas.drawBitmap(mask, 0f, 0f, paint)
    }
}
