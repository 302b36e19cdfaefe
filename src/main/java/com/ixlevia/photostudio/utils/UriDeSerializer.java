/*
 * Converts an Android Uri to and from a JSON string for Gson, and maps JSON null and a null Uri to
 * each other.
 */
package com.ixlevia.photostudio.utils;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UriDeSerializer implements JsonDeserializer<Uri>, JsonSerializer<Uri> {
    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext dserContext) throws JsonParseException {
        // Checks identity against JsonNull.INSTANCE; any other element is read with getAsString
        // and passed to Uri.parse.
        if (json == JsonNull.INSTANCE) {
            return null;
        }
        return Uri.parse(json.getAsString());
    }

    @Override
    public JsonElement serialize(Uri value, Type type, JsonSerializationContext context) {
        if (value != null) {
            return new JsonPrimitive(value.toString());
        }
        return JsonNull.INSTANCE;
    }
}
