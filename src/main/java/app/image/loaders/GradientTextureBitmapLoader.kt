/*
 * Produces a gradient texture preview by looking up the texture in GradientManager and rendering
 * its gradient into a square bitmap. The side is the bottom bar height, read once when the
 * companion is initialized, and load simply forwards the model id to the companion's loadBitmap.
 */
package app.image.loaders

import android.graphics.Bitmap
import model.GradientTextureModel
import com.ixlevia.photostudio.utils.GradientManager
import gradient.GradientUtils
import app.context.StudioLib

class GradientTextureBitmapLoader : BitmapLoader<GradientTextureModel> {
    override fun load(model: GradientTextureModel): Bitmap? {
        return Factory.loadBitmap(model.id)
    }

    companion object Factory {
        private val size = StudioLib.getBottomBarHeight()

        val Factory.bitmapSize: Int
            get() = size

        fun loadBitmap(textureId: Int): Bitmap? {
            return renderTexture(textureId)
        }

        private fun renderTexture(textureId: Int): Bitmap {
            val texture = GradientManager.getInstance().getTexture(textureId)
            val bitmap = GradientUtils.renderGradientBitmapSafe(
                bitmapSize, bitmapSize, texture.gradient, null
            )

            return bitmap
        }
    }
}
