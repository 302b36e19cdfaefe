package com.ixlevia.photostudio.visual.fragment

import android.view.View
import com.ixlevia.photostudio.awaitKeyboardHide
import com.ixlevia.photostudio.visual.components.TextComponent

/**
 * Clears focus, hides the soft keyboard and waits for it to close, then restores
 * the fragment's UI and passes the callback on to onSoftKeyboardClosed.
 */
internal suspend fun TextOptionsFragment.hideKeyboardAndFinish(
    textEditor: View,
    fragment: TextOptionsFragment,
    component: TextComponent?,
    needReenableLayersTouch: Boolean,
    callback: () -> Unit
) {
    textEditor.clearFocus()
    fragment.inputMethodManager.hideSoftInputFromWindow(textEditor.windowToken, 0)
    // Suspends until the keyboard has closed, so the steps below run only after it is hidden.
    fragment.requireActivity().awaitKeyboardHide()
    fragment.showRecyclerViewParent()
    // Layer touches come back only when touches on unselected layers are not restricted.
    if (!fragment.disableNotSelectedLayersTouches) {
        fragment.onLayersTouchEnabled?.setTouchEnabled(true)
    }
    fragment.textOptionsFragmentListener?.setTextEditing(true)
    // With a null component the callback is never invoked.
    if (component != null) {
        fragment.onSoftKeyboardClosed(component, needReenableLayersTouch, callback)
    }
}
