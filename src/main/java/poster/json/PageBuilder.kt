/*
 * Assembles the JSON for one page (background, size, watermark and arrays of files, shapes,
 * strings and text lists) through chained setters on the shared json field. The companion factory
 * builds complete pages: a blank one, one whose BackgroundType becomes a properties object, or one
 * whose image or video file becomes its only file layer. For media pages a missing size is first
 * derived from the file, bounded by the shorter display side, and then passed to withSize.
 */
package poster.json

import android.net.Uri
import app.context.StudioLib
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.ExifOrientationUtils
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.utils.VideoFrameHelper
import java.io.IOException
import kotlin.math.abs

class PageBuilder {

    val json = JsonObject()

    fun withBackground(background: JsonObject?): PageBuilder {
        if (background != null) {
            json.add("background", background)
        }

        return this
    }

    /**
     * Replaces any earlier files array instead of appending to it.
     */
    fun withFiles(files: JsonArray): PageBuilder {
        json.add("files", files)

        return this
    }

    fun withShapes(shapes: JsonArray): PageBuilder {
        json.add("shapes", shapes)

        return this
    }

    fun withSize(width: Int, height: Int): PageBuilder {
        // Both sides must be non-zero or neither is written; for example 1080 by 0 leaves the page
        // without width and height keys.
        if (width != 0 && height != 0) {
            json.addProperty("width", width)
            json.addProperty("height", height)
        }
        return this
    }

    fun withStrings(strings: JsonArray): PageBuilder {
        json.add("strings", strings)

        return this
    }

    fun withTextLists(strings: JsonArray): PageBuilder {
        json.add("textLists", strings)

        return this
    }

    fun withWatermark(watermark: JsonObject?): PageBuilder {
        if (watermark != null) {
            json.add("watermark", watermark)
        }

        return this
    }

    companion object Factory {

        /**
         * Create a page of the given size with no background and no layers.
         */
        fun createBlank(pageWidth: Int, pageHeight: Int): JsonObject {
            return PageBuilder()
                .withSize(pageWidth, pageHeight)
                .json
        }

        /**
         * Create a page with a background and no layers.
         */
        fun createWithBackground(background: BackgroundType, pageWidth: Int = 0, pageHeight: Int = 0): JsonObject {
            // Every background kind is stored at layer index 1; because this when is an expression
            // over a sealed type, a new BackgroundType subclass needs a branch here to compile.
            val backgroundJson = when (background) {
                is ColorBackground -> {
                    LayerPropertiesBuilder()
                        .withColor(background.value)
                        .withLayerIndex(1)
                        .json
                }
                is SimpleStyleBackground -> {
                    // Style and texture backgrounds also store their default color next to their
                    // ID.
                    LayerPropertiesBuilder()
                        .withSimpleStyleId(background.value)
                        .withColor(background.defaultColor)
                        .withLayerIndex(1)
                        .json
                }
                is TextureBackground -> {
                    LayerPropertiesBuilder()
                        .withTextureId(background.value)
                        .withColor(background.defaultColor)
                        .withLayerIndex(1)
                        .json
                }
            }

            // With the default sizes of 0, withSize writes nothing, so the page has a background
            // but no size keys.
            return PageBuilder()
                .withBackground(backgroundJson)
                .withSize(pageWidth, pageHeight)
                .json
        }

        /**
         * Create a page from an image.
         */
        fun createFromImage(mainFile: String, pageWidth: Int, pageHeight: Int): JsonObject {
            var width = pageWidth
            var height = pageHeight

            // A size is derived only when either side is zero, and then both sides are replaced,
            // even the non-zero one.
            if (pageWidth == 0 || pageHeight == 0) {
                val context = StudioLib.getAppContext()
                val displayMetrics = context.resources.displayMetrics

                val photoPath = PhotoPath.of("", mainFile)
                // The shorter display side is passed as the bound, so the same bound applies
                // whichever way the device is held.
                val scaledSize = BitmapUtils.getScaledSize(photoPath, 0,
                    minOf(displayMetrics.widthPixels, displayMetrics.heightPixels))

                if (scaledSize[0] != 0 && scaledSize[1] != 0) {
                    val uri = Uri.parse(mainFile)
                    val degree = abs(BitmapUtils.exifOrientationToDegrees(ExifOrientationUtils.readExifOrientation(uri)))

                    // A quarter-turn EXIF rotation swaps the sides: a scaled 1600 by 1200 image
                    // tagged 90 degrees gives width 1200 and height 1600, and abs makes -90 and
                    // -270 match as well.
                    if (degree == 90 || degree == 270) {
                        width = scaledSize[1]
                        height = scaledSize[0]
                    } else {
                        width = scaledSize[0]
                        height = scaledSize[1]
                    }
                } else {
                    // If the image could not be measured, a square 1080 by 1080 page is used
                    // instead.
                    width = 1080
                    height = 1080
                }
            }

            val files = JsonArray()
            // The page holds exactly one file layer, built from the main file by PhotoLayer.
            files.add(PhotoLayer.createMaskedPhotoJson(mainFile))
            return PageBuilder()
                .withFiles(files)
                .withSize(width, height)
                .json
        }

        /**
         * Create a page from a video.
         */
        @Throws(IOException::class)
        fun createFromVideo(
            mainFile: String,
            pageWidth: Int,
            pageHeight: Int,
            videoStart: Long,
            videoEnd: Long
        ): JsonObject {
            var width = pageWidth
            var height = pageHeight

            if (pageWidth == 0 || pageHeight == 0) {
                val context = StudioLib.getAppContext()
                val displayMetrics = context.resources.displayMetrics

                val photoPath = PhotoPath.of("", mainFile)

                // The returned dimensions are used directly; if either is zero, withSize leaves
                // both size keys out.
                val scaledSize = VideoFrameHelper.getDimensions(photoPath!!,
                    minOf(displayMetrics.widthPixels, displayMetrics.heightPixels))

                width = scaledSize[0]
                height = scaledSize[1]
            }

            val files = JsonArray()
            // The video range goes to the single file layer, not onto the page itself.
            files.add(PhotoLayer.createMaskedVideoJson(mainFile, videoStart, videoEnd))

            return PageBuilder()
                .withFiles(files)
                .withSize(width, height)
                .json
        }
    }
}
