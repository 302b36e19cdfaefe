/*
 * Builds the Gson JSON form of PhotoAdjustments. The three filter fields appear only when a filter
 * is chosen, while the seven color slider values are always written, even when they are 0.
 */
package com.ixlevia.posters.data.cookie

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class PhotoAdjustmentsSerializer : JsonSerializer<PhotoAdjustments> {
    override fun serialize(
        src: PhotoAdjustments,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement {
        val jsonObject = JsonObject()

        // When filterId is 0, filterId, filterLevelProgress and filterOpacityProgress are all
        // dropped, even if level or opacity is non-zero; for example, filterId 0 with opacity 50
        // writes no filter keys.
        if(src.filterId != 0) {
            jsonObject.addProperty("filterId", src.filterId)
            jsonObject.addProperty("filterLevelProgress", src.filterLevelProgress)
            jsonObject.addProperty("filterOpacityProgress", src.filterOpacityProgress)
        }

        jsonObject.addProperty("brightnessProgress", src.brightnessProgress)
        jsonObject.addProperty("contrastProgress", src.contrastProgress)
        jsonObject.addProperty("saturationProgress", src.saturationProgress)
        jsonObject.addProperty("temperatureProgress", src.temperatureProgress)
        jsonObject.addProperty("highlightsProgress", src.highlightsProgress)
        jsonObject.addProperty("midtonesProgress", src.midtonesProgress)
        jsonObject.addProperty("shadowsProgress", src.shadowsProgress)

        return jsonObject
    }
}
