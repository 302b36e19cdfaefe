/*
 * Describes one text element on a poster page, with its content, font, box corners, colours,
 * border, shadow and flags, and moves it between three forms: an Android Parcel, Gson JSON and
 * newly laid-out instances. Every factory in the companion ends in createFull, which picks a
 * usable font id, measures the text with a StaticLayout and centres the box in the parent. The
 * parcel constructor must read fields in exactly the order writeToParcel writes them. The SD
 * adapter leaves out default-valued fields when writing and puts the same defaults back when
 * reading. pageIndex and uuid sit outside the primary constructor, so copy and the parcel code
 * pass them on by hand, and SD only reads uuid back.
 */
package com.ixlevia.posters.data.style

import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import app.context.StudioLib
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixlevia.photostudio.utils.ColorUtils
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.TextMeasureUtils
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.utils.ParcelableUtils
import com.google.gson.annotations.SerializedName as SerializedKey
import java.lang.reflect.Type
import java.util.UUID

/**
 * The box is stored as two corners, (x1, y1) top-left and (x2, y2) bottom-right. createFull fills
 * them from a RectF. color is a string such as "#FF000000", while the other colours are ints. Only
 * the primary-constructor properties take part in equals, hashCode, toString and the generated
 * copy.
 */
data class StyleText(
    @SerializedKey("text") var text: String,
    @SerializedKey("font") var fontName: String,
    @SerializedKey("fontId") val fontId: Int,
    @SerializedKey("font_size") var fontSize: Float,
    @SerializedKey("x1") var x1: Float,
    @SerializedKey("y1") var y1: Float,
    @SerializedKey("x2") var x2: Float,
    @SerializedKey("y2") var y2: Float,
    @SerializedKey("angle") val angle: Float,
    @SerializedKey("color") val color: String,
    @SerializedKey("colorAlpha") val colorAlpha: Int,
    @SerializedKey("path") var path: String,
    @SerializedKey("alignment") val alignment: String,
    @SerializedKey("shapeType") val shapeType: Int,
    @SerializedKey("backgroundColor") val backgroundColor: Int,
    @SerializedKey("backgroundColorAlpha") val backgroundColorAlpha: Int,
    @SerializedKey("letterSpacing") val letterSpacing: Float,
    @SerializedKey("lineSpacing") val lineSpacing: Float,
    @SerializedKey("borderColor") val borderColor: Int,
    @SerializedKey("borderColorAlpha") val borderColorAlpha: Int,
    @SerializedKey("borderSize") val borderSize: Float,
    @SerializedKey("shadowRadius") val shadowRadius: Int,
    @SerializedKey("shadowAlpha") val shadowAlpha: Int,
    @SerializedKey("shadowColor") val shadowColor: Int,
    @SerializedKey("shadowAngle") val shadowAngle: Float,
    @SerializedKey("shadowDistance") val shadowDistance: Float,
    @SerializedKey("isTextWidthFixed") val isTextWidthFixed: Boolean,
    @SerializedKey("lineCount") val lineCount: Int,
    @SerializedKey("maxLineWidthIndex") val maxLineWidthIndex: Int,
    @SerializedKey("animation") val animation: Animation?,
    @SerializedKey("isTextForList") val isTextForList: Boolean,
    @SerializedKey("isTextCellSelected") val isTextCellSelected: Boolean,
    @SerializedKey("layerIndex") override var layerIndex: Int
) : StyleItem, Parcelable {

    // This is a body property, so it is not part of equals or the generated copy. A newly built
    // instance starts at 0 until a caller or one of the constructors sets it.
    override var pageIndex: Int = 0

    // Every instance gets a random id unless a constructor, copy or SD replaces it. Two StyleText
    // objects with equal fields still compare equal even when their uuids differ.
    override var uuid: UUID = UUID.randomUUID()

    // This overload is chosen whenever pageIndex and uuid are passed, and it requires text,
    // fontName, fontSize, color, layerIndex, pageIndex and uuid. Its defaults match the values SD
    // omits on write and restores on read, for example colorAlpha 255, backgroundColorAlpha 128,
    // shadowAlpha 254 and lineSpacing -1. Keeping them equal means a default-built text survives a
    // JSON round trip unchanged.
    constructor(
        text: String,
        fontName: String,
        fontId: Int = -1,
        fontSize: Float,
        x1: Float = 0f,
        y1: Float = 0f,
        x2: Float = 0f,
        y2: Float = 0f,
        angle: Float = 0f,
        color: String,
        colorAlpha: Int = 255,
        path: String = "",
        alignment: String = DEFAULT_ALIGNMENT,
        shapeType: Int = DrawFigureBgHelper.ShapeType.NONE.ordinal,
        backgroundColor: Int = 0,
        backgroundColorAlpha: Int = 128,
        letterSpacing: Float = 0f,
        lineSpacing: Float = -1f,
        borderColor: Int = 0,
        borderColorAlpha: Int = 255,
        borderSize: Float = 0f,
        shadowRadius: Int = 0,
        shadowAlpha: Int = 254,
        shadowColor: Int = Color.BLACK,
        shadowAngle: Float = 0f,
        shadowDistance: Float = 0f,
        isTextWidthFixed: Boolean = false,
        lineCount: Int = 0,
        maxLineWidthIndex: Int = -1,
        animation: Animation? = null,
        isTextForList: Boolean = false,
        isTextCellSelected: Boolean = false,
        layerIndex: Int,
        pageIndex: Int,
        uuid: UUID
    ) : this(
        text, fontName, fontId, fontSize, x1, y1, x2, y2, angle, color, colorAlpha, path, alignment, shapeType,
        backgroundColor, backgroundColorAlpha, letterSpacing, lineSpacing, borderColor, borderColorAlpha,
        borderSize, shadowRadius, shadowAlpha, shadowColor, shadowAngle, shadowDistance, isTextWidthFixed,
        lineCount, maxLineWidthIndex, animation, isTextForList, isTextCellSelected, layerIndex
    ) {
        // These are assigned after the primary constructor runs, which overwrites the 0 and the
        // random UUID set by the property initialisers.
        this.pageIndex = pageIndex
        this.uuid = uuid
    }

    override val isTouchable: Boolean = true

    // The generated data-class copy only copies constructor parameters. Without the two
    // assignments below, the copy would get pageIndex 0 and a new random uuid. With them, the copy
    // keeps the same identity and page as the original.
    fun copy(): StyleText {
        // the named argument selects the generated data class copy instead of this overload
        val copy = copy(text = text)
        copy.pageIndex = pageIndex
        copy.uuid = this.uuid
        return copy
    }

    // Reads the 33 primary-constructor values in writeToParcel's order, then pageIndex and uuid.
    // Strings are asserted non-null, so a parcel that holds a null string in those slots throws
    // here. Booleans come back from single bytes, where 1 means true.
    @Suppress("DEPRECATION")
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readByte() == 1.toByte(),
        parcel.readInt(),
        parcel.readInt(),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and above use the type-checked readParcelable overload. The else branch calls
            // the deprecated one, which the @Suppress on the constructor covers.
            parcel.readParcelable(Animation::class.java.classLoader, Animation::class.java)
        } else {
            parcel.readParcelable<Animation>(Animation::class.java.classLoader)
        },
        parcel.readByte() == 1.toByte(),
        parcel.readByte() == 1.toByte(),
        parcel.readInt()
    ) {
        // These two reads must stay after the constructor arguments because writeToParcel writes
        // pageIndex and uuid last.
        pageIndex = parcel.readInt()
        val uuid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            parcel.readSerializable(UUID::class.java.classLoader, UUID::class.java)
        } else {
            parcel.readSerializable() as? UUID
        }
        // If the serialized UUID is missing or of another type, a new random id is used so uuid
        // never stays null.
        this.uuid = uuid ?: UUID.randomUUID()
    }

    // The flags come from ParcelableUtils rather than a constant.
    override fun describeContents() = ParcelableUtils.getContentsFlags(this)

    // The write order here is the contract for the parcel constructor. Adding, removing or
    // reordering a field means changing both places in the same way.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with (dest) {
            writeString(text)
            writeString(fontName)
            writeInt(fontId)
            writeFloat(fontSize)
            writeFloat(x1)
            writeFloat(y1)
            writeFloat(x2)
            writeFloat(y2)
            writeFloat(angle)
            writeString(color)
            writeInt(colorAlpha)
            writeString(path)
            writeString(alignment)
            writeInt(shapeType)
            writeInt(backgroundColor)
            writeInt(backgroundColorAlpha)
            writeFloat(letterSpacing)
            writeFloat(lineSpacing)
            writeInt(borderColor)
            writeInt(borderColorAlpha)
            writeFloat(borderSize)
            writeInt(shadowRadius)
            writeInt(shadowAlpha)
            writeInt(shadowColor)
            writeFloat(shadowAngle)
            writeFloat(shadowDistance)
            // Booleans are written as a byte of 1 or 0. The reader treats only 1 as true.
            writeByte(if (isTextWidthFixed) 1 else 0)
            writeInt(lineCount)
            writeInt(maxLineWidthIndex)
            // animation may be null. writeParcelable records that case, and readParcelable then
            // returns null.
            writeParcelable(animation, flags)
            writeByte(if (isTextForList) 1 else 0)
            writeByte(if (isTextCellSelected) 1 else 0)
            writeInt(layerIndex)
            writeInt(pageIndex)
            // The UUID travels through Java serialization, which is why the reader uses
            // readSerializable and checks the type.
            writeSerializable(uuid)
        }
    }

    companion object {
        private const val DEFAULT_ALIGNMENT = "center"
        private const val DEFAULT_EMPTY_TEXT = "tap to change"
        private const val DEFAULT_EMPTY_TEXT_2 = "tap to change text"

        @JvmField
        val CREATOR: Parcelable.Creator<StyleText> = object : Parcelable.Creator<StyleText> {
            override fun createFromParcel(source: Parcel): StyleText = StyleText(source)

            override fun newArray(size: Int): Array<StyleText?> = arrayOfNulls(size)
        }

        /**
         * createWithText and createColorText pick a font name from this list at random. The id
         * that goes with it is then resolved in createFull whenever the given fontId is -1 or
         * unknown.
         */
        val DEFAULT_FONT_NAMES = listOf(
            "Bebas Neue Regular.ttf", "Blogger Sans-Bold.ttf", "NotoSans-Bold.ttf", "Lora-Italic.ttf",
            "Oswald-Medium.ttf", "Lora-Regular.ttf", "Blogger Sans-Italic.ttf", "Montserrat-Medium.ttf",
            "Montserrat-Regular.ttf", "Blogger Sans-Light.ttf"
        )
        /**
         * This is the sentinel for a missing size. SD does not write "font_size" when fontSize
         * equals it, and it uses this value when the key is absent.
         */
        val NO_FONT_SIZE_VALUE = -1f
        /**
         * These two sizes are read from resources when the companion is first initialised, so
         * StudioLib must already return an app context before any member of the companion is
         * touched.
         */
        val DEFAULT_FONT_SIZE = StudioLib.getAppContext().resources.getDimension(R.dimen.default_font_size)
        val DEFAULT_TEXT_LIST_FONT_SIZE =
            StudioLib.getAppContext().resources.getDimension(R.dimen.default_text_list_font_size)

        /**
         * Builds a new text next to an existing one. It copies the size, colour, alignment,
         * spacing, page and list flag, and sets layerIndex one above the source, so a source at
         * layer 3 produces a text at layer 4. The font name is random but fontId is the last
         * selected one. When that id is -1, createFull resolves the id from the random name
         * instead.
         */
        fun createWithText(styleText: StyleText, newText: String, parentWidth: Int, parentHeight: Int): StyleText {
            return createWithDefaults(
                text = newText,
                fontName = DEFAULT_FONT_NAMES.random(),
                fontSize = styleText.fontSize,
                color = styleText.color,
                alignment = styleText.alignment,
                letterSpacing = styleText.letterSpacing,
                lineSpacing = styleText.lineSpacing,
                parentWidth = parentWidth,
                parentHeight = parentHeight,
                layerIndex = styleText.layerIndex + 1,
                pageIndex = styleText.pageIndex,
                isTextForList = styleText.isTextForList,
                fontId = getLastSelectedFontId()
            )
        }

        /**
         * Turns styling values into a positioned StyleText. It resolves the font id, measures the
         * text with the size and typeface, wraps it to a width, and centres the measured box in
         * the parent. Letter spacing and line spacing are stored on the result but are not applied
         * to the paint used for this measurement. The result always has no background shape, a
         * transparent background, isTextWidthFixed false, maxLineWidthIndex -1 and a fresh uuid.
         */
        fun createFull(
            text: String,
            fontName: String,
            fontId: Int,
            fontSize: Float,
            color: String,
            alignment: String,
            letterSpacing: Float,
            lineSpacing: Float,
            borderColor: Int,
            borderColorAlpha: Int,
            borderSize: Float,
            shadowRadius: Int,
            shadowAlpha: Int,
            shadowColor: Int,
            shadowAngle: Float,
            shadowDistance: Float,
            parentWidth: Int,
            parentHeight: Int,
            layerIndex: Int,
            pageIndex: Int,
            isTextForList: Boolean,
            maxWidth: Int? = null,
            isTextCellSelected: Boolean = false
        ): StyleText {
            // here we fix the case when fontId is set but is not in config (i.e. it is incorrect)
            // in this case we update the fontId, we will get it from the fontName
            val finalFontId = if (fontId == -1 || StudioLib.getProjectConfig().getFontById(fontId) == null) {
                // For example, fontId 12 with no matching font in the project config is replaced
                // by the id looked up from fontName.
                StudioLib.getProjectConfig().getCategoryIdByName(fontName)
            } else {
                fontId
            }

            val textPaint = TextPaint().apply {
                textSize = fontSize
                // If no font matches the final id, the paint keeps its default typeface, and the
                // measured width is based on that typeface.
                StudioLib.getProjectConfig().getFontById(finalFontId)?.let {
                    typeface = it.typeface
                }
            }
            val textWidth = TextMeasureUtils.measureMaxLineWidth(text, textPaint).toInt()
            // maxWidth only narrows the layout. If the text measures 400 px and maxWidth is 300,
            // the layout is 300 wide and the text wraps onto more lines. With maxWidth 500 or
            // null, the width stays at 400.
            val width = if (maxWidth != null && maxWidth <= textWidth) maxWidth else textWidth
            // Any value other than "left" or "right", including "center" and unknown strings,
            // gives centred layout.
            val textAlignment = when (alignment) {
                "left" -> Layout.Alignment.ALIGN_NORMAL
                "right" -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_CENTER
            }
            // Uses a line spacing multiplier of 1, no extra spacing and no font padding. The
            // layout's line count is stored as lineCount.
            val layout = StaticLayout(text, textPaint, width, textAlignment, 1f, 0f, false)
            val layoutWidth = layout.width.toFloat()
            val layoutHeight = layout.height.toFloat()
            val rect = RectF(0f, 0f, layoutWidth, layoutHeight)
            // Centres the box in the parent. A 400×100 box in a 1080×1920 parent moves by (340,
            // 910), giving x1=340, y1=910, x2=740, y2=1010.
            rect.offset((parentWidth - rect.width()) / 2, (parentHeight - rect.height()) / 2)
            return StyleText(
                text = text,
                fontName = fontName,
                fontId = finalFontId,
                fontSize = fontSize,
                x1 = rect.left,
                y1 = rect.top,
                x2 = rect.right,
                y2 = rect.bottom,
                color = color,
                alignment = alignment,
                shapeType = DrawFigureBgHelper.ShapeType.NONE.ordinal,
                backgroundColor = Color.TRANSPARENT,
                backgroundColorAlpha = 128,
                letterSpacing = letterSpacing,
                lineSpacing = lineSpacing,
                borderColor = borderColor,
                borderColorAlpha = borderColorAlpha,
                borderSize = borderSize,
                shadowRadius = shadowRadius,
                shadowAlpha = shadowAlpha,
                shadowColor = shadowColor,
                shadowAngle = shadowAngle,
                shadowDistance = shadowDistance,
                isTextWidthFixed = false,
                lineCount = layout.lineCount,
                maxLineWidthIndex = -1,
                isTextForList = isTextForList,
                isTextCellSelected = isTextCellSelected,
                layerIndex = layerIndex,
                pageIndex = pageIndex,
                uuid = UUID.randomUUID()
            )
        }

        /**
         * Calls createFull with no border (transparent, size 0) and no shadow (radius 0, alpha
         * 254, black, angle and distance 0). These are the same values SD omits when writing, so
         * such texts serialize without any border or shadow keys.
         */
        fun createWithDefaults(
            text: String,
            fontName: String,
            fontId: Int,
            fontSize: Float,
            color: String,
            alignment: String,
            letterSpacing: Float,
            lineSpacing: Float,
            parentWidth: Int,
            parentHeight: Int,
            layerIndex: Int,
            pageIndex: Int,
            isTextForList: Boolean = false,
            maxWidth: Int? = null,
            isTextCellSelected: Boolean = false
        ) = createFull(
            text = text,
            fontName = fontName,
            fontSize = fontSize,
            color = color,
            alignment = alignment,
            borderColor = Color.TRANSPARENT,
            borderColorAlpha = 255,
            borderSize = 0f,
            letterSpacing = letterSpacing,
            lineSpacing = lineSpacing,
            shadowRadius = 0,
            shadowAlpha = 254,
            shadowColor = Color.BLACK,
            shadowAngle = 0f,
            shadowDistance = 0f,
            parentWidth = parentWidth,
            parentHeight = parentHeight,
            layerIndex = layerIndex,
            pageIndex = pageIndex,
            isTextForList = isTextForList,
            fontId = fontId,
            maxWidth = maxWidth,
            isTextCellSelected = isTextCellSelected
        )

        /**
         * Builds an empty text whose colour contrasts with the given colour. List texts get the
         * list font size and left alignment, and other texts get the default size and centre
         * alignment.
         */
        fun createColorText(
            parentWidth: Int,
            parentHeight: Int,
            layerIndex: Int,
            pageIndex: Int,
            color: Int,
            isTextForList: Boolean
        ): StyleText {
            // The colour is formatted as unsigned hex of the whole ARGB int, so Color.BLACK
            // (0xFF000000) becomes "#FF000000", alpha included.
            return createWithDefaults(
                text = "",
                fontName = DEFAULT_FONT_NAMES.random(),
                fontSize = if (isTextForList) DEFAULT_TEXT_LIST_FONT_SIZE else DEFAULT_FONT_SIZE,
                // color is the background's: the text takes the colour that stands out from it
                color = String.format("#%X", ColorUtils.getContrastColor(color)),
                alignment = if (isTextForList) "left" else DEFAULT_ALIGNMENT,
                letterSpacing = 0f,
                lineSpacing = -1f,
                parentWidth = parentWidth,
                parentHeight = parentHeight,
                layerIndex = layerIndex,
                pageIndex = pageIndex,
                isTextForList = isTextForList,
                fontId = getLastSelectedFontId()
            )
        }

        /**
         * Always produces a list text at the list font size. The given colour int is formatted
         * straight to "#AARRGGBB"-style hex without any contrast step. An incorrect fontId is
         * still corrected from fontName in createFull.
         */
        fun createTextWithColor(
            text: String,
            parentWidth: Int,
            parentHeight: Int,
            layerIndex: Int,
            pageIndex: Int,
            color: Int,
            maxWidth: Int?,
            fontName: String,
            fontId: Int,
            alignment: String,
            isTextCellSelected: Boolean
        ): StyleText {
            return createWithDefaults(
                text = text,
                fontName = fontName,
                fontId = fontId,
                fontSize = DEFAULT_TEXT_LIST_FONT_SIZE,
                color = String.format("#%X", color),
                alignment = alignment,
                letterSpacing = 0f,
                lineSpacing = -1f,
                parentWidth = parentWidth,
                parentHeight = parentHeight,
                layerIndex = layerIndex,
                pageIndex = pageIndex,
                isTextForList = true,
                maxWidth = maxWidth,
                isTextCellSelected = isTextCellSelected
            )
        }

        /**
         * Returns the last selected font id.
         * When that font is no longer available, the stored id is reset and -1 is returned.
         */
        fun getLastSelectedFontId(): Int {
            // The value is read from StudioLib.getRemoteConfig() under the key
            // "LAST_SELECTED_FONT_ID", and -1 means no font is stored.
            val fontId = StudioLib.getRemoteConfig().getInt("LAST_SELECTED_FONT_ID", -1)

            // A stored -1 is returned without an install check. Only a real id that is no longer
            // installed causes the stored value to be reset.
            return if (fontId == -1 || StudioLib.getProjectConfig().isFontInstalled(fontId)) {
                fontId
            } else {
                StudioLib.getRemoteConfig().putInt("LAST_SELECTED_FONT_ID", -1)
                -1
            }
        }

        /**
         * This Gson adapter writes StyleText as a sparse JSON object. Every field that equals the
         * value deserialize uses for a missing key is left out. For example, a text with color
         * "#fff", alignment "center" and layerIndex 0 has none of those keys in its JSON.
         * pageIndex and uuid are not written, so a round trip through this adapter gives pageIndex
         * 0 and a new random uuid.
         */
        class SD : JsonDeserializer<StyleText>, JsonSerializer<StyleText> {
            override fun serialize(src: StyleText, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
                val obj = JsonObject()
                if (src.text.isNotEmpty()) obj.addProperty("text", src.text)
                if (src.fontName.isNotEmpty()) obj.addProperty("font", src.fontName)
                if (src.fontId != -1) obj.addProperty("fontId", src.fontId)
                if (src.fontSize != NO_FONT_SIZE_VALUE) obj.addProperty("font_size", src.fontSize)
                if (src.x1 != 0f) obj.addProperty("x1", src.x1)
                if (src.y1 != 0f) obj.addProperty("y1", src.y1)
                if (src.x2 != 0f) obj.addProperty("x2", src.x2)
                if (src.y2 != 0f) obj.addProperty("y2", src.y2)
                if (src.angle != 0f) obj.addProperty("angle", src.angle)
                // An empty colour is also left out. It comes back as "#fff", the default
                // deserialize uses when "color" is absent.
                if (src.color.isNotEmpty() && src.color != "#fff") obj.addProperty("color", src.color)
                if (src.colorAlpha != 255) obj.addProperty("colorAlpha", src.colorAlpha)
                if (src.path.isNotEmpty()) obj.addProperty("path", src.path)
                if (src.alignment != DEFAULT_ALIGNMENT) obj.addProperty("alignment", src.alignment)
                if (src.shapeType != DrawFigureBgHelper.ShapeType.NONE.ordinal) obj.addProperty("shapeType", src.shapeType)
                if (src.backgroundColor != 0) obj.addProperty("backgroundColor", src.backgroundColor)
                if (src.backgroundColorAlpha != 128) obj.addProperty("backgroundColorAlpha", src.backgroundColorAlpha)
                if (src.letterSpacing != 0f) obj.addProperty("letterSpacing", src.letterSpacing)
                if (src.lineSpacing != -1f) obj.addProperty("lineSpacing", src.lineSpacing)
                if (src.borderColor != 0) obj.addProperty("borderColor", src.borderColor)
                if (src.borderColorAlpha != 255) obj.addProperty("borderColorAlpha", src.borderColorAlpha)
                if (src.borderSize != 0f) obj.addProperty("borderSize", src.borderSize)
                if (src.shadowRadius != 0) obj.addProperty("shadowRadius", src.shadowRadius)
                if (src.shadowAlpha != 254) obj.addProperty("shadowAlpha", src.shadowAlpha)
                if (src.shadowColor != Color.BLACK) obj.addProperty("shadowColor", src.shadowColor)
                if (src.shadowAngle != 0f) obj.addProperty("shadowAngle", src.shadowAngle)
                if (src.shadowDistance != 0f) obj.addProperty("shadowDistance", src.shadowDistance)
                // These three booleans are always written, whatever their value. The other fields
                // are written only when they differ from their defaults.
                obj.addProperty("isTextWidthFixed", src.isTextWidthFixed)
                if (src.lineCount != 0) obj.addProperty("lineCount", src.lineCount)
                if (src.maxLineWidthIndex != -1) obj.addProperty("maxLineWidthIndex", src.maxLineWidthIndex)
                if (src.layerIndex != 0) obj.addProperty("layerIndex", src.layerIndex)
                // The animation goes through the Gson context, so whatever serializer is
                // registered for Animation decides its JSON form.
                if (src.animation != null) obj.add("animation", context.serialize(src.animation))
                obj.addProperty("isTextForList", src.isTextForList)
                obj.addProperty("isTextCellSelected", src.isTextCellSelected)
                return obj
            }

            /**
             * Reads each key with a null check and falls back to the same defaults that serialize
             * omits. A key stored as JSON null is not handled and throws when read.
             */
            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): StyleText {
                val obj = json.asJsonObject
                // Accepts both numeric codes and names. "0" becomes "left", "1" becomes "right"
                // and "2" becomes "center". Any other string, such as "left", is kept as written,
                // and a missing key gives "center".
                val alignment: String = when (obj.get("alignment")?.asString ?: DEFAULT_ALIGNMENT) {
                    "0" -> "left"
                    "1" -> "right"
                    "2" -> "center"
                    else -> obj.get("alignment")?.asString ?: DEFAULT_ALIGNMENT
                }
                val animation = if (obj.has("animation")) context.deserialize<Animation?>(obj.get("animation"), Animation::class.java) else null
                // A non-empty "uuid" is parsed with UUID.fromString, which throws
                // IllegalArgumentException on malformed text. An empty or absent value gets a new
                // random id.
                val uuid = if (obj.has("uuid")) {
                    if (obj.get("uuid").asString.isNotEmpty()) UUID.fromString(obj.get("uuid").asString) else UUID.randomUUID()
                } else {
                    UUID.randomUUID()
                }
                // Uses the primary constructor, so pageIndex stays 0. uuid is applied afterwards
                // because that constructor does not take it.
                return StyleText(
                    text = obj.get("text")?.asString.orEmpty(),
                    fontName = obj.get("font")?.asString.orEmpty(),
                    fontId = obj.get("fontId")?.asInt ?: -1,
                    fontSize = obj.get("font_size")?.asFloat ?: NO_FONT_SIZE_VALUE,
                    x1 = obj.get("x1")?.asFloat ?: 0f,
                    y1 = obj.get("y1")?.asFloat ?: 0f,
                    x2 = obj.get("x2")?.asFloat ?: 0f,
                    y2 = obj.get("y2")?.asFloat ?: 0f,
                    angle = obj.get("angle")?.asFloat ?: 0f,
                    color = obj.get("color")?.asString ?: "#fff",
                    colorAlpha = obj.get("colorAlpha")?.asInt ?: 255,
                    path = obj.get("path")?.asString ?: "",
                    alignment = alignment,
                    shapeType = obj.get("shapeType")?.asInt ?: DrawFigureBgHelper.ShapeType.NONE.ordinal,
                    backgroundColor = obj.get("backgroundColor")?.asInt ?: Color.TRANSPARENT,
                    backgroundColorAlpha = obj.get("backgroundColorAlpha")?.asInt ?: 128,
                    letterSpacing = obj.get("letterSpacing")?.asFloat ?: 0f,
                    lineSpacing = obj.get("lineSpacing")?.asFloat ?: -1f,
                    borderColor = obj.get("borderColor")?.asInt ?: Color.TRANSPARENT,
                    borderColorAlpha = obj.get("borderColorAlpha")?.asInt ?: 255,
                    borderSize = obj.get("borderSize")?.asFloat ?: 0f,
                    shadowRadius = obj.get("shadowRadius")?.asInt ?: 0,
                    shadowAlpha = obj.get("shadowAlpha")?.asInt ?: 254,
                    shadowColor = obj.get("shadowColor")?.asInt ?: Color.BLACK,
                    shadowAngle = obj.get("shadowAngle")?.asFloat ?: 0f,
                    shadowDistance = obj.get("shadowDistance")?.asFloat ?: 0f,
                    isTextWidthFixed = obj.get("isTextWidthFixed")?.asBoolean ?: false,
                    lineCount = obj.get("lineCount")?.asInt ?: 0,
                    maxLineWidthIndex = obj.get("maxLineWidthIndex")?.asInt ?: -1,
                    isTextForList = obj.get("isTextForList")?.asBoolean ?: false,
                    isTextCellSelected = obj.get("isTextCellSelected")?.asBoolean ?: false,
                    layerIndex = obj.get("layerIndex")?.asInt ?: 0,
                    animation = animation
                ).apply { this.uuid = uuid }
            }
        }
    }
}
