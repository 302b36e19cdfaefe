package com.ixlevia.posters.data.style

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.SerializedName
import com.ixlevia.posters.utils.KParcelable
import com.ixlevia.posters.utils.ParcelableUtils
import java.io.Serializable
import java.lang.reflect.Type
import java.util.ArrayList

/**
 * Style page data: it can be passed as a Parcelable, and SD converts it to and from JSON. equals,
 * hashCode, copy, the parcel code and SD must all cover the same nine fields.
 */
class StylePage : KParcelable, Serializable {
    @SerializedName("id")
    val id: Int
    @SerializedName("background")
    var background: StyleBackground? = null
        private set
    @SerializedName("files")
    var files: MutableList<StyleFile>
    @SerializedName("watermark")
    var watermark: StyleWatermark? = null
        private set
    @SerializedName("strings")
    var strings: MutableList<StyleText>? = null
    @SerializedName("width")
    var width: Int = 0
    @SerializedName("height")
    var height: Int = 0
    @SerializedName("textLists")
    var textLists: MutableList<StyleTextList>? = null
        private set
    @SerializedName("shapes")
    var shapes: MutableList<StyleShape>? = null
        private set

    /**
     * Returns a hash code based on the field values.
     */
    override fun hashCode(): Int {
        // This uses the same fields as equals. A field added to one must be added to the other, or
        // equal pages could hash differently.
        var result = id
        result = 31 * result + (background?.hashCode() ?: 0)
        result = 31 * result + files.hashCode()
        result = 31 * result + (watermark?.hashCode() ?: 0)
        result = 31 * result + (strings?.hashCode() ?: 0)
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + (textLists?.hashCode() ?: 0)
        result = 31 * result + (shapes?.hashCode() ?: 0)
        return result
    }

    /**
     * The fields are read in the order writeToParcel writes them: id first, then files, strings,
     * textLists, shapes, background, watermark, width and height. Changing either side alone
     * shifts every later value.
     */
    constructor(src: Parcel) : this(src.readInt()) {
        files = ArrayList()
        // readList appends to the list passed in, so each list is first set to a fresh empty
        // ArrayList. A list written as null comes back as empty, not null.
        src.readList(files, StyleFile::class.java.classLoader)
        strings = ArrayList()
        src.readList(strings!!, StyleText::class.java.classLoader)
        textLists = ArrayList()
        src.readList(textLists!!, StyleTextList::class.java.classLoader)
        shapes = ArrayList()
        src.readList(shapes!!, StyleShape::class.java.classLoader)

        background = src.readParcelable(StyleBackground::class.java.classLoader)
        watermark = src.readParcelable(StyleWatermark::class.java.classLoader)

        width = src.readInt()
        height = src.readInt()
    }

    constructor(
        id: Int,
        background: StyleBackground?,
        files: MutableList<StyleFile>,
        watermark: StyleWatermark?,
        strings: MutableList<StyleText>?,
        width: Int = 0,
        height: Int = 0,
        textLists: MutableList<StyleTextList>? = null,
        shapes: MutableList<StyleShape>? = null,
    ) {
        this.id = id
        this.background = background
        this.files = files
        this.watermark = watermark
        this.strings = strings
        this.width = width
        this.height = height
        this.textLists = textLists
        this.shapes = shapes
    }

    /**
     * This gives empty files and strings lists, null background and watermark, and zero width and
     * height. textLists and shapes stay null.
     */
    constructor(id: Int) : this(id, null, ArrayList(), null, ArrayList())

    /**
     * Deep copy: every element and the background and watermark are duplicated, so editing the
     * copy leaves this page untouched. The id is kept. Null strings, textLists or shapes become
     * empty lists in the copy, so the copy can differ from this page under equals.
     */
    fun copy(): StylePage {
        val newFiles = ArrayList<StyleFile>()
        for (f in files) {
            newFiles.add(f.duplicate())
        }
        val newStrings = ArrayList<StyleText>()
        strings?.let {
            for (f in it) {
                newStrings.add(f.copy())
            }
        }
        val newTextLists = ArrayList<StyleTextList>()
        textLists?.let {
            for (f in it) {
                newTextLists.add(f.copy())
            }
        }
        val newShapes = ArrayList<StyleShape>()
        shapes?.let {
            for (f in it) {
                newShapes.add(f.copy())
            }
        }
        return StylePage(id, background?.duplicate(), newFiles, watermark?.duplicate(), newStrings, width, height, newTextLists, newShapes)
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation.
     */
    override fun describeContents(): Int {
        return ParcelableUtils.getContentsFlags(this)
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order must match the Parcel constructor exactly; see the read sequence there.
        dest.writeInt(id)
        dest.writeList(files)
        dest.writeList(strings)
        dest.writeList(textLists)
        dest.writeList(shapes)

        dest.writeParcelable(background, flags)
        dest.writeParcelable(watermark, flags)

        dest.writeInt(width)
        dest.writeInt(height)
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     *
     * The equals method implements an equivalence relation on non-null object references:
     *
     *  * It is reflexive: for any non-null reference value `x`, `x.equals(x)` should return `true`.
     *  * It is symmetric: for any non-null reference values `x` and `y`, `x.equals(y)` should return `true` if and only if `y.equals(x)` returns `true`.
     *  * It is transitive: for any non-null reference values `x`, `y`, and `z`, if `x.equals(y)` returns `true` and `y.equals(z)` returns `true`, then `x.equals(z)` should return `true`.
     *  * It is consistent: for any non-null reference values `x` and `y`, multiple invocations of `x.equals(y)` consistently return `true` or consistently return `false`, provided no information used in `equals` comparisons on the objects is modified.
     *  * For any non-null reference value `x`, `x.equals(null)` should return `false`.
     *
     *
     *
     * The .equals method for class `Object` implements the most discriminating possible equivalence relation on objects; that is, for any non-null reference values `x` and `y`, this method returns `true` if and only if `x` and `y` refer to the same object (`x == y` has the value `true`).

     *
     * Note that it is generally necessary to override the `hashCode` method whenever this method is overridden, so as to maintain the general contract for the `hashCode` method, which states that equal objects must have equal hash codes.

     * @param other the reference object with which to compare.
     * *
     * @return `true` if this object is the same as the obj argument; `false` otherwise.
     * *
     * @see .hashCode
     * @see java.util.HashMap
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StylePage) return false
        if (id != other.id) return false
        if (background != other.background) return false
        if (files != other.files) return false
        if (watermark != other.watermark) return false
        if (strings != other.strings) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (textLists != other.textLists) return false
        if (shapes != other.shapes) return false

        return true
    }

