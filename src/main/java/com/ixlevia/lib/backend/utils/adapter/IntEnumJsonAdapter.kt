/*
 * Moshi adapter that writes an enum constant as the integer value it exposes through
 * IntValueSource, and writes a JSON null for a null enum.
 */
package com.ixlevia.lib.backend.utils.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import values.IntValueSource

class IntEnumJsonAdapter : JsonAdapter<Enum<*>?>() {

    @FromJson
    override fun fromJson(reader: JsonReader): Enum<*>? {
        return if (reader.peek() != JsonReader.Token.NULL) {
            reader.nextInt()
            null
        } else {
            reader.nextNull()
        }
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: Enum<*>?) {
        // Every non-null enum passed here must implement IntValueSource for the cast to succeed.
        writer.value(if (value != null) (value as IntValueSource).value else null)
    }
}
