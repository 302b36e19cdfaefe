/*
 * Creates custom text mask previews. A built-in mask without a file is generated, saved to a file
 * and registered back with the manager so that later loads read the file. A user mask without a
 * file gets a blank transparent bitmap, and a mask with a file is loaded near the target size and
 * centre-cropped to a square. Unknown ids return null.
 */
package app.image.loaders

import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.TextUtils
import model.CustomTextMaskModel
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.AppConstants as AppConfig
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.CustomTextMaskManager
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.TextMaskBitmaps
import com.ixlevia.photostudio.utils.glide.BitmapLabelPainter
import app.context.StudioLib
import kotlin.math.max

class TextMaskBitmapLoader : BitmapLoader<CustomTextMaskModel> {
    private val size = StudioLib.getBottomBarHeight()
    private val manager by lazy {
        CustomTextMaskManager.getInstance()
    }

    override fun load(model: CustomTextMaskModel): Bitmap? {
        val maskId = model.id
        val mask = manager.getMask(maskId) ?: return null
        var bitmap: Bitmap? = null
        if (TextUtils.isEmpty(mask.filePath)) {
            if (!CustomTextMaskManager.isUserMaskId(maskId)) {
                val maskBitmap = TextMaskBitmaps.createMaskBitmap(maskId)
                if (maskBitmap != null) {
                    val path = FileIOTools.saveCustomTextMask(maskBitmap)
                    CustomTextMaskManager.getInstance().saveDefaultMask(maskId, path)

                    bitmap = Bitmap.createScaledBitmap(maskBitmap, size, size, false)
                }
            }

            // Also covers a built-in mask whose generation returned null.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            }
        } else {
            val photoPath = PhotoPath.ofPath(mask.filePath)
            val userMask = BitmapUtils.loadBitmapForSize(photoPath, size)
            if (userMask != null && (userMask.width != size || userMask.height != size)) {
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

                val scaleX = size.toFloat() / userMask.width
                val scaleY = size.toFloat() / userMask.height
                // Taking the larger factor fills the square and crops the overflow. For example, a
                // 200×100 image at size 100 gives max(0.5, 1.0) = 1.0, so the image is drawn at x
                // = -50 and only its central 100 px of width stays visible.
                val scale = max(scaleX, scaleY)
                val canvas = Canvas(bitmap)
                canvas.scale(scale, scale, size / 2f, size / 2f)
                canvas.drawBitmap(userMask, (size - userMask.width) / 2f, (size - userMask.height) / 2f, null)
            } else {
                bitmap = userMask
            }
        }

        if (AppConfig.isProVersion && bitmap != null) {
            BitmapLabelPainter.drawNameLabel(maskId.toString(), bitmap)
        }

        return bitmap
    }
}
