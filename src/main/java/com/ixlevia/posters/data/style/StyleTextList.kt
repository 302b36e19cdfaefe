/*
 * Holds the style of a multi-column text list placed on a page, and moves it through Android
 * Parcels and Gson JSON. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, so the two must change together. The nested SD adapter maps the same fields to a
 * JSON object, stores the columns as a string of JSON and fills in defaults for absent keys.
 * pageIndex and uuid sit outside the primary constructor and are set afterwards by every creation
 * path. equals, hashCode and toString all leave those two fields out.
 */
package com.ixlevia.posters.data.style

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.utils.TextListColumn
import com.google.gson.annotations.SerializedName as c
import java.lang.reflect.Type
import java.util.UUID

/**
 * Instances compare only their styling fields, so two lists on different pages or with different
 * uuids still count as equal.
 */
class StyleTextList(
    @c("columns")
    val columns: List<TextListColumn>,
    @c("angle")
    val angle: Float,
    @c("pivotX")
    val pivotX: Float,
    @c("pivotY")
    val pivotY: Float,
    @c("caseState")
    val caseState: Int,
    @c("listType")
    val listType: Int,
    @c("drawUnderline")
    val drawUnderline: Boolean,
    @c("drawBorder")
    val drawBorder: Boolean,
    @c("drawDots")
    val drawDots: Boolean,
    @c("animation")
    var animation: Animation?,
    @c("layerIndex")
    override var layerIndex: Int
) : StyleItem {
    override var pageIndex: Int = 0
    /**
     * A random id is assigned on construction, and the Parcel constructor, copy and deserialize
     * each overwrite it afterwards.
     */
    override var uuid: UUID = UUID.randomUUID()
    override val isTouchable: Boolean = true

    /**
     * Reads follow the writeToParcel order: columns, three floats, two ints, three flag bytes,
     * animation and layerIndex, then pageIndex and uuid in the body. A null column array becomes
     * an empty list, and a flag is true only for byte 1.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(TextListColumn.CREATOR)?.toMutableList() ?: mutableListOf(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() == 1.toByte(),
        parcel.readByte() == 1.toByte(),
        parcel.readByte() == 1.toByte(),
        if (Build.VERSION.SDK_INT >= 33)
            parcel.readParcelable(Animation::class.java.classLoader, Animation::class.java)
        else
            @Suppress("DEPRECATION") parcel.readParcelable(Animation::class.java.classLoader),
        parcel.readInt()
    ) {
        pageIndex = parcel.readInt()
        // API 33 and later use the typed overload, while older versions use the deprecated one.
        // Any result that is not a UUID, including null, is replaced with a new random id.
        uuid = (if (Build.VERSION.SDK_INT >= 33)
            parcel.readSerializable(UUID::class.java.classLoader, UUID::class.java)
        else
            @Suppress("DEPRECATION") parcel.readSerializable()) as? UUID ?: UUID.randomUUID()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedArray(columns.toTypedArray(), flags)
        dest.writeFloat(angle)
        dest.writeFloat(pivotX)
        dest.writeFloat(pivotY)
        dest.writeInt(caseState)
        dest.writeInt(listType)
        // Each boolean takes one byte, 1 for true and 0 for false, which matches the == 1 checks
        // in the Parcel constructor.
        dest.writeByte(if (drawUnderline) 1 else 0)
        dest.writeByte(if (drawBorder) 1 else 0)
        dest.writeByte(if (drawDots) 1 else 0)
        dest.writeParcelable(animation, flags)
        dest.writeInt(layerIndex)
        dest.writeInt(pageIndex)
        // pageIndex and uuid are written last because the Parcel constructor body reads them only
        // after the primary constructor has consumed everything else.
        dest.writeSerializable(uuid)
    }

    override fun describeContents() = 0

    /**
     * Columns are copied one by one, so edits to the copy's columns leave this list untouched,
     * while both instances share the same animation object. pageIndex and uuid are carried over,
     * so the copy keeps the same identity.
     */
    fun copy(): StyleTextList {
        val list = StyleTextList(
            columns.map { it.copy() }.toMutableList(),
            angle,
            pivotX,
            pivotY,
            caseState,
            listType,
            drawUnderline,
            drawBorder,
            drawDots,
            animation,
            layerIndex
        )
        list.pageIndex = pageIndex
        list.uuid = uuid
        return list
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StyleTextList) return false
        // Floats are compared with compareTo rather than ==, so NaN equals NaN and 0.0f differs
        // from -0.0f, which is consistent with Float.hashCode in hashCode.
        return columns == other.columns &&
                angle.compareTo(other.angle) == 0 &&
                pivotX.compareTo(other.pivotX) == 0 &&
                pivotY.compareTo(other.pivotY) == 0 &&
                caseState == other.caseState &&
                listType == other.listType &&
                drawUnderline == other.drawUnderline &&
                drawBorder == other.drawBorder &&
                drawDots == other.drawDots &&
                animation == other.animation &&
                layerIndex == other.layerIndex
    }

    /**
     * Folds in the same fields that equals checks, multiplying by 31 at each step, so equal
     * objects give equal hashes; a null animation adds 0.
     */
    override fun hashCode(): Int {
        var result = columns.hashCode()
        result = 31 * result + angle.hashCode()
        result = 31 * result + pivotX.hashCode()
        result = 31 * result + pivotY.hashCode()
        result = 31 * result + caseState
        result = 31 * result + listType
        result = 31 * result + drawUnderline.hashCode()
        result = 31 * result + drawBorder.hashCode()
        result = 31 * result + drawDots.hashCode()
        result = 31 * result + (animation?.hashCode() ?: 0)
        result = 31 * result + layerIndex
        return result
    }

    override fun toString(): String {
        return "StyleTextList(columns=$columns, angle=$angle, pivotX=$pivotX, pivotY=$pivotY, caseState=$caseState, listType=$listType, drawUnderline=$drawUnderline, drawBorder=$drawBorder, drawDots=$drawDots, animation=$animation, layerIndex=$layerIndex)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StyleTextList> = object : Parcelable.Creator<StyleTextList> {
            override fun createFromParcel(source: Parcel) = StyleTextList(source)

            override fun newArray(size: Int): Array<StyleTextList?> = arrayOfNulls(size)
        }

        class SD : JsonDeserializer<StyleTextList>,
            JsonSerializer<StyleTextList> {
            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext
            ): StyleTextList {
                val jsonObject = json.asJsonObject
                val columns = mutableListOf<TextListColumn>()
                // A missing columns key yields an empty list. Otherwise a value such as
                // "[{...},{...}]" is parsed from the string into an array of two objects, and each
                // object goes back through context as a TextListColumn.
                if (jsonObject.has("columns")) {
                    // Columns are stored as a JSON array encoded in a string
                    val jsonArray = JsonParser.parseString(jsonObject["columns"].asString).asJsonArray
                    for (i in 0 until jsonArray.size()) {
                        val column = context.deserialize<TextListColumn>(jsonArray[i], TextListColumn::class.java)
                        columns.add(column)
                    }
                }
                val animation = if (jsonObject.has("animation")) {
                    context.deserialize<Animation>(jsonObject["animation"], Animation::class.java)
                } else {
                    null
                }
                // An absent or empty uuid gets a new random id, and a malformed non-empty string
                // makes UUID.fromString throw.
                val uuid = if (jsonObject.has("uuid") && jsonObject["uuid"].asString.isNotEmpty()) {
                    UUID.fromString(jsonObject["uuid"].asString)
                } else {
                    UUID.randomUUID()
                }
                // Absent number and flag keys fall back to 0 or false, but a missing layerIndex
                // becomes Int.MAX_VALUE.
                return StyleTextList(
                    columns,
                    jsonObject["angle"]?.asFloat ?: 0f,
                    jsonObject["pivotX"]?.asFloat ?: 0f,
                    jsonObject["pivotY"]?.asFloat ?: 0f,
                    jsonObject["caseState"]?.asInt ?: 0,
                    jsonObject["listType"]?.asInt ?: 0,
                    jsonObject["drawUnderline"]?.asBoolean ?: false,
                    jsonObject["drawBorder"]?.asBoolean ?: false,
                    jsonObject["drawDots"]?.asBoolean ?: false,
                    animation,
                    jsonObject["layerIndex"]?.asInt ?: Int.MAX_VALUE
                ).apply {
                    this.uuid = uuid
                    // A missing pageIndex defaults to 0, which is the same as the property's
                    // initial value.
                    pageIndex = if (jsonObject.has("pageIndex")) jsonObject["pageIndex"].asInt else 0
                }
            }

            override fun serialize(
                src: StyleTextList,
                typeOfSrc: Type,
                context: JsonSerializationContext
            ): JsonElement {
                val jsonObject = JsonObject()
                val jsonArray = JsonArray()
                for (text in src.columns) {
                    jsonArray.add(context.serialize(text))
                }
                // The array is stored as its string text rather than as a nested array, because
                // deserialize reparses it from a string. For two columns the value is a single
                // string like "[{...},{...}]".
                jsonObject.addProperty("columns", jsonArray.toString())
                jsonObject.addProperty("angle", src.angle)
                jsonObject.addProperty("pivotX", src.pivotX)
                jsonObject.addProperty("pivotY", src.pivotY)
                jsonObject.addProperty("caseState", src.caseState)
                jsonObject.addProperty("listType", src.listType)
                jsonObject.addProperty("drawUnderline", src.drawUnderline)
                jsonObject.addProperty("drawBorder", src.drawBorder)
                jsonObject.addProperty("drawDots", src.drawDots)
                // The animation key is omitted when the value is null, and deserialize then
                // returns null because the key is absent.
                if (src.animation != null) {
                    jsonObject.add("animation", context.serialize(src.animation))
                }
                jsonObject.addProperty("layerIndex", src.layerIndex)
                // No uuid key is written, so deserializing this output always takes the random-id
                // branch and gives the object a new uuid.
                jsonObject.addProperty("pageIndex", src.pageIndex)
                return jsonObject
            }
        }
    }
}
