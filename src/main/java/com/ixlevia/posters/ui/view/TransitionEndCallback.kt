/*
 * Adapts a single callback to a transition listener, so the action runs when the transition ends
 * or is cancelled.
 */
package com.ixlevia.posters.ui.view

import androidx.transition.Transition

/**
 * Only end and cancel react; each removes this listener, then runs action.
 */
class TransitionEndCallback(private val action: () -> Unit) : Transition.TransitionListener {

    override fun onTransitionStart(transition: Transition) {}

    override fun onTransitionPause(transition: Transition) {}

    override fun onTransitionResume(transition: Transition) {}

    override fun onTransitionEnd(transition: Transition) {
        // The listener is removed before the action runs, so a reused transition does not run it
        // again.
        transition.removeListener(this)
        action()
    }

    override fun onTransitionCancel(transition: Transition) {
        transition.removeListener(this)
        action()
    }
}
