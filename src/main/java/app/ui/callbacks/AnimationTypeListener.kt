package app.ui.callbacks

import com.ixlevia.posters.ui.animation.AnimationType

/**
 * Animation type listener callback.
 */
fun interface AnimationTypeListener {
    /**
     * Handles updates to the animation type.
     *
     * @param animationType The new animation type.
     */
    fun onAnimationTypeChanged(animationType: AnimationType)
}
