/*
 * Returns the hosting activity's ViewModelStore, so view models kept in it live at activity scope.
 */
package com.ixlevia.photostudio.visual.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

private class TextOptionsFragmentViewModelStoreProvider(private val fragment: Fragment) : (() -> ViewModelStore) {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
