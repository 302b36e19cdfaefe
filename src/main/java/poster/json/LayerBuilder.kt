/*
 * Builds the JSON object for one layer through chained calls that each add keys to the shared json
 * field and return the same builder, so a caller reads json once the chain is done. Setters taking
 * objects turn them into nested trees with the Gson from GsonProvider. Several setters skip an
 * empty string, null or -1, so those keys stay absent. Calling a setter again overwrites the keys
 * it wrote before.
 */
package poster.json

import com.google.gson.JsonObject
import com.ixlevia.posters.data.cookie.MaskSettings
import com.ixlevia.posters.data.cookie.PhotoAdjustments
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.utils.GsonProvider
import java.util.UUID

class LayerBuilder(typeName: String) {

    /**
     * Every with-method mutates this object in place, so reading it before the chain ends gives a
     * partial layer.
     */
    val json = JsonObject()

    /**
     * An empty typeName leaves the key out rather than writing an empty value.
     */
    init {
        if (typeName.isNotEmpty()) {
            json.addProperty("typeName", typeName)
        }
    }

    fun withAlpha(alpha: Int): LayerBuilder {
        json.addProperty("alpha", alpha)

        return this
    }

    fun withAngle(angle: Float): LayerBuilder {
        json.addProperty("angle", angle)

        return this
    }

    fun withAnimation(animation: Animation?): LayerBuilder {
        if (animation != null) {
            json.add("animation", GsonProvider.getGson().toJsonTree(animation))
        }

        return this
    }

    /**
     * Empty strings are skipped, so calling withColor("") after a real color keeps the earlier
     * color.
     */
    fun withColor(color: String): LayerBuilder {
        if (color != "") {
            json.addProperty("color", color)
        }

        return this
    }

    fun withLine(x1: Float, y1: Float, x2: Float, y2: Float): LayerBuilder {
        json.addProperty("x1", x1)
        json.addProperty("y1", y1)
        json.addProperty("x2", x2)
        json.addProperty("y2", y2)

        return this
    }

    fun withFile(file: String): LayerBuilder {
        json.addProperty("file", file)

        return this
    }

    fun withLayerIndex(layerIndex: Int): LayerBuilder {
        json.addProperty("layerIndex", layerIndex)

        return this
    }

    fun withMask(mask: String): LayerBuilder {
        if (mask != "") {
            json.addProperty("mask", mask)
        }

        return this
    }

    /**
     * Unlike withAnimation and withPhotoAdjustments, this takes a non-null object and always
     * writes the key.
     */
    fun withMaskSettings(maskSettings: MaskSettings): LayerBuilder {
        json.add("maskSettings", GsonProvider.getGson().toJsonTree(maskSettings))

        return this
    }

    fun withPageIndex(pageIndex: Int): LayerBuilder {
        json.addProperty("pageIndex", pageIndex)

        return this
    }

    fun withPath(path: String): LayerBuilder {
        if (path != "") {
            json.addProperty("path", path)
        }

        return this
    }

    fun withPhotoAdjustments(photoAdjustments: PhotoAdjustments?): LayerBuilder {
        if (photoAdjustments != null) {
            json.add("photoAdjustments", GsonProvider.getGson().toJsonTree(photoAdjustments))
        }

        return this
    }

    /**
     * Only ever writes true; a layer that never calls this simply lacks the key.
     */
    fun withSegmentationApplied(): LayerBuilder {
        json.addProperty("segmentationApplied", true)

        return this
    }

    /**
     * Writes five flat keys prefixed with shadow rather than one nested object.
     */
    fun withShadow(x: Float, y: Float, color: Int, alpha: Int, size: Int): LayerBuilder {
        json.addProperty("shadowX", x)
        json.addProperty("shadowY", y)
        json.addProperty("shadowColor", color)
        json.addProperty("shadowAlpha", alpha)
        json.addProperty("shadowSize", size)

        return this
    }

    fun withSimpleStyleId(simpleStyleId: Int): LayerBuilder {
        json.addProperty("simpleStyleId", simpleStyleId)

        return this
    }

    /**
     * The count key is snake_case, unlike every other key in this builder, so renaming it changes
     * the stored format.
     */
    fun withSlide(slide: Int, countOfSlides: Int): LayerBuilder {
        json.addProperty("slide", slide)
        json.addProperty("count_of_slides", countOfSlides)

        return this
    }

    /**
     * -1 means no texture and writes nothing; any other value, including 0, is stored.
     */
    fun withTextureId(textureId: Int): LayerBuilder {
        if (textureId != -1) {
            json.addProperty("textureId", textureId)
        }

        return this
    }

    fun withTouchable(touchable: Boolean): LayerBuilder {
        json.addProperty("isTouchable", touchable)

        return this
    }

    /**
     * Stored as the UUID's string form, not as its numeric parts.
     */
    fun withUuid(uuid: UUID): LayerBuilder {
        json.addProperty("uuid", uuid.toString())

        return this
    }

    fun withUri(uri: String): LayerBuilder {
        if (uri != "") {
            json.addProperty("uri", uri)
        }

        return this
    }

    /**
     * Both bounds are written as given, with no ordering enforced between start and end.
     */
    fun withVideoRange(videoStart: Long, videoEnd: Long, repeatVideo: Boolean): LayerBuilder {
        json.addProperty("videoStart", videoStart)
        json.addProperty("videoEnd", videoEnd)
        json.addProperty("repeatVideo", repeatVideo)

        return this
    }
}
