/*
 * Builds a square preview for a text mask model. Id 0 yields a plain white bitmap, and any other
 * id is decoded from the resource that TextMaskRegistry maps it to, with decode options sized to
 * the target. Both results are then scaled to size×size, and the pro build draws the id as a label
 * on top.
 */
package app.image.loaders

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import model.TextMaskModel
import com.ixlevia.photostudio.utils.AppConstants as AppConfig
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.TextMaskRegistry
import com.ixlevia.photostudio.utils.glide.BitmapLabelPainter
import app.context.StudioLib

class ResourceBitmapLoader : BitmapLoader<TextMaskModel> {
    private val size = StudioLib.getBottomBarHeight()

    override fun load(model: TextMaskModel): Bitmap {
        val textureId = model.id
        val srcBitmap: Bitmap = when(textureId) {
            0 -> {
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                bitmap
            }

            else -> {
                val texture = TextMaskRegistry.getTextMaskResId(textureId)
                val options = BitmapUtils.getResourceOptions(
                    texture,
                    size,
                    size
                )

                BitmapFactory.decodeResource(StudioLib.getAppContext().resources, texture, options)
            }
        }

        // Rescaling both branches guarantees a size×size result whatever dimensions the decode
        // produced.
        val bitmap = Bitmap.createScaledBitmap(srcBitmap, size, size, true)

        if (AppConfig.isProVersion) {
            BitmapLabelPainter.drawNameLabel(textureId.toString(), bitmap)
        }

        return bitmap
    }
}
