/*
 * Applies the texture picked by a value to a background layer: it normalizes the id and clears the
 * path and video range. For custom textures it may also change the page ratio to the texture's.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import kotlin.math.abs

internal class ValueChangedAction(private val value: Int, private val layer: StyleLayer<*, *>, private val controller: StyleController) {
    fun run() {
        val v = TextureRepository.findValidId(value)
        val styleItem = (layer as BackgroundLayer).getStyleItem()
        val component = layer.component
        styleItem.setTextureId(v)
        styleItem.setPath("")
        styleItem.setVideoStart(0)
        styleItem.setVideoEnd(0)
        if (TextureRepository.isCustomId(v)) {
            val texture = TextureRepository.getInstance().getTexture(v)
            val layout = controller.styleLayout
            val path = PhotoPath.create(texture.getPath(), texture.getUri())
            val sizes = layout.getMediaDuration(path)
            // Page ratio is changed only when it differs from the texture's ratio
            val delta = abs((controller.styleLayout.getMeasuredWidth().toFloat() / controller.styleLayout.getMeasuredHeight()) - (sizes.get(0).toFloat() / sizes.get(1)))
            // Ratios within 0.01 count as equal. For example, a 1080×1080 layout and a 1080×1079
            // texture differ by about 0.0009, so the ratio is kept; a style with saveParams never
            // changes ratio here.
            val useProportionalScaling = delta < 0.01
            // The reset is skipped only for a remote id that is already the component's current
            // one.
            component.applyTexture(v, reset = !TextureRepository.isRemoteId(v) || component.getCurrentId() != v)
            if (!useProportionalScaling && controller.style.saveParams == null) {
                controller.applyRatio(sizes.get(0).toFloat() / sizes.get(1), false)
            }
        } else {
            component.applyTexture(v)
        }
    }
}
