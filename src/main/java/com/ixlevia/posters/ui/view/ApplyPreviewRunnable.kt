/*
 * Puts the drawable into the controller's style preview with center crop and applies it. It then
 * launches the preview details for the pack on the main dispatcher.
 */
package com.ixlevia.posters.ui.view

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.ixlevia.photostudio.data.Pack
import com.ixlevia.posters.data.style.Style
import app.packcrypt.PackDownloadNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ApplyPreviewRunnable(
    private val view: View,
    private val controller: StyleController,
    private val drawable: Drawable,
    private val packId: Int,
    private val pack: Pack,
    private val flag: Boolean
) : Runnable {
    override fun run() {
        controller.stylePreview.scaleType = ImageView.ScaleType.CENTER_CROP
        controller.stylePreview.setImageDrawable(drawable)
        // Width and height are passed only while save parameters are enabled and the pack is
        // loading; a null saveParams gives 0 for both.
        if (controller.isSaveParamsEnabled() && PackDownloadNotifier.getInstance().isPackLoading(packId)) {
            val style = pack.descriptor as Style
            val width = style.saveParams?.width ?: 0
            val style2 = pack.descriptor as Style
            val height = style2.saveParams?.height ?: 0
            controller.applyDrawable(drawable, width, height)
        } else {
            controller.applyDrawable(drawable)
        }
        // This runs in the activity's lifecycle scope, so it is cancelled if that scope ends
        // before it starts.
        controller.activity.lifecycleScope.launch(Dispatchers.Main) {
            controller.applyPreviewDetails(pack, packId, flag)
        }
    }
}
