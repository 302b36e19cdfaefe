/*
 * Keeps the segmentation preview dialog's state in the SavedStateHandle: a nullable result URI
 * string and a flag for whether to apply segmentation.
 */
package com.ixlevia.posters.ui.fragment

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.ixlevia.photostudio.utils.extensions.NullableSavedStateDelegate
import com.ixlevia.photostudio.utils.extensions.SavedStateDelegate

class SegmentationPreviewDialogViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val resultUriStrDelegate = NullableSavedStateDelegate(savedStateHandle, { null as String? }, null)
    /**
     * The default supplier yields true, so segmentation stays on until the flag is set to false.
     */
    private val applySegmentationDelegate = SavedStateDelegate(savedStateHandle, { true }, null)

    var resultUriStr: String? by resultUriStrDelegate
    var applySegmentation: Boolean by applySegmentationDelegate
}
