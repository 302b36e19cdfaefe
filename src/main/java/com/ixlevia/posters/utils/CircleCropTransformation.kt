/*
 * Glide bitmap transformation that cuts the centered square out of the source image and paints it
 * as an anti-aliased circle on an ARGB_8888 bitmap whose side is the source's shorter side.
 * transform hands straight to cropToCircle, which takes a result bitmap from Glide's BitmapPool
 * when one of that size is available.
 */
package com.ixlevia.posters.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class CircleCropTransformation : BitmapTransformation() {

    /**
     * outWidth and outHeight are ignored. For example, a 300x200 source always yields a 200x200
     * circle.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        cropToCircle(pool, toTransform)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // No-op.
    }

    companion object {
        private fun cropToCircle(pool: BitmapPool, source: Bitmap): Bitmap {
            val size = minOf(source.width, source.height)
            // The offsets center the square. For 300x200, size is 200, x is 50 and y is 0.
            val x = (source.width - size) / 2
            val y = (source.height - size) / 2
            val squared = Bitmap.createBitmap(source, x, y, size, size)
            // Reuses a pooled bitmap of the exact square size when the pool has one, and allocates
            // a new one otherwise.
            val result = pool.get(size, size, Bitmap.Config.ARGB_8888)
                ?: Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(result)
            val paint = Paint().apply {
                // The shader maps the square bitmap from the origin. Drawing a circle centered at
                // (radius, radius) with that radius shows only the square's inscribed disc, and
                // the corners are left unpainted.
                shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                isAntiAlias = true
            }
            val radius = size / 2f
            canvas.drawCircle(radius, radius, radius, paint)
            return result
        }
    }
}