    override fun toString(): String {
        return "StylePage(id=$id, background=$background, files=$files, watermark=$watermark, strings=$strings, width=$width, height=$height, textLists=$textLists, shapes=$shapes)"
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<StylePage> = object : Parcelable.Creator<StylePage> {
            override fun createFromParcel(source: Parcel): StylePage = StylePage(source)
            override fun newArray(size: Int): Array<StylePage?> = arrayOfNulls(size)
        }
        
        class SD :
            JsonDeserializer<StylePage>,
            JsonSerializer<StylePage> {
            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext,
            ): StylePage {
                // A missing background or watermark stays null. The four lists fall back to new
                // empty ArrayLists instead, so a page built here never has null strings, textLists
                // or shapes.
                val jsonObject = json.asJsonObject
                val background: StyleBackground? =
                    if (!jsonObject.has("background")) {
                        null
                    } else {
                        context.deserialize(
                            jsonObject.get("background"),
                            StyleBackground::class.java,
                        )
                    }
                val watermark: StyleWatermark? =
                    if (jsonObject.has("watermark")) {
                        context.deserialize(
                            jsonObject.get("watermark"),
                            StyleWatermark::class.java,
                        )
                    } else {
                        null
                    }

                val files: MutableList<StyleFile> =
                    if (!jsonObject.has("files")) {
                        ArrayList()
                    } else {
                        context.deserialize(jsonObject.get("files"), StyleFileListTypeToken().type)
                    }
                val strings: MutableList<StyleText> =
                    if (!jsonObject.has("strings")) {
                        ArrayList()
                    } else {
                        context.deserialize(jsonObject.get("strings"), StyleTextListTypeToken().type)
                    }
                val textLists: MutableList<StyleTextList> =
                    if (!jsonObject.has("textLists")) {
                        ArrayList()
                    } else {
                        context.deserialize(jsonObject.get("textLists"), StyleTextListsTypeToken().type)
                    }
                val shapes: MutableList<StyleShape> =
                    if (!jsonObject.has("shapes")) {
                        ArrayList()
                    } else {
                        context.deserialize(jsonObject.get("shapes"), StyleShapeListTypeToken().type)
                    }
                // width and height may be null here, and in that case they become 0 below. The id
                // has no such fallback.
                val width = jsonObject.get("width")
                val height = jsonObject.get("height")

                return StylePage(
                    jsonObject.get("id").asInt,
                    background,
                    files,
                    watermark,
                    strings,
                    width?.asInt ?: 0,
                    height?.asInt ?: 0,
                    textLists,
                    shapes,
                )
            }

            override fun serialize(
                src: StylePage,
                typeOfSrc: Type,
                context: JsonSerializationContext,
            ): JsonElement {
                // background, watermark, strings, textLists and shapes are left out when null.
                // files, id, width and height are always written. An omitted list is read back as
                // an empty list.
                val result = JsonObject()

                if (src.background != null) {
                    result.add("background", context.serialize(src.background, StyleBackground::class.java))
                }
                if (src.watermark != null) {
                    result.add("watermark", context.serialize(src.watermark, StyleWatermark::class.java))
                }
                if (src.strings != null) {
                    result.add("strings", context.serialize(src.strings, StyleTextListSerialTypeToken().type))
                }
                result.add("files", context.serialize(src.files, StyleFileListSerialTypeToken().type))
                result.addProperty("id", src.id)
                result.addProperty("width", src.width)
                result.addProperty("height", src.height)
                if (src.textLists != null) {
                    result.add("textLists", context.serialize(src.textLists, StyleTextListsSerialTypeToken().type))
                }
                if (src.shapes != null) {
                    result.add("shapes", context.serialize(src.shapes, StyleShapeListSerialTypeToken().type))
                }

                return result
            }
        }
    }
    
}
