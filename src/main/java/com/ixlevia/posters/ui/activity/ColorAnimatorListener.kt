/*
 * Sets the editor's color picker layout background to the stored color when an animation ends; the
 * other callbacks do nothing.
 */
package com.ixlevia.posters.ui.activity

import android.animation.Animator
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.posters.R

class ColorAnimatorListener(
    internal val activity: EditorActivity,
    internal val color: Int
) : Animator.AnimatorListener {
    override fun onAnimationCancel(animator: Animator) {}
    /**
     * Android also calls this after a cancel, so a cancelled animation still applies the color.
     */
    override fun onAnimationEnd(animator: Animator) {
        activity.findViewById<ColorPickerLayout>(R.id.color_picker_layout)
            .setBackgroundColor(color)
    }

    override fun onAnimationRepeat(animator: Animator) {}
    override fun onAnimationStart(animator: Animator) {}
}
