/*
 * Switches a background layer to a new texture by clearing its path, gradient and video range and
 * then setting the texture on its component, and for custom textures it may also change the page
 * ratio to match the image.
 */
package com.ixlevia.posters.ui.view

import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import kotlin.math.abs

internal suspend fun StyleController.onValueChanged(textureId: Int, l: StyleLayer<*, *>) {
    val newTexture = TextureRepository.resolveTextureId(textureId)
    val background = l as BackgroundLayer
    with(background.style) {
        this.textureId = newTexture
        path = ""
        gradientId = -1
        videoStart = 0
        videoEnd = 0
    }

    if (TextureRepository.isCustomId(newTexture)) {
        val texture = TextureRepository.getInstance().getTexture(newTexture)
        val size = styleLayout.getPhotoSize(PhotoPath.create(texture.path, texture.fileName))
        // This is true when the ratios differ by under 0.01, for example a 1080x1920 view and a
        // 540x960 image both give 0.5625.
        val lc = abs(styleLayout.measuredWidth.toFloat() / styleLayout.measuredHeight - size[0].toFloat() / size[1]) < 0.01
        // The scale is kept only when the texture is remote and already set on the component.
        background.backgroundComponent.setTexture(newTexture, resetScale = !TextureRepository.isRemoteId(newTexture) || background.backgroundComponent.textureId != newTexture)
        if (!lc && getStyle().saveParams == null) onRatioChange(size[0].toFloat() / size[1], false)
    } else {
        background.backgroundComponent.setTexture(newTexture)
    }
}
