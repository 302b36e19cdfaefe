/*
 * Draws a text component with a growing set of letter indices passed to setHiddenLetters, kept per
 * component UUID. The set starts afresh on a progress-0 frame and is dropped once progress reaches
 * 1. Indices are marked from the end of the text back towards its start.
 */
package animation.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.ui.animation.TextAnimationEffect
import java.util.UUID
import kotlin.math.roundToInt

object TypewriterAnimation : TextAnimationEffect {

    /**
     * Marked letter indices for each text UUID. Only the keys matter; every value stored is 0.
     */
    private val revealedByText = mutableMapOf<UUID, LinkedHashMap<Int, Int>>()

    override fun getLabel(context: Context): String {
        return context.getString(R.string.text_animation_typewriter)
    }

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
        val text = textComponent.text

        // Each letter's share of the progress.
        val step = 1f / text.length
        if (animationProgress == 0f) {
            revealedByText[textComponent.uuid] = linkedMapOf()
        }
        val revealedIndices = revealedByText[textComponent.uuid]

        // With 10 letters at progress 0, index is 10 and key 10 is marked. At 0.1, index is 9 and
        // 9 + 1 is not 9, so the loop runs from 9 to 9.
        val index = ((1f - animationProgress) / step).roundToInt()
        // Mark every index from the current one up to the unmarked count,
        // or only the current index once it lines up with the last position.
        if (index + (revealedIndices?.size ?: 0) != text.length - 1) {
            val max = text.length - (revealedIndices?.size ?: 0)
            for (i in index..max) {
                revealedIndices?.put(i, 0)
            }
        } else {
            revealedIndices?.put(index, 0)
        }

        // The marked set applies only to this draw. Passing null and false afterwards leaves the
        // component unmarked for any other drawing.
        textComponent.setHiddenLetters(revealedIndices, true)
        textComponent.drawContent(canvas)
        textComponent.setHiddenLetters(null, false)

        // The entry is removed on the final frame, so a later run needs a progress-0 frame to
        // start a new set.
        if (animationProgress >= 1f) {
            revealedByText.remove(textComponent.uuid)
        }
    }

    fun getBaseDuration() = 1800

    fun getStepDuration() = 100

    override fun getDuration() = (getBaseDuration() + getStepDuration()) / 2
}
