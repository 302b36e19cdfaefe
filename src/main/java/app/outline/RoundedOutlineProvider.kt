package app.outline

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import kotlin.math.min

/**
 * Outline of the rounded layouts: a rectangle with corners of [cornerRadius], the square of the
 * shorter side when [square] is set; without [clipCorners] the corners stay square.
 */
class RoundedOutlineProvider(
    private val cornerRadius: Float,
    private val square: Boolean,
    private val clipCorners: Boolean
) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        val side = min(view.width, view.height)
        val width = if (square) side else view.width
        val height = if (square) side else view.height
        outline.setRoundRect(0, 0, width, height, if (clipCorners) cornerRadius else 0f)
    }
}
