/*
 * A Runnable that shows a drawable in the style preview view with centre crop, sizes it, and then,
 * on the main thread, sets up the pages unless handleStyleLoadError reports a failure for the
 * item.
 */
package com.ixlevia.posters.ui.view

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import androidx.lifecycle.lifecycleScope

import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.data.style.Style

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PreviewApplier(
    private val view: View,
    private val controller: StyleController,
    private val drawable: Drawable,
    private val styleId: Int,
    private val item: ContentItem<*>,
    private val flag: Boolean
) : Runnable {

    override fun run() {
        controller.stylePreviewView.scaleType = ImageView.ScaleType.CENTER_CROP
        controller.stylePreviewView.setImageDrawable(drawable)

        val saveParams = controller.activity.intent.getParcelableExtra<SaveParams>("SAVE_PARAMS")
        // Because && binds before ||, this branch runs whenever the intent carries SaveParams, or
        // for an empty style whose pack is downloaded.
        if (controller.isEmptyStyle && PackDownloadFacade.getInstance().isPackDownloaded(styleId) || saveParams != null) {
            val style = item.content as Style

            // Each side takes the style's own save params first, then the intent's, else 0; a
            // style 1080 wide with no intent params gives width 1080.
            controller.applyDrawableSize(
                drawable,
                style.saveParams?.width ?: saveParams?.width ?: 0,
                style.saveParams?.height ?: saveParams?.height ?: 0
            )
        } else {
            controller.applyDrawableSize(drawable)
        }

        // Page setup is launched as a coroutine after sizing, so flag is applied only once the
        // preview is in place.
        controller.activity.lifecycleScope.launch(Dispatchers.Main) {
            if (!controller.handleStyleLoadError(item)) controller.setupPages(flag)
        }
    }
}
