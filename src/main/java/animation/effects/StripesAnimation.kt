/*
 * Wipes a text component away line by line, bottom line first. The text is painted onto an
 * offscreen layer for each component UUID, a growing band is cleared at the top of each line, and
 * the layer is then drawn onto the canvas. The layer is only created on a progress-0 frame, so
 * nothing is drawn for a UUID until such a frame has run. The rotation and auto-size flag are
 * switched off while drawing and put back afterwards.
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
import com.ixlevia.photostudio.data.TextPath
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.ui.animation.TextAnimationEffect
import java.util.UUID

object StripesAnimation : TextAnimationEffect {

    /**
     * Draws in CLEAR mode, so any rectangle drawn with this paint makes those layer pixels
     * transparent.
     */
    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    /**
     * Layer bitmap and canvas for each UUID, replaced on every progress-0 frame.
     */
    private val layerCanvases = mutableMapOf<UUID, Canvas>()
    private val layerBitmaps = mutableMapOf<UUID, Bitmap>()

    override fun getLabel(context: Context) = context.getString(R.string.text_animation_stripes)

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

        var rotation = 0f
        // The rotation becomes a canvas rotation in degrees around the component centre, and the
        // component's own rotation is zeroed. The value is put back at the end.
        if (textComponent.rotation != 0f) {
            rotation = textComponent.rotation
            canvas.rotate(rotation, textComponent.centerX, textComponent.centerY)
            textComponent.rotation = 0f
        }
        val isAutoSizeEnabled = textComponent.isAutoSizeEnabled
        // Auto-size stays off until the final frame, so the text layout holds still while it is
        // wiped.
        if (animationProgress != 1f) {
            textComponent.isAutoSizeEnabled = false
        }

        if (animationProgress == 0f) {
            // Without an animation bitmap, the layer takes the target canvas's size.
            val bitmap = animationBitmap ?: Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888)
            layerBitmaps[textComponent.uuid] = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            layerCanvases[textComponent.uuid] = Canvas(layerBitmaps[textComponent.uuid]!!)
        }
        val layerCanvas = layerCanvases[textComponent.uuid]
        if (layerCanvas != null) {
            layerCanvas.save()
            // The layer is wiped and the text repainted on every frame, so each band is worked out
            // from scratch rather than added to the last frame.
            layerCanvas.drawRect(0f, 0f, layerCanvas.width.toFloat(), layerCanvas.height.toFloat(), clearPaint)
            textComponent.drawContent(layerCanvas)
            textComponent.isAutoSizeEnabled = isAutoSizeEnabled

            val textPath: TextPath? = textComponent.pathDetails.textPath
            val isTextOnPath = textPath != null
            val totalLines = if (isTextOnPath) 1 else textComponent.lineCount
            val startY = if (isTextOnPath) rectF.top else textComponent.startY.toFloat()
            // Text on a path counts as a single line that spans the path's box.
            val height = if (isTextOnPath) rectF.height() else textComponent.lineHeight.toFloat()

            val step = 1f / totalLines

            // Each line is cleared from its top edge downwards during its own slice of the progress
            for (index in 0 until totalLines) {
                val endProgress = 1f - step * index
                val startProgress = endProgress - step
                val top = startY + height * index

                val progress = computeWindowProgress(startProgress, endProgress, animationProgress)
                layerCanvas.drawRect(0f, top, rectF.right, top + height * progress, clearPaint)
            }
            val layerBitmap = layerBitmaps[textComponent.uuid]
            // The finished layer is drawn at the canvas origin with no paint, under the rotation
            // set above.
            layerBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }

            layerCanvas.restore()
        }
        // The flag is restored again here, which also covers frames where no layer exists.
        textComponent.isAutoSizeEnabled = isAutoSizeEnabled
        if (rotation != 0f) {
            textComponent.rotation = rotation
        }
        canvas.restore()
    }

    /**
     * The value is not capped at 1. Past a line's end its band runs into the lines below, which
     * have earlier windows and are already fully cleared.
     */
    private fun computeWindowProgress(startProgress: Float, endProgress: Float, currentProgress: Float): Float {
        return if (currentProgress <= startProgress) {
            0f
        } else {
            val step = 1f / (endProgress - startProgress)
            (currentProgress - startProgress) * step
        }
    }

    fun getBaseDuration() = 1800

    fun getStepDuration() = 100

    /**
     * (1800 + 100) / 2 is 950 in integer division.
     */
    override fun getDuration() = (getBaseDuration() + getStepDuration()) / 2
}
