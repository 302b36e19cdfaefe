/*
 * Callable run after a video replacement: it syncs the gallery's selection with the new video's
 * path, hides progress, refreshes the views and returns to the current page.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.fragment.GalleryFragment

internal class VideoReplacementAction(private val controller: StyleController, private val uri: Uri) : () -> Unit {
    private fun applyVideoReplacement() {
        (controller.activity.supportFragmentManager.findFragmentById(R.id.gallery) as? GalleryFragment)?.let { gallery ->
            val path = ContentUriUtils.getPathFromUri(controller.activity, uri, false)
            // The flag passed is whether the selected layer can be edited, or false when nothing
            // is selected.
            gallery.updateSelection(path, controller.styleLayout.selected?.let {
                controller.canEditLayer(it)
            } ?: false)
        }

        // Progress is hidden before refreshing the views and switching pages.
        controller.getProgressController()?.hideProgress()
        controller.refreshViews()
        // Switch back to the current page if another one is shown
        if (controller.currentPageIndex != controller.selectedPageIndex) {
            controller.selectPage(controller.currentPageIndex, notifyAdapter = true)
        }
    }

    /**
     * Implementing the function type lets the action be passed where a plain callback is expected.
     */
    override fun invoke() {
        applyVideoReplacement()
    }
}
