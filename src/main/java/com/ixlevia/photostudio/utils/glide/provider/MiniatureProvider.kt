/*
 * Common contract: build a miniature bitmap for a model, or return null.
 */
package com.ixlevia.photostudio.utils.glide.provider

import android.graphics.Bitmap
import models.BitmapModel

interface MiniatureProvider<in Model : BitmapModel> {
    fun createBitmap(model: Model): Bitmap?
}
