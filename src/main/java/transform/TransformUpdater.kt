package transform

import com.ixlevia.photostudio.visual.components.texturetransform.TransformController

/**
 * Brings a texture transform's pan back in line with its stored percentages once the layer it
 * fills has changed size.
 */
class TransformUpdater(private val controller: TransformController) {
    fun update() {
        controller.applyPercentOffsets()
    }
}
