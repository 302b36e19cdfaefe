/*
 * Sets the color picker layout's background to the given color when an animation ends; start,
 * cancel and repeat events do nothing.
 */
package com.ixlevia.posters.ui.activity

import android.animation.Animator
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.posters.R

class ColorPickerAnimatorListener(
    private val activity: EditorActivity,
    private val color: Int) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        // The view is looked up on every end event, so the activity's layout must contain it.
        activity.findViewById<ColorPickerLayout>(R.id.color_picker_layout).setBackgroundColor(color)
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
