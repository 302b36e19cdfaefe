package com.ixlevia.posters.ui.view

import com.ixlevia.posters.R
import com.ixlevia.posters.ui.fragment.FragmentAnimationOptions
import com.ixlevia.posters.ui.layer.StyleLayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Occurs when a new photo is added. Preloads its bitmap, notifies the loading listener,
 * plays the selected animation and updates the animation options if requested.
 */
internal suspend fun StyleAnimationController.onPhotoAdded(
    shouldShowOptions: Boolean,
    layer: StyleLayer<*, *>,
    path: String,
) {
    // Preloading finishes before the listener is notified and the animation plays.
    withContext(Dispatchers.IO) {
        preloadBitmap(path)
    }

    loadingListener?.onConfirm()
    playSelectedAnimation()

    if (shouldShowOptions) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        // Options refresh only when FragmentAnimationOptions is the fragment in fragment_layout.
        // Otherwise nothing is updated.
        if (fragment is FragmentAnimationOptions) {
            val (selectedTypePosition, type) = buildTypeOptions(layer)
            val selectedOptionPosition = getPhotoPaths(layer)
            fragment.updateType(selectedTypePosition, type)
            fragment.updateSelection(selectedOptionPosition)
        }
    }
}
