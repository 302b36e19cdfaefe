/*
 * Listens for layout changes on a view and removes itself from that view before running its
 * action. As a result, each registration runs the action at most once.
 */
package com.ixlevia.posters.ui.fragment

import android.view.View

/**
 * Runs [action] once, on the next layout change of [view].
 */
internal class OneShotLayoutListener(
    private val view: View,
    private val action: () -> Unit
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removal targets the stored view rather than v, so the listener must be registered on
        // that same view. Because removal happens before the action, a layout the action triggers
        // does not fire the listener again.
        view.removeOnLayoutChangeListener(this)
        action()
    }
}
