/*
 * Types out a text component letter by letter. At progress 0 a per-UUID map is filled with every
 * letter index, and indexes are removed as progress advances. The component then draws with the
 * letters still in the map hidden. The map lives in the object across frames and is dropped once
 * progress reaches 1, so each run needs a progress-0 frame to rebuild it.
 */
package sydatec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.ixlevia.posters.R
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.ui.animation.TextAnimationEffect
import kotlin.math.roundToInt
import java.util.UUID

object TypewriterAnimation : TextAnimationEffect {
    val baseDuration: Int
        get() = 1800

    val extraDuration: Int
        get() = 100

    override fun getDuration(): Int =
        (baseDuration + extraDuration) / 2

    // Indexes of the letters still hidden, per text component
    private val hiddenLetters = mutableMapOf<UUID, LinkedHashMap<Int, Int>>()

    override fun getLabel(context: Context): String = context.getString(R.string.typewriterLabel)

    override fun drawText(
        textComponent: TextEditorComponent,
        progress: Float,
        canvas: Canvas,
        boundingBox: RectF,
        animationBitmap: Bitmap?,
    ) {
        // Each letter takes an equal share of progress. The map stores each index with the value
        // 0, and only the keys are used.
        val step = 1f / textComponent.text2.length
        if (progress == 0f) {
            hiddenLetters[textComponent.uuid] = LinkedHashMap()
            val hiddenIndices = hiddenLetters[textComponent.uuid]
            repeat(textComponent.text2.length) { index -> hiddenIndices?.set(index, 0) }
        }

        val hiddenIndices = hiddenLetters[textComponent.uuid]
        // Example: length 10 at progress 0.34 rounds to targetIndex 3. With nothing revealed yet,
        // indexes 0 through 3 are removed, and a later frame at 0.4 then removes index 4.
        val targetIndex = (progress / step).roundToInt()
        // This is the number of letters already revealed, which is also the next index to reveal.
        val currentIndex = textComponent.text2.length - (hiddenIndices?.size ?: 0)

        // Reveal every letter up to the one reached by the current progress
        when {
            (targetIndex - currentIndex) > 0 -> {
                if (currentIndex <= targetIndex) {
                    for (i in currentIndex..targetIndex) {
                        hiddenIndices?.remove(i)
                    }
                }
            }
            (targetIndex - currentIndex) == 0 && hiddenIndices != null -> hiddenIndices.remove(targetIndex)
        }
        // The component draws from this map, so this must be set before drawContent.
        textComponent.setHiddenLetters(hiddenIndices, true)
        textComponent.drawContent(canvas)
        textComponent.refresh()

        if (progress >= 1f) {
            hiddenLetters.remove(textComponent.uuid)
        }
    }

    override fun draw(animationBitmap: Bitmap, progress: Float, canvas: Canvas, boundingBox: RectF, paint: Paint?) {
    }

    override fun drawMask(mask: Bitmap, progress: Float, canvas: Canvas, boundingBox: RectF, paint: Paint) {
        // The mask is drawn unchanged at the origin, whatever the progress.
        canvas.drawBitmap(mask, 0f, 0f, paint)
    }
}
