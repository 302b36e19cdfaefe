package com.ixlevia.posters.ui.view

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Observer for the [StyleAnimationController] that opens audio settings once and then stops observing.
 */
class StylePageLifecycleObserver(
    private val controller: StyleAnimationController,
) : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {
        controller.openAudioSettings()
        // The observer removes itself after the first onCreate, so audio settings open only once.
        controller.activity.lifecycle.removeObserver(this)
    }
}
