package com.ixlevia.posters.ui.view

import androidx.transition.k_2

/**
 * Only i and k react; each passes this listener to e0, then runs action.
 */
class TransitionEndCallback(private val action: () -> Unit) : k_2.i_2 {

    override fun c(transition: k_2) {}

    override fun f(transition: k_2) {}

    override fun e(transition: k_2) {}

    override fun i(transition: k_2) {
        transition.e0(this)
        action()
    }

    override fun k(transition: k_2) {
        transition.e0(this)
        action()
    }
}
