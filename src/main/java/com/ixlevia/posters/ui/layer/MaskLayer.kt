/*
 * Base for file-styled layers that can carry a mask. loadMask reads an image source, keeps its
 * alpha, builds the mask path at the current layer size, moves it by the style's relative offsets,
 * and stores its bounds. hasMask reports true only once a loaded source has a nonzero alpha. A
 * null source leaves the earlier mask state unchanged.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.data.style.StyleFile
import svg.ImageSource
import svg.MaskUtils

abstract class MaskLayer<E : StyleBase>
(context: Context, styleBase: StyleFile, width: Int, height: Int) :
    SizedLayer<StyleFile, E>(context, styleBase, width, height) {
    protected var maskAlpha: Float = 0f
        private set
    protected val maskPathBounds: RectF = RectF()
    protected var maskPath: Path = Path()
        private set
    protected var maskSource: ImageSource? = null

    protected fun loadMask(path: String) {
        maskSource = MaskUtils.loadImageSource(this.context, path)
        if (maskSource != null) {
            // Get the masks settings from the style
            val settings = style.maskSettings

            // Keep the alpha of the mask
            maskAlpha = MaskUtils.getAlpha(maskSource!!)

            // Build the mask path at the layer size
            maskPath = MaskUtils.createPath(
                maskSource!!, width, height,
                settings.maskWidth,
                settings.maskHeight
            )

            // The offsets are relative to the layer size
            val m = Matrix()
            // Offsets are fractions of the layer size; for example, 0.1 on a 1000-pixel width
            // moves the path by 100 pixels.
            m.postTranslate(settings.maskOffsetX * width, settings.maskOffsetY * height)
            maskPath.transform(m)

            maskPath.computeBounds(maskPathBounds, true)
        }
    }

    fun hasMask(): Boolean {
        return maskAlpha != 0f
    }
}
