/*
 * Builds a gradient miniature by passing the gradient's texture to ShaderFactory at a square size
 * equal to the bottom bar height, read once when the companion initializes.
 */
package com.ixlevia.photostudio.utils.glide.provider

import android.graphics.Bitmap
import com.ixlevia.photostudio.utils.GradientManager
import app.context.StudioLib
import models.GradientRequest
import shader.ShaderFactory

class GradientMiniatureProvider : MiniatureProvider<GradientRequest> {

    override fun createBitmap(model: GradientRequest): Bitmap? {
        return loadGradient(model.id)
    }

    companion object {
        private val miniatureSize = StudioLib.getBottomBarHeight()

        private fun loadGradient(id: Int): Bitmap? {
            val gradient = GradientManager.getInstance().getTexture(id)
            return ShaderFactory.create(miniatureSize, miniatureSize, gradient.texture, null)
        }
    }
}
