package com.ixlevia.posters.ui.view

internal fun runPlayAnimation(animate: Boolean, controller: StyleAnimationController) {
    // Throws ClassCastException unless styleLayout2 is an AnimationStylePageLayout.
    if (animate) {
        (controller.styleLayout2 as AnimationStylePageLayout).animateSelectedLayer()
    } else {
        controller.runStartPlayback()
    }
}
