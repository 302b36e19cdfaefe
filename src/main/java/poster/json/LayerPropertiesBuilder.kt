/*
 * Builds a flat JSON object of layer properties, such as the page backgrounds made by PageBuilder,
 * through chained calls that add keys to the shared json field and return the same builder. Unlike
 * LayerBuilder, no setter here skips a value: empty strings, -1 and zeros are all written.
 */
package poster.json

import com.google.gson.JsonObject
import java.util.UUID

class LayerPropertiesBuilder {

    /**
     * Mutated by each with-call; read it only after the chain.
     */
    val json = JsonObject()

    /**
     * Takes an int color, while LayerBuilder.withColor takes a string.
     */
    fun withColor(color: Int): LayerPropertiesBuilder {
        json.addProperty("color", color)
        return this
    }

    fun withLine(x1: Float, y1: Float, x2: Float, y2: Float): LayerPropertiesBuilder {
        json.addProperty("x1", x1)
        json.addProperty("y1", y1)
        json.addProperty("x2", x2)
        json.addProperty("y2", y2)

        return this
    }

    fun withGradientId(gradientId: Int): LayerPropertiesBuilder {
        json.addProperty("gradientId", gradientId)

        return this
    }

    fun withLayerIndex(index: Int): LayerPropertiesBuilder {
        json.addProperty("layerIndex", index)

        return this
    }

    fun withPath(path: String): LayerPropertiesBuilder {
        json.addProperty("path", path)

        return this
    }

    fun withScale(scale: Float): LayerPropertiesBuilder {
        json.addProperty("scale", scale)

        return this
    }

    fun withShaderOffset(offsetX: Float, offsetY: Float): LayerPropertiesBuilder {
        json.addProperty("shaderOffsetX", offsetX)
        json.addProperty("shaderOffsetY", offsetY)

        return this
    }

    fun withShaderScale(scale: Float): LayerPropertiesBuilder {
        json.addProperty("shaderScale", scale)

        return this
    }

    fun withSimpleStyleId(id: Int): LayerPropertiesBuilder {
        json.addProperty("simpleStyleId", id)

        return this
    }

    fun withTextureId(id: Int): LayerPropertiesBuilder {
        json.addProperty("textureId", id)

        return this
    }

    fun withUuid(uuid: UUID): LayerPropertiesBuilder {
        json.addProperty("uuid", uuid.toString())

        return this
    }

    /**
     * Writes no repeat flag, unlike the LayerBuilder version.
     */
    fun withVideoRange(videoStart: Long, videoEnd: Long): LayerPropertiesBuilder {
        json.addProperty("videoStart", videoStart)
        json.addProperty("videoEnd", videoEnd)

        return this
    }
}
