/*
 * Renders texture previews through a shared companion. The source bitmap is the repository's
 * scaled copy when the texture is usable; otherwise it comes from the texture's own file, or from
 * a bundled resource whose name is built from a pattern and the id. The source is brought to the
 * square side length, centred on a fresh bitmap, rotated by EXIF degrees for custom ids and
 * labelled in pro builds, and then it is freed. The side length is mutable companion state that
 * setSize changes.
 */
package app.image.loaders

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import model.TextureModel
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.AppConstants as AppConfig
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.ExifOrientationUtils
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.utils.glide.BitmapLabelPainter
import app.context.StudioLib
import java.util.Locale

class TextureBitmapLoader : BitmapLoader<TextureModel> {
    override fun load(model: TextureModel): Bitmap? {
        return Factory.loadBitmap(model.id)
    }

    companion object Factory {
        private val INSTANCE: TextureBitmapLoader = TextureBitmapLoader()
        /**
         * Mutable so that setSize can change it for every later render; bitmapSize reads it.
         */
        private var size = StudioLib.getBottomBarHeight()
        private val paint: TextPaint =
            TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val defaultTexturePath: String =
            TextureRepository.getInstance()
                .getResourceNamePattern(StudioLib.getAppContext())

        fun setSize(s: Int) {
            size = s
        }

        @JvmStatic
        fun getInstance(): TextureBitmapLoader {
            return INSTANCE
        }

        val Factory.bitmapSize: Int
            get() = size

        fun getPaint(): TextPaint {
            return paint
        }

        fun getDefaultTexturePath2(): String {
            return defaultTexturePath
        }

        fun loadBitmap(textureId: Int): Bitmap? {
            return renderTexture(textureId)
        }

        private fun renderTexture(textureId: Int): Bitmap? {
            var bitmap: Bitmap? = null
            val ctx = StudioLib.getAppContext()

            // Unknown texture ids yield null before any bitmap is allocated.
            val texture = TextureRepository.getInstance().getTexture(textureId) ?: return null
            var scaled: Bitmap? = null
            if (TextureRepository.getInstance().isTextureUsable(textureId)) {
                scaled = TextureRepository.getInstance().getScaledBitmap(textureId, bitmapSize, bitmapSize)
            } else {
                if (texture.hasPath()) {
                    val photoPath = PhotoPath.of(texture.path, texture.fileName)
                    scaled = BitmapUtils.loadSizedBitmap(
                        photoPath, -1, bitmapSize, bitmapSize, false
                    )
                } else {
                    // The name comes from the pattern with the id substituted, and getIdentifier
                    // gives 0 when no resource matches.
                    val texturePack =
                        ctx.resources.getIdentifier(
                            String.format(
                                Locale.ENGLISH,
                                getDefaultTexturePath2(),
                                textureId.toString()
                            ), null, null
                        )
                    val options = BitmapUtils.getResourceOptions(
                        texturePack,
                        bitmapSize, bitmapSize
                    )

                    scaled = BitmapFactory.decodeResource(ctx.resources, texturePack, options)
                }
            }
            if (scaled != null) {
                // Only bitmaps that are not already exactly bitmapSize square go through
                // resizeBitmap.
                bitmap =
                    if (scaled.width == bitmapSize && scaled.height == bitmapSize) scaled
                    else BitmapUtils.resizeBitmap(scaled, bitmapSize)
            }

            // Stays 0 for ids that are not custom, so those draw unrotated.
            var degrees = 0
            val srcBitmap = bitmap
            // Allocated even when no source was found, so a missing image still returns an empty
            // square.
            bitmap = HackBitmapFactory.alloc(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
            if (srcBitmap != null) {
                if (TextureRepository.isCustomId(textureId)) {
                    degrees = ExifOrientationUtils.getRotationDegrees(texture.toPhotoPath())
                }

                // Centres the source: a 120×80 source on side 100 is drawn at (-10, 10).
                val x = (bitmapSize - srcBitmap.width) / 2f
                val y = (bitmapSize - srcBitmap.height) / 2f

                val c = Canvas(bitmap)
                // Saving and then restoring in finally keeps the rotation from affecting the pro
                // label drawn afterwards.
                val saveCount = c.save()
                try {
                    c.rotate(degrees.toFloat(), bitmapSize / 2f, bitmapSize / 2f)
                    c.drawBitmap(srcBitmap, x, y, getPaint())
                } finally {
                    c.restoreToCount(saveCount)
                }

                if (AppConfig.isProVersion) {
                    BitmapLabelPainter.drawNameLabel(textureId.toString(), bitmap!!)
                }
                // The source is freed only after it has been drawn into the new bitmap.
                HackBitmapFactory.free(srcBitmap)
            }

            return bitmap
        }
    }
}
