/*
 * Turns a MaskSettings into a Gson JSON object that holds only its non-zero fields, so an
 * all-default mask becomes an empty object.
 */
package com.ixlevia.posters.data.cookie

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class MaskSettingsSerializer : JsonSerializer<MaskSettings> {
    override fun serialize(src: MaskSettings, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonObject().apply {
            // A key is left out only when its value is exactly 0f, the constructor default; for
            // example, width 120 with offsets 0 gives {"maskWidth":120.0}.
            if (src.maskWidth != 0f) {
                addProperty("maskWidth", src.maskWidth)
            }
            if (src.maskHeight != 0f) {
                addProperty("maskHeight", src.maskHeight)
            }
            if (src.maskOffsetX != 0f) {
                addProperty("maskOffsetX", src.maskOffsetX)
            }
            if (src.maskOffsetY != 0f) {
                addProperty("maskOffsetY", src.maskOffsetY)
            }
        }
    }
}
