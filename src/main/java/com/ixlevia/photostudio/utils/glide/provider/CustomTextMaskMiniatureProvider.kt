/*
 * Builds a square thumbnail the size of the bottom bar for a mask model. Built-in masks are
 * rendered, stored files are decoded and centered, and anything else becomes a blank transparent
 * square. An unknown id yields null, and when DebugFlags.enabled is set each result is also
 * recorded in MiniatureCache.
 */
package com.ixlevia.photostudio.utils.glide.provider

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.CustomTextMaskUtils
import com.ixlevia.photostudio.utils.DebugFlags
import com.ixlevia.photostudio.utils.MaskStore
import com.ixlevia.photostudio.utils.glide.MiniatureCache
import app.context.StudioLib
import model.MiniatureModel

class CustomTextMaskMiniatureProvider : MiniatureProvider<MiniatureModel> {
    /**
     * Read once at construction; every thumbnail side equals this value.
     */
    private val iconSize = StudioLib.getBottomBarHeight()
    private val maskStore by lazy { MaskStore.getInstance() }

    override fun load(model: MiniatureModel): Bitmap? {
        val id = model.id
        val mask = maskStore.get(id) ?: return null

        var miniature: Bitmap? = null
        if (mask.path.isNullOrEmpty()) {
            // Only non-custom masks can be regenerated; custom ones without a path get the blank
            // square below.
            if (!MaskStore.isCustomMask(id)) {
                miniature = CustomTextMaskUtils.createMask(id)
                miniature = miniature?.let { Bitmap.createScaledBitmap(it, iconSize, iconSize, false) }
            }
            if (miniature == null) {
                miniature = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
            }
        } else {
            val path = mask.path
            val options = BitmapUtils.createDecodeOptions(mask.path, iconSize, iconSize)
            // A file that cannot be decoded leaves null, which is returned as is.
            miniature = BitmapFactory.decodeFile(path, options)
            if (miniature != null) {
                // Center a decoded image of another size on a square canvas
                if (miniature.width != iconSize || miniature.height != iconSize) {
                    val dest = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                    Canvas(dest).drawBitmap(
                        miniature,
                        (iconSize - miniature.width) / 2f,
                        (iconSize - miniature.height) / 2f,
                        null
                    )
                    miniature = dest
                }
            }
        }
        if (DebugFlags.enabled) {
            miniature?.let { MiniatureCache.put(id.toString(), it) }
        }
        return miniature
    }
}
