/*
 * Holds two values stored through the SavedStateHandle delegates: a nullable result URI string
 * with null given as its default, and a segmentation flag whose default lambda returns true.
 */
package com.ixlevia.posters.ui.fragment

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.ixlevia.photostudio.utils.extensions.SavedStateDefaultValueDelegate
import com.ixlevia.photostudio.utils.extensions.SavedStateLazyDefaultDelegate

class SegmentationViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    var resultUriStr: String? by SavedStateLazyDefaultDelegate<String>(savedStateHandle, null, null)
    var applySegmentation: Boolean by SavedStateDefaultValueDelegate<Boolean>(savedStateHandle, { true }, null)
}
