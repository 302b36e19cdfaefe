/*
 * Keeps the preview dialog's result URI string in the SavedStateHandle so it outlives recreation.
 * Its default supplier yields null.
 */
package com.ixlevia.posters.ui.fragment

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.ixlevia.photostudio.utils.extensions.NullableSavedStateDelegate

class PhotoPreviewDialogViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val resultUriStrDelegate = NullableSavedStateDelegate(savedStateHandle, { null as String? }, null)
    var resultUriStr by resultUriStrDelegate
}
