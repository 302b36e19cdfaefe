/*
 * Removes an image's background through a remote service and applies the returned mask to a copy
 * of the input. startSegmentation runs on the IO dispatcher and checks connectivity first. It then
 * logs a start event, uploads the bitmap and decodes the first returned artifact as a mask. It
 * logs a finish or error event with the elapsed time, and on success composites the mask onto a
 * mutable ARGB_8888 copy of the source. Every event passes through sendReport, which tags it with
 * the api name and, when given a start time, the elapsed milliseconds.
 */
package com.ixlevia.posters.utils.segmentation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.core.graphics.createBitmap
import app.backend.Backend
import com.ixlevia.lib.backend.api.ai.rmbg.v1.data.RmBGRequestData
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.CommonUtils
import app.context.StudioLib
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.media2.decodeBitmapOrThrow
import app.media2.toRequestBody

object RemoteSegmentation {

    /**
     * Turns the mask into alpha pixels through NDKBridge, then draws them over the receiver with
     * DST_IN. The receiver keeps its colours, but its alpha is multiplied by the mask's. The
     * receiver must be mutable for Canvas, which is why the caller passes a copy. The mask is
     * drawn at the origin without scaling.
     */
    private fun Bitmap.applyAlphaMask(maskBitmap: Bitmap): Bitmap {
        val arr = IntArray(maskBitmap.width * maskBitmap.height)
        val maskBm = createBitmap(maskBitmap.width, maskBitmap.height).also {
            NDKBridge().setJPEGMaskToAlphaMask(maskBitmap, arr, maskBitmap.width, maskBitmap.height, false)
            BitmapUtils.setPixels(arr, it)
        }
        val p = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            xfermode =
                PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }
        // Makes the receiver keep the alpha written by DST_IN.
        this.setHasAlpha(true)
        Canvas(this@applyAlphaMask).drawBitmap(maskBm, 0f, 0f, p)
        return this
    }

    /**
     * Insertion order puts "api" first, then "time", then the caller's pairs, which overwrite any
     * equal keys. For example, a start of 1000 and a current time of 1450 give "450". A time of 0
     * leaves out the "time" key.
     */
    private fun sendReport(data: List<Pair<String, String>>, time: Long = 0) {
        val map = LinkedHashMap<String, String>()
        map["api"] = "ixlevia_rmbg_segmentation"
        if (time > 0) {
            map["time"] = (System.currentTimeMillis() - time).toString()
        }
        map += data
        StudioLib.logEventMap("apiResponse", map)
    }

    private fun sendErrorReport(sourceImage: Bitmap, msg: String, time: Long) {
        sendReport(
            listOf(
                "state" to "error",
                "reason" to msg,
                "imageWidth" to sourceImage.width.toString(),
                "imageHeight" to sourceImage.height.toString()
            ), time
        )
    }

    /**
     * When offline, this returns a bare IOException at once and logs no report.
     */
    suspend fun startSegmentation(sourceImage: Bitmap): Result<Bitmap> = withContext(Dispatchers.IO) {
        if (!CommonUtils.isInternetAvailable(StudioLib.getAppContext())) {
            return@withContext Result.failure(IOException())
        }

        sendReport(
            listOf(
                "state" to "started",
                "imageWidth" to sourceImage.width.toString(),
                "imageHeight" to sourceImage.height.toString()
            )
        )

        // Taken after the start report, so the logged time covers the request plus decoding.
        val t = System.currentTimeMillis()

        Backend.getInstance().aiClient.rmbgV1().service.removeBackground(
            RmBGRequestData(),
            sourceImage.toRequestBody()
        ).mapCatching {
            // first() throws on an empty artifact list, and mapCatching turns that into a failure
            // that reaches onFailure.
            it.artifacts.first().decodeBitmapOrThrow()
        }.fold(
            onSuccess = {
                sendReport(
                    listOf(
                        "state" to "finished",
                        "imageWidth" to it.width.toString(),
                        "imageHeight" to it.height.toString()
                    ),
                    t
                )

                Result.success(
                    sourceImage.copy(Bitmap.Config.ARGB_8888, true).applyAlphaMask(it)
                )
            },
            onFailure = {
                sendErrorReport(sourceImage, it.toString(), t)
                Result.failure(it)
            }
        )
    }
}
