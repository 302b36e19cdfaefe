package sydatec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.TextAnimationEffect
import java.util.UUID
import kotlin.math.max

/**
 * The text lines rise into place one after another, the top line first. Each line slides up by its
 * own height within its share of the progress and shows only inside its row. The "in" twin of
 * RowsRevealAnimation.
 */
object TextMoveUpByLinesAnimation : TextAnimationEffect {

    override fun getDuration(): Int = (1800 + 100) / 2

    override fun getLabel(context: Context): String = context.getString(R.string.animation_text_move_up_by_lines)

    /** The text drawn whole, one layer per component, reused over the frames of a run. */
    private val layers = mutableMapOf<UUID, Bitmap>()

    override fun drawText(
        textComponent: TextEditorComponent,
        animationProgress: Float,
        canvas: Canvas,
        rectF: RectF,
        animationBitmap: Bitmap?
    ) {
        if (animationProgress == 0f || layers[textComponent.uuid] == null) {
            layers[textComponent.uuid] = Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888)
        }
        val layer = layers[textComponent.uuid]!!
        layer.eraseColor(Color.TRANSPARENT)
        textComponent.drawContent(Canvas(layer))

        // Text on a path moves as one line over the rect
        val isTextOnPath = textComponent.pathDetails.textPath != null
        val lines = if (isTextOnPath) 1 else max(1, textComponent.lineCount)
        val top = if (isTextOnPath) rectF.top else textComponent.startY.toFloat()
        val bottom = if (isTextOnPath) rectF.bottom else textComponent.endY.toFloat()
        val height = (bottom - top) / lines
        val step = 1f / lines
        for (line in 0 until lines) {
            val progress = ((animationProgress - line * step) / step).coerceIn(0f, 1f)
            if (progress == 0f) continue
            val rowTop = top + line * height
            canvas.save()
            canvas.clipRect(0f, rowTop, canvas.width.toFloat(), rowTop + height)
            canvas.drawBitmap(layer, 0f, (1f - progress) * height, null)
            canvas.restore()
        }
        if (animationProgress >= 1f) {
            layers.remove(textComponent.uuid)
        }
    }

    override fun draw(animationBitmap: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint?) {
    }

    override fun drawMask(mask: Bitmap, animationProgress: Float, canvas: Canvas, rectF: RectF, paint: Paint) {
        canvas.drawBitmap(mask, 0f, 0f, paint)
    }
}
