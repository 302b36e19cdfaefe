package com.ixlevia.posters.ui.view

/**
 * Plays animation for a layer either via [AnimationStylePageLayout] or [StyleAnimationController.startPlayback].
 */
internal fun StyleAnimationController.playAnimation(animateAll: Boolean) {
    // When animateAll is set, styleLayout must be an AnimationStylePageLayout, or the cast
    // throws.
    if (animateAll) {
        (styleLayout as AnimationStylePageLayout).playSelectedAnimation()
    } else {
        startPlayback()
    }
}
