package com.ixlevia.posters.ui.view

internal fun runPlayAnimation(animate: Boolean, controller: StyleAnimationController) {
    // Throws ClassCastException unless styleLayout is an AnimationStylePageLayout.
    if (animate) {
        (controller.styleLayout as AnimationStylePageLayout).animateSelectedLayer()
    } else {
        controller.runStartPlayback()
    }
}
