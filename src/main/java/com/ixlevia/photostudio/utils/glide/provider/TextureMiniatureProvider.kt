/*
 * Builds texture miniatures from one of three sources: bitmap data the repository already holds, a
 * file in storage, or a packaged resource named through packFolder. A decoded bitmap whose size
 * differs is scaled and then centered on a square canvas. It is rotated by EXIF degrees for custom
 * ids and gets a name banner in the full version. All state lives in the companion, so every
 * instance shares the size, paint and folder format.
 */
package com.ixlevia.photostudio.utils.glide.provider

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.AppConfig
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.ExifUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.photostudio.utils.TextureRepository
import app.context.StudioLib
import models.TextureIdRequest
import app.glide.MiniatureTextRenderer
import java.util.Locale

class TextureMiniatureProvider : MiniatureProvider<TextureIdRequest> {

    override fun createBitmap(model: TextureIdRequest): Bitmap? {
        return loadTexture(model.id)
    }

    companion object {
        private val instance = TextureMiniatureProvider()
        /**
         * Public and mutable; a new value applies to later loads, while the folder format and
         * paint stay fixed.
         */
        var miniatureSize = StudioLib.getBottomBarHeight()
        private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val packFolder = TextureRepository.getInstance().getPackFolder(StudioLib.getContext())

        @JvmStatic
        fun getInstance() = instance

        private fun loadTexture(id: Int): Bitmap? {
            // load the original bitmap
            val texture = TextureRepository.getInstance().getTexture(id) ?: return null
            val context = StudioLib.getContext()

            var srcBmp: Bitmap? = null
            if (TextureRepository.getInstance().hasTextureData(id)) {
                srcBmp = TextureRepository.getInstance().getBitmapScaled(id, miniatureSize, miniatureSize)
            } else if (texture.isFromStorage) {
                val stream = FileIOTools.openStream(StudioLib.getContext(), PhotoPath.create(texture.folder, texture.fileName))
                if (stream != null) {
                    srcBmp = stream.use {
                        try {
                            // Returns null when the stream cannot be decoded, which leads to an
                            // empty miniature.
                            BitmapFactory.decodeStream(
                                    stream,
                                    null,
                                    BitmapUtils.getStorageOptions(texture.folder, texture.fileName, miniatureSize, miniatureSize)
                            )
                        } finally {
                            FileIOTools.close(stream)
                        }
                    }
                }
            } else {
                val resources = context.resources
                // packFolder serves as a format string with the id as its argument, and the result
                // is resolved as a full resource name.
                val resId = resources.getIdentifier(
                    String.format(Locale.ENGLISH, packFolder, id.toString()),
                    null,
                    null
                )
                val options = BitmapUtils.getResourceOptions(resId, miniatureSize, miniatureSize)
                srcBmp = BitmapFactory.decodeResource(resources, resId, options)
            }

            // process the original bitmap
            var simpleBmp: Bitmap? = null
            if (srcBmp != null) {
                // Reused as is only when both sides already match; otherwise
                // BitmapUtils.scaleBitmapToSize resizes it.
                simpleBmp = if (srcBmp.width == miniatureSize && srcBmp.height == miniatureSize) {
                    srcBmp
                } else {
                    BitmapUtils.scaleBitmapToSize(srcBmp, miniatureSize)
                }
            }

            // create the miniature
            val miniature = HackBitmapFactory.alloc(miniatureSize, miniatureSize, Bitmap.Config.ARGB_8888)
            if (simpleBmp != null) {
                val rotation = if (TextureRepository.isCustomId(id))
                    ExifUtils.getRotationDegrees(texture.photoPath)
                else
                    0
                // Centers the bitmap: a 48 by 32 image in a 48 square gives px 0 and py 8.
                val px = (miniatureSize - simpleBmp.width) / 2f
                val py = (miniatureSize - simpleBmp.height) / 2f

                val canvas = Canvas(miniature)
                // Saving and restoring limits the rotation to the texture, so the name banner is
                // drawn upright.
                val saveCount = canvas.save()
                try {
                    canvas.rotate(rotation.toFloat(), miniatureSize / 2f, miniatureSize / 2f)
                    canvas.drawBitmap(simpleBmp, px, py, paint)
                } finally {
                    canvas.restoreToCount(saveCount)
                }
                if (AppConfig.isFullVersion) {
                    MiniatureTextRenderer.drawNameBanner(id.toString(), miniature)
                }
                // recycle unused bitmap
                simpleBmp.recycle()
            }

            return miniature
        }
    }
}
