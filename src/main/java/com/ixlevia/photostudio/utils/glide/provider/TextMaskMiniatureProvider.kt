/*
 * Produces a text mask icon at bottom bar height, with id 0 meaning a plain white square and any
 * other id a decoded drawable resource.
 */
package com.ixlevia.photostudio.utils.glide.provider

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.ixlevia.photostudio.utils.AppConfig
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.TextMaskManager
import app.context.StudioLib
import models.TextMaskRequest
import app.glide.MiniatureTextRenderer

class TextMaskMiniatureProvider : MiniatureProvider<TextMaskRequest> {
    private val iconSize = StudioLib.getBottomBarHeight()

    override fun createBitmap(model: TextMaskRequest): Bitmap {
        val id = model.id

        val srcBitmap = if (id == 0) {
            Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.WHITE)
            }
        } else {
            val resId = TextMaskManager.getMaskResourceId(id)
            val resources = StudioLib.getContext().resources
            // Decoding options are derived from the resource and the target size; the result is
            // still rescaled below to the exact icon size.
            val options = BitmapUtils.getResourceOptions(resId, iconSize, iconSize)
            BitmapFactory.decodeResource(resources, resId, options)
        }

        val bitmapToSet = Bitmap.createScaledBitmap(srcBitmap, iconSize, iconSize, true)

        if (AppConfig.isFullVersion) {
            MiniatureTextRenderer.drawNameBanner(id.toString(), bitmapToSet)
        }
        // createScaledBitmap may return its source when the size already matches, so the source is
        // recycled only when a new bitmap was made.
        if (srcBitmap != bitmapToSet) {
            srcBitmap.recycle()
        }

        return bitmapToSet
    }
}
