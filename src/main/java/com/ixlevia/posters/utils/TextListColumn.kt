/*
 * A column of style texts with a uuid that can go to and from a Parcel and, through the nested SD
 * adapter, to and from Gson JSON. Both paths supply a random uuid when none is stored, and a
 * missing list becomes an empty one.
 */
package com.ixlevia.posters.utils

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixlevia.posters.data.style.StyleText
import com.google.gson.annotations.SerializedName as SerializedKey
import java.lang.reflect.Type
import java.util.UUID

data class TextListColumn(
    @SerializedKey("textList") val textList: MutableList<StyleText>,
    @SerializedKey("uuid") val uuid: UUID
) : Parcelable {

    constructor(parcel: Parcel) : this(
        textList = readTextList(parcel),
        uuid = readUuid(parcel)
    )

    /**
     * Copies each StyleText, so edits to the copy's list or items do not reach this column; the
     * uuid is shared. A call with no arguments resolves to this function rather than to the
     * generated data-class copy.
     */
    fun copy() = TextListColumn(textList.map { it.copy() }.toMutableList(), uuid)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the constructor: the typed array first, then the uuid.
        parcel.writeTypedArray(textList.toTypedArray(), flags)
        parcel.writeSerializable(uuid)
    }

    override fun describeContents(): Int = 0

    companion object {

        /**
         * Android looks up a Parcelable's creator through a static field named CREATOR, and
         * JvmField exposes it as one.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextListColumn> {
            override fun createFromParcel(source: Parcel): TextListColumn {
                return TextListColumn(source)
            }

            override fun newArray(size: Int): Array<TextListColumn?> = arrayOfNulls(size)
        }

        private fun readTextList(parcel: Parcel): MutableList<StyleText> {
            // A null array read from the parcel becomes an empty list.
            return parcel.createTypedArrayList(StyleText.CREATOR)?.toMutableList() ?: mutableListOf()
        }

        private fun readUuid(parcel: Parcel): UUID {
            val serializedUuid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                parcel.readSerializable(UUID::class.java.classLoader, UUID::class.java)
            } else {
                @Suppress("DEPRECATION")
                parcel.readSerializable() as? UUID
            }
            // When no uuid is read back, a fresh random one is used instead.
            return serializedUuid ?: UUID.randomUUID()
        }

        /**
         * As a Gson adapter, it writes textList as an array of context-serialized StyleText and
         * writes uuid in its string form.
         */
        class SD : JsonDeserializer<TextListColumn>, JsonSerializer<TextListColumn> {
            override fun serialize(src: TextListColumn, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
                val jsonObject = JsonObject()
                val jsonArray = JsonArray()
                for (text in src.textList) {
                    jsonArray.add(context.serialize(text))
                }
                jsonObject.add("textList", jsonArray)
                jsonObject.add("uuid", JsonPrimitive(src.uuid.toString()))
                return jsonObject
            }

            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): TextListColumn {
                val jsonObject = json.getAsJsonObject()
                val newList = ArrayList<StyleText>()
                // An absent textList key leaves the list empty.
                if (jsonObject.has("textList")) {
                    val jsonArray = jsonObject.getAsJsonArray("textList")
                    for (i in 0 until jsonArray.size()) {
                        val text: StyleText = context.deserialize(jsonArray.get(i), StyleText::class.java)
                        newList.add(text)
                    }
                }
                // An absent or empty uuid gets a random one; a non-empty string that is not a
                // valid UUID makes UUID.fromString throw.
                val uuid: UUID = if (jsonObject.has("uuid")) {
                    if (jsonObject.get("uuid").getAsString().isNotEmpty())
                        UUID.fromString(jsonObject.get("uuid").getAsString())
                    else UUID.randomUUID()
                } else UUID.randomUUID()

                return TextListColumn(newList, uuid)
            }
        }
    }
}
