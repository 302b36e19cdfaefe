/*
 * Builds and keeps one small thumbnail of the current photo, sized to the bottom bar height and
 * cropped to a centered square by default. get returns the kept bitmap and builds it from
 * PhotoHolder's photo on first use; from builds it instead by reading a photo path through a
 * KeyStreamCipher on a background dispatcher, and replaces the kept one. Both paths share
 * cachedBitmap, which is volatile so that a value set by from is seen by later get calls. Each
 * build also preallocates IntArrayPool for the miniature's pixel count.
 */
package com.ixlevia.photostudio.utils.glide

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

import app.context.StudioLib
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.ExifOrientationUtils
import com.ixlevia.photostudio.utils.IntArrayPool
import com.ixlevia.photostudio.utils.PhotoHolder
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PhotoMiniature {
    @Volatile
    private var cachedBitmap: Bitmap? = null

    /**
     * Scales the photo so its shorter side equals viewSize and, when square, keeps the centre.
     * E.g. a 2000x1000 photo with viewSize 100 scales to 200x100 with xPadding 50, and the square
     * result shows columns 50 to 150.
     */
    private fun createMiniature(originalBitmap: Bitmap?, viewSize: Int, square: Boolean): Bitmap? {
        if (originalBitmap == null) {
            return null
        }

        val bHeight = originalBitmap.height
        val bWidth = originalBitmap.width
        val width: Int
        val height: Int
        var xPadding = 0
        var yPadding = 0
        // A square photo goes to the else branch, which gives both sides the value viewSize and
        // zero padding.
        if (bHeight > bWidth) {
            width = viewSize
            height = (originalBitmap.height.toFloat() / originalBitmap.width * viewSize).toInt()
            xPadding = 0
            yPadding = (height / 2) - (viewSize / 2)
        } else {
            height = viewSize
            width = (originalBitmap.width.toFloat() / originalBitmap.height * viewSize).toInt()
            xPadding = (width / 2) - (viewSize / 2)
            yPadding = 0
        }

        val matrix = Matrix()
        matrix.postScale(width.toFloat() / originalBitmap.width, height.toFloat() / originalBitmap.height)
        val scaledBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.width, originalBitmap.height, matrix, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        var result = scaledBitmap
        if (square) {
            result = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            canvas.drawBitmap(scaledBitmap, -xPadding.toFloat(), -yPadding.toFloat(), paint)
        }

        // Preallocates for the returned bitmap's pixel count, which is viewSize squared when
        // square.
        IntArrayPool.preallocate(result.width * result.height)

        return result
    }

    @JvmStatic
    operator fun get(square: Boolean = true): Bitmap? {
        var result: Bitmap? = null
        synchronized(this) {
            if (cachedBitmap == null) {
                synchronized(this) {
                    // This blocks the calling thread until the photo is back after a restart, so
                    // the current photo can be read.
                    PhotoHolder.getInstance().reloadIfNeeded()
                    // If the photo has no bitmap, createMiniature returns null, so the next call
                    // to get tries again.
                    cachedBitmap = createMiniature(PhotoHolder.getInstance().getPhoto().getBitmap(), StudioLib.getBottomBarHeight(), square)
                }
            }
            result = cachedBitmap
        }
        return result
    }

    suspend fun from(photoPath: PhotoPath, encoder: KeyStreamCipher?, square: Boolean = true) {
        withContext(Dispatchers.Default) {
            val metrics = StudioLib.getAppContext().resources.displayMetrics
            // The shorter screen side caps the decoded size before the bitmap is rotated by its
            // EXIF angle and shrunk to the bar height.
            val maxSize = minOf(metrics.widthPixels, metrics.heightPixels)
            val bitmap = BitmapUtils.loadFittedBitmap(photoPath, encoder, maxSize)
            // Assigned without taking the lock that get uses.
            cachedBitmap = createMiniature(
                BitmapUtils.rotateBitmap(bitmap, ExifOrientationUtils.getRotationDegrees(photoPath)),
                StudioLib.getBottomBarHeight(),
                square
            )
        }
    }
}
