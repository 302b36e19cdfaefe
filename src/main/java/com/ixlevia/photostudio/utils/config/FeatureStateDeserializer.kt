/*
 * Gson deserializer that builds a FeatureState from a JSON object, putting a default in for each
 * missing key and turning string flags into booleans.
 */
package com.ixlevia.photostudio.utils.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class FeatureStateDeserializer : JsonDeserializer<FeatureState> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): FeatureState {
        // Reads every field once. A missing key falls back to an empty string, to -1 for credits,
        // or to 0 for the other int fields.
        val state = object {
            val enabled = json.asJsonObject.get("enabled")?.asString ?: ""
            val value = json.asJsonObject.get("value")?.asString ?: ""
            val credits = json.asJsonObject.get("credits")?.asInt ?: -1
            val provider = json.asJsonObject.get("provider")?.asString ?: ""
            val rewarded = json.asJsonObject.get("rewarded")?.asInt ?: 0
            val async = json.asJsonObject.get("async")?.asInt ?: 0
            val isFree = json.asJsonObject.get("isFree")?.asString ?: ""
            val adInterval = json.asJsonObject.get("ad_interval")?.asInt ?: 0
        }


        // Only the exact string "1" counts as true. So {"enabled":"1"} gives true, while "true" or
        // an absent key gives false.
        return FeatureState(
            state.enabled == "1",
            state.value,
            state.credits,
            state.provider,
            state.rewarded,
            state.async,
            state.isFree == "1",
            state.adInterval
        )
    }
}
