/*
 * Clears focus and hides the soft keyboard, suspends until it is gone, then restores the
 * fragment's list, touches and controls.
 */
package com.ixlevia.photostudio.visual.fragment

import android.view.View
import com.ixlevia.photostudio.awaitKeyboardHide
import com.ixlevia.photostudio.visual.components.TextEditorComponent

private suspend fun hideKeyboardAndRestore(
    view: View,
    fragment: TextOptionsFragment,
    layer: TextEditorComponent?,
    keepSelection: Boolean,
    callback: (() -> Unit)?,
    refocus: Boolean
) {
    view.clearFocus()
    fragment.inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    val activity = fragment.requireActivity()
    awaitKeyboardHide(activity)
    fragment.showRecyclerViewParent()
    // Touches on layers stay disabled while the fragment blocks touches on unselected layers.
    if (!fragment.disableNotSelectedLayersTouches) {
        fragment.onLayersTouchEnabled?.setEnabled(true)
    }
    fragment.textOptionsFragmentListener?.setControlsEnabled(true)
    layer?.let {
        fragment.onSoftKeyboardClosed(it, keepSelection, callback)
        // Refocusing happens only after onSoftKeyboardClosed, and none of this runs for a null
        // layer.
        if (refocus) it.setFocused(true)
    }
}
