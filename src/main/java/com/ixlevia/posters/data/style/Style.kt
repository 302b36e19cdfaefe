/*
 * Holds a whole poster style: its pages plus optional metadata such as recommended colors, anchor,
 * audio, clip, save parameters and attached files, and counts as valid for PackValidity only with
 * at least one page. copyWith gives a shallow variant, while deepCopy clones pages and files and
 * shares the rest. The nested SD adapter converts to and from Gson JSON by hand, leaving out
 * fields that hold their defaults and restoring those defaults on read, while name is never
 * written.
 */
package com.ixlevia.posters.data.style

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import com.ixlevia.clipstudio.data.AudioCookie
import com.ixlevia.photostudio.utils.packs.PackValidity
import com.google.gson.annotations.SerializedName as SerializedKey
import java.lang.reflect.Type
import java.util.Arrays

/**
 * Only pages and originalId are required; every other constructor property defaults to empty,
 * zero, false or null.
 */
class Style(
    @SerializedKey("pages")
    var pages: List<StylePage>,
    @SerializedKey("original_id")
    var originalId: Int,
    @SerializedKey("recommended_colors")
    var colors: IntArray = intArrayOf(),
    @SerializedKey("anchor")
    var anchor: Int = 0,
    @SerializedKey("audio")
    var audio: AudioCookie? = null,
    @SerializedKey("isHeadlines")
    var isHeadlines: Boolean = false,
    @SerializedKey("clip")
    var clip: Clip? = null,
    @SerializedKey("save_params")
    var saveParams: SaveParams? = null,
    @SerializedKey("files")
    var files: List<StyleFile>? = null,
    @SerializedKey("invalidPreview")
    var invalidPreview: Boolean = false
    ): PackValidity {
    /**
     * Set only after construction: copyWith leaves it null, deepCopy carries it over, SD neither
     * writes nor reads it, and equals and hashCode ignore it.
     */
    var name: String? = null

    /**
     * Builds a new Style from the given values, falling back to this one's; lists, the colors
     * array and nested objects are shared, not cloned, and name is not carried over.
     */
    fun copyWith(
            pages: List<StylePage> = this.pages,
            originalId: Int = this.originalId,
            colors: IntArray = this.colors,
            anchor: Int = this.anchor,
            audio: AudioCookie? = this.audio,
            isHeadlines: Boolean = this.isHeadlines,
            clip: Clip? = this.clip,
            saveParams: SaveParams? = this.saveParams,
            files: List<StyleFile>? = this.files,
            invalidPreview: Boolean = this.invalidPreview
    ): Style {
        return Style(pages, originalId, colors, anchor, audio, isHeadlines, clip, saveParams, files, invalidPreview)
    }

    /**
     * Pages are cloned with copy() and files with duplicate(), so edits to the clones do not reach
     * the source; colors, audio, clip and saveParams are still shared by reference. A null files
     * list comes back as an empty list.
     */
    fun deepCopy(): Style {
        val newPages = pages.map { it.copy() }
        val newFiles = mutableListOf<StyleFile>()
        files?.forEach { file -> newFiles.add(file.duplicate()) }
        return Style(newPages, originalId).also {
            it.files = newFiles
            it.colors = colors
            it.anchor = anchor
            it.name = name
            it.audio = audio
            it.isHeadlines = isHeadlines
            it.clip = clip
            it.saveParams = saveParams
            it.invalidPreview = invalidPreview
        }
    }

    /**
     * Compares pages, audio, saveParams, files and colors by content; originalId, anchor,
     * isHeadlines, clip, invalidPreview and name do not affect equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Style

        if (pages != other.pages) return false
        if (audio != other.audio) return false
        if (saveParams != other.saveParams) return false
        if (!colors.contentEquals(other.colors)) return false
        if (files != other.files) return false

        return true
    }

    /**
     * Hashes the same fields equals compares; when files is null it is skipped entirely rather
     * than folded in as zero.
     */
    override fun hashCode(): Int {
        var result = pages.hashCode()
        result = 31 * result + colors.contentHashCode()
        result = 31 * result + (audio?.hashCode() ?: 0)
        result = 31 * result + (saveParams?.hashCode() ?: 0)
        files?.let { result = 31 * result + it.hashCode() }
        return result
    }

    override fun isValid() = pages.isNotEmpty()

    override fun toString(): String {
        return "Style(pages=$pages, originalId=$originalId, colors=${Arrays.toString(colors)}, anchor=$anchor, audio=$audio, isHeadlines=$isHeadlines, clip=$clip, saveParams=$saveParams, files=$files, invalidPreview=$invalidPreview)"
    }

    companion object {

        class SD : JsonDeserializer<Style>, JsonSerializer<Style> {

            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext
            ): Style {
                // Reads each optional key only if present, falling back to the defaults that
                // serialize leaves out; pages has no fallback and is always taken from the pages
                // key.
                val jsonElement = json.asJsonObject

                val pages: List<StylePage> = context.deserialize(
                    jsonElement["pages"],
                    object : TypeToken<List<StylePage>>() {}.type
                )

                // 1 is the value serialize leaves out, so an absent original_id reads back as 1.
                val originalId: Int = when {
                    !jsonElement.has("original_id") -> 1
                    else -> jsonElement["original_id"].asInt
                }

                val colors: IntArray = when {
                    !jsonElement.has("recommended_colors") -> intArrayOf()
                    else -> context.deserialize(
                        jsonElement["recommended_colors"],
                        object : TypeToken<IntArray>() {}.type
                    )
                }

                // Uses a null-safe get instead of has(); for a missing key both give the same 0
                // default.
                val anchor: Int = jsonElement["anchor"]?.asInt ?: 0
                val audio: AudioCookie? = when {
                    !jsonElement.has("audio") -> null
                    else -> {
                        context.deserialize(jsonElement["audio"], AudioCookie::class.java)
                    }
                }
                val isHeadlines: Boolean = when {
                    !jsonElement.has("isHeadlines") -> false
                    else -> {
                        jsonElement["isHeadlines"].asBoolean
                    }
                }
                val clip: Clip? = when {
                    !jsonElement.has("clip") -> null
                    else -> {
                        context.deserialize<Clip>(jsonElement["clip"], Clip::class.java)
                    }
                }
                val saveParams: SaveParams? = when {
                    !jsonElement.has("save_params") -> null
                    else -> {
                        context.deserialize(
                            jsonElement["save_params"],
                            SaveParams::class.java
                        )
                    }
                }
                val files: List<StyleFile>? = when {
                    !jsonElement.has("files") -> null
                    else -> {
                        context.deserialize(
                            jsonElement["files"],
                            object : TypeToken<List<StyleFile>>() {}.type
                        )
                    }
                }
                val invalidPreview: Boolean = when {
                    !jsonElement.has("invalidPreview") -> false
                    else -> {
                        jsonElement["invalidPreview"].asBoolean
                    }
                }
                // Prints the invalidPreview value just read to standard output on every
                // deserialization.
                println("::::Read from JSON: $invalidPreview")
                return Style(pages, originalId, colors, anchor, audio, isHeadlines, clip, saveParams, files, invalidPreview)
            }

            override fun serialize(
                src: Style,
                typeOfSrc: Type,
                context: JsonSerializationContext
            ): JsonElement {
                // pages is always written; files is added even when null, as a JSON null, which
                // deserialize also turns back into null.
                val jsonElement = JsonObject()
                jsonElement.add("pages", context.serialize(src.pages))
                jsonElement.add("files", src.files?.let { context.serialize(it) })

                // Each optional field below is written only when it differs from its default, e.g.
                // an originalId of 7 is stored, but 1 is dropped and re-created on read.
                if (src.originalId != 1) {
                    jsonElement.addProperty("original_id", src.originalId)
                }

                if (src.colors.isNotEmpty()) {
                    jsonElement.add("recommended_colors", context.serialize(src.colors))
                }

                if (src.anchor != 0) {
                    jsonElement.addProperty("anchor", src.anchor)
                }

                if(src.audio != null){
                    jsonElement.add("audio", context.serialize(src.audio))
                }

                if(src.isHeadlines) {
                    jsonElement.addProperty("isHeadlines", true)
                }

                if(src.clip != null){
                    jsonElement.add("clip", context.serialize(src.clip))
                }

                src.saveParams?.let {
                    jsonElement.add("save_params", context.serialize(src.saveParams))
                }

                if (src.invalidPreview) {
                    jsonElement.addProperty("invalidPreview", true)
                }

                return jsonElement
            }

        }
    }
}
