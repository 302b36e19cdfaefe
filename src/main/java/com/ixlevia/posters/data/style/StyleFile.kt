/*
 * Holds one file item of a style (its source name, mask, coordinates, scale, rotation, colors,
 * shadow, texture, video range, animation and slide) and converts it between three forms: Gson
 * JSON through the nested SD adapter, Android Parcels through writeToParcel and the Parcel
 * constructor, and in-memory copies through duplicate. Both readers finish by calling
 * resolveFileType. It recovers a zero layerIndex from a number inside the file or mask name, then
 * sets type from typeName or from the name, and the type setter keeps typeName in step. The fields
 * type, uuid and pageIndex live outside the primary constructor, so copy, equals and hashCode
 * ignore them and every creation path assigns them explicitly.
 */
package com.ixlevia.posters.data.style

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixlevia.posters.data.cookie.MaskSettings
import com.ixlevia.posters.data.cookie.PhotoAdjustments
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.PhotoAnimation
import com.ixlevia.posters.utils.ParcelableUtils
import com.ixlevia.posters.utils.readBool as readBooleanCompat
import com.ixlevia.posters.utils.writeBool as writeBooleanCompat
import com.google.gson.annotations.SerializedName as SerializedKey
import logging.Logger
import java.lang.reflect.Type
import java.util.UUID

/**
 * The primary-constructor fields carry the Gson keys and are the only state that copy, equals and
 * hashCode see. Some defaults here differ from the secondary constructor: alpha is 0xFF here but
 * -1 there, and stickerId is -1 here but 0 there.
 */
data class StyleFile(
  @SerializedKey("file")
  var name: String,
  @SerializedKey("mask")
  val maskName: String = "",
  @SerializedKey("path")
  var path: String = "",
  @SerializedKey("uri")
  var uri: String = "",
  @SerializedKey("x1")
  var x1: Float = 0f,
  @SerializedKey("y1")
  var y1: Float = 0f,
  @SerializedKey("x2")
  var x2: Float = 0f,
  @SerializedKey("y2")
  var y2: Float = 0f,
  @SerializedKey("scaleX")
  val scaleX: Float = 1f,
  @SerializedKey("scaleY")
  val scaleY: Float = 1f,
  @SerializedKey("angle")
  val angle: Float = 0f,
  @SerializedKey("stickerId")
  var stickerId: Int = -1,
  @SerializedKey("layerIndex")
  override var layerIndex: Int = 0,
  @SerializedKey("typeName")
  var typeName: String = "",
  @SerializedKey("color")
  var color: String = "",
  @SerializedKey("alpha")
  var alpha: Int = 0xFF,
  @SerializedKey("borderColor")
  var borderColor: String = "",
  @SerializedKey("borderSize")
  var borderSize: Int = 0,
  @SerializedKey("flipH")
  var flipH: Boolean = false,
  @SerializedKey("flipV")
  var flipV: Boolean = false,
  @SerializedKey("simpleStyleId")
  var simpleStyleId: Int = 0,
  @SerializedKey("isTouchable")
  override var isTouchable: Boolean = true,
  @SerializedKey("stretch")
  var stretch: Byte = 0,
  @SerializedKey("durationMultiplier")
  var durationMultiplier: Float = 1f,
  @SerializedKey("animation")
  var animation: Animation? = null,
  @SerializedKey("videoStart")
  var videoStart: Long = 0,
  @SerializedKey("videoEnd")
  var videoEnd: Long = 0,
  @SerializedKey("repeatVideo")
  var repeatVideo: Boolean = true,
  @SerializedKey("shadowX")
  var shadowX: Float = 0f,
  @SerializedKey("shadowY")
  var shadowY: Float = 0f,
  @SerializedKey("shadowSize")
  var shadowSize: Int = 0,
  @SerializedKey("shadowColor")
  var shadowColor: Int = Color.BLACK,
  @SerializedKey("shadowAlpha")
  var shadowAlpha: Int = 255,
  @SerializedKey("textureId")
  var textureId: Int = -1,
  @SerializedKey("textureTranslateX")
  var textureTranslateX: Float = 0f,
  @SerializedKey("textureTranslateY")
  var textureTranslateY: Float = 0f,
  @SerializedKey("textureScaleX")
  var textureScaleX: Float = 1f,
  @SerializedKey("textureScaleY")
  var textureScaleY: Float = 1f,
  @SerializedKey("photoAdjustments")
  var photoAdjustments: PhotoAdjustments? = null,
  @SerializedKey("maskSettings")
  var maskSettings: MaskSettings = MaskSettings(),
  @SerializedKey("slide")
  var slide: Int = 0,
  @SerializedKey("count_of_slides")
  var slidesCount: Int = 0,
  @SerializedKey("segmentationApplied")
  var segmentationApplied: Boolean = false
) : StyleItem {

  // The initializer writes the backing field directly without running the setter, so typeName
  // keeps its constructor value until type is assigned. Each later assignment overwrites typeName
  // with the enum's own name.
  var type = FileType.MASKED_PHOTO
    set(value) {
      field = value
      // This when is an expression and must cover every FileType, so a new constant will not
      // compile until it gets a name here, and resolveFileType needs a matching typeName branch to
      // read it back.
      typeName = when (value) {
        FileType.ELEMENT -> "ELEMENT"
        FileType.MASKED_PHOTO -> "MASKED_PHOTO"
        FileType.FREE_PHOTO -> "FREE_PHOTO"
        FileType.FILL -> "FILL"
        FileType.GIF -> "GIF"
        FileType.MASKED_VIDEO -> "MASKED_VIDEO"
      }
    }
  // Each instance starts with a fresh random UUID. It is not part of equals or hashCode, and the
  // Parcel, JSON and duplicate paths overwrite it with the stored value.
  override var uuid = UUID.randomUUID()
  // Starts at 0. resolveFileType treats -1 as an item with no page, whose parsed layer index gets
  // a large offset.
  override var pageIndex: Int = 0

  // Builds an item from a known FileType. typeName is passed in empty and is filled when the body
  // assigns type through its setter. Defaults differ from the primary constructor: alpha
  // 0xFFFFFFFF.toInt() is -1, borderSize is -1 and stickerId is 0. segmentationApplied is not a
  // parameter here, so it starts false.
  constructor(
    name: String,
    mask: String = "",
    path: String = "",
    uri: String = "",
    type: FileType,
    stickerId: Int = 0,
    layerIndex: Int,
    pageIndex: Int,
    uuid: UUID,
    x1: Float = 0f,
    y1: Float = 0f,
    x2: Float = 0f,
    y2: Float = 0f,
    scaleX: Float = 1f,
    scaleY: Float = 1f,
    angle: Float = 0f,
    color: String = "",
    alpha: Int = 0xFFFFFFFF.toInt(),
    borderColor: String = "",
    borderSize: Int = -1,
    flipH: Boolean = false,
    flipV: Boolean = false,
    simpleStyleId: Int = 0,
    isTouchable: Boolean = true,
    stretch: Byte = 0,
    durationMultiplier: Float = 1f,
    animation: Animation? = null,
    videoStart: Long = 0,
    videoEnd: Long = 0,
    repeatVideo: Boolean = true,
    shadowX: Float = 0f,
    shadowY: Float = 0f,
    shadowSize: Int = 0,
    shadowColor: Int = Color.BLACK,
    shadowAlpha: Int = 255,
    textureId: Int = -1,
    textureTranslateX: Float = 0f,
    textureTranslateY: Float = 0f,
    textureScaleX: Float = 1f,
    textureScaleY: Float = 1f,
    photoAdjustments: PhotoAdjustments? = null,
    maskSettings: MaskSettings = MaskSettings(),
    slide: Int = 0,
    slidesCount: Int = 0
  ) : this(
    name,
    mask,
    path,
    uri,
    x1,
    y1,
    x2,
    y2,
    scaleX,
    scaleY,
    angle,
    stickerId,
    layerIndex,
    "",
    color,
    alpha,
    borderColor,
    borderSize,
    flipH,
    flipV,
    simpleStyleId,
    isTouchable,
    stretch,
    durationMultiplier,
    animation,
    videoStart,
    videoEnd,
    repeatVideo,
    shadowX,
    shadowY,
    shadowSize,
    shadowColor,
    shadowAlpha,
    textureId,
    textureTranslateX,
    textureTranslateY,
    textureScaleX,
    textureScaleY,
    photoAdjustments,
    maskSettings,
    slide,
    slidesCount
  ) {
    // Assigning type after delegation is what sets typeName. pageIndex and uuid are not primary
    // fields, so without these lines they would keep 0 and a random value.
    this.type = type
    this.pageIndex = pageIndex
    this.uuid = uuid
  }

  // Reads the fields in exactly the order writeToParcel writes them. A change to either side must
  // be mirrored on the other, or every later value is read from the wrong position.
  constructor(parcel: Parcel) : this(
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readFloat(),
    parcel.readFloat(),
    parcel.readFloat(),
    parcel.readFloat(),
    parcel.readFloat(),
    parcel.readFloat(),
    parcel.readFloat(),
    parcel.readInt(),
    parcel.readInt(),
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readInt(),
    parcel.readString()!!,
    parcel.readInt(),
    parcel.readBooleanCompat(),
    parcel.readBooleanCompat(),
    parcel.readInt(),
    parcel.readBooleanCompat(),
    parcel.readByte(),
    parcel.readFloat(),
    parcel.readParcelable(PhotoAnimation::class.java.classLoader) as Animation?,
    parcel.readLong(),
    parcel.readLong(),
    parcel.readBooleanCompat(),
    parcel.readFloat(),
    parcel.readFloat(),
    parcel.readInt(),
    parcel.readInt(),
    parcel.readInt(),
    parcel.readInt(),
    parcel.readFloat(),
    parcel.readFloat(),
    parcel.readFloat(),
    parcel.readFloat(),
    parcel.readParcelable(PhotoAdjustments::class.java.classLoader) as PhotoAdjustments?,
    parcel.readParcelable(MaskSettings::class.java.classLoader) as MaskSettings,
    parcel.readInt(),
    parcel.readInt(),
    parcel.readBooleanCompat()
  ) {
    // uuid and pageIndex come after the primary fields on the parcel. pageIndex must be set before
    // resolveFileType because its -1 check changes how the layer index is parsed.
    uuid = parcel.readSerializable() as UUID
    pageIndex = parcel.readInt()
    // type is not parceled. It is rebuilt from the parceled typeName, so a canonical typeName
    // round-trips to the same type.
    resolveFileType()
  }

  // A data-class copy only copies primary-constructor fields, so without this apply the copy would
  // get type MASKED_PHOTO, pageIndex 0 and a new random UUID. The result keeps the source's uuid,
  // so both items share that identity.
  fun duplicate(): StyleFile {
    return copy().apply {
      type = this@StyleFile.type
      pageIndex = this@StyleFile.pageIndex
      uuid = this@StyleFile.uuid
    }
  }

  override fun describeContents() = ParcelableUtils.getContentsFlags(this)

  fun hasEnabledAdjustments(): Boolean {
    // A null photoAdjustments counts as no adjustments, so such items report false.
    return photoAdjustments?.hasAnyAdjustment() ?: false
  }

  fun isVideo(): Boolean {
    // True for MASKED_VIDEO or for any name ending in the exact lowercase suffix .mp4. For
    // example, an item named fill_1.mp4 with an empty typeName is typed FILL by resolveFileType
    // but still counts as video.
    return type == FileType.MASKED_VIDEO || name.endsWith(".mp4")
  }

  // Call this after all fields are loaded. It first recovers layerIndex from the name when
  // layerIndex is 0 or pageIndex is -1. It then sets type, and through the setter typeName, either
  // from typeName or, if that is empty, from the name and mask.
  fun resolveFileType() {
    // The layer index is taken from names like "#3_..." or "...mask3.png"
    if (layerIndex == 0 || pageIndex == -1) {
      // Int.MAX_VALUE / 5 is 429496729, and items without a page add it to the parsed number. For
      // example, #12_ gives 429496741 when pageIndex is -1 and 12 otherwise.
      val maxIndex = Int.MAX_VALUE / 5
      if (name.contains("#")) {
        val i = name.indexOf("#")
        // The first "_" after the "#" ends the number, e.g. "#12_element.svg" gives "12".
        val j = name.indexOf("_", i)
        // i is always found inside this branch, so the check only guards against a missing
        // underscore, which leaves layerIndex unchanged. A non-numeric part such as #a_ is logged
        // and sets layerIndex to 0.
        if (i > -1 && j > -1) {
          layerIndex = try {
            val prefixIndex = if (pageIndex != -1) 0 else maxIndex
            name.substring(i + 1, j).toInt() + prefixIndex
          } catch (t: NumberFormatException) {
            Logger.error(t, "Can't parse layerIndex index:")
            0
          }
        }
      } else if (maskName.isNotEmpty()) {
        // Uses the first dot and the first occurrence of mask. For example, mask3.png gives j = 0
        // and i = 5, so substring(4, 5) is 3.
        val i = maskName.indexOf(".")
        val j = maskName.indexOf("mask")
        if (i > -1 && j > -1) {
          layerIndex = try {
            val prefixIndex = if (pageIndex != -1) 0 else maxIndex
            maskName.substring(j + 4, i).toInt() + prefixIndex
          } catch (t: NumberFormatException) {
            Logger.error(t, "Can't parse layerIndex index")
            0
          }
        }
      }
    }
    // A non-empty typeName that matches no branch leaves type as it was. PHOTO becomes a masked
    // photo when layerIndex is 1 or a mask name is set, and a free photo otherwise. FILL whose
    // name ends in .mp4 becomes MASKED_VIDEO. Because the setter runs, typeName ends up as the
    // canonical name, so PHOTO is rewritten to MASKED_PHOTO or FREE_PHOTO.
    if (typeName.isNotEmpty()) {
      when (typeName) {
        "ELEMENT" -> type = FileType.ELEMENT
        "PHOTO" -> type = if (layerIndex == 1 || maskName.isNotEmpty()) {
          FileType.MASKED_PHOTO
        } else {
          FileType.FREE_PHOTO
        }
        "MASKED_PHOTO" -> type = FileType.MASKED_PHOTO
        "FREE_PHOTO" -> type = FileType.FREE_PHOTO
        "FILL" -> {
          type = if (name.endsWith(".mp4")) {
            FileType.MASKED_VIDEO
          } else {
            FileType.FILL
          }
        }
        "GIF" -> type = FileType.GIF
        "MASKED_VIDEO" -> type = FileType.MASKED_VIDEO
      }
    } else {
      // Branches are checked in order, so the fill prefix wins over any extension: fill.svg is
      // FILL, and element.mp4 is ELEMENT. All checks are case-sensitive.
      type = when {
        name.startsWith(FILL) -> FileType.FILL
        name.startsWith("element") || name.endsWith(".svg") -> FileType.ELEMENT
        name.endsWith(".gif") -> FileType.GIF
        name.endsWith(".mp4") -> FileType.MASKED_VIDEO
        maskName.isNotEmpty() || layerIndex == 1 -> FileType.MASKED_PHOTO
        else -> FileType.FREE_PHOTO
      }
    }
  }

  // Writes the primary fields in constructor order, then uuid and pageIndex last. type is not
  // written because the reading constructor rebuilds it from typeName.
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(this.name)
    dest.writeString(this.maskName)
    dest.writeString(this.path)
    dest.writeString(this.uri)
    dest.writeFloat(this.x1)
    dest.writeFloat(this.y1)
    dest.writeFloat(this.x2)
    dest.writeFloat(this.y2)
    dest.writeFloat(this.scaleX)
    dest.writeFloat(this.scaleY)
    dest.writeFloat(this.angle)
    dest.writeInt(this.stickerId)
    dest.writeInt(this.layerIndex)
    dest.writeString(this.typeName)
    dest.writeString(this.color)
    dest.writeInt(this.alpha)
    dest.writeString(this.borderColor)
    dest.writeInt(this.borderSize)
    dest.writeBooleanCompat(this.flipH)
    dest.writeBooleanCompat(this.flipV)
    dest.writeInt(this.simpleStyleId)
    dest.writeBooleanCompat(this.isTouchable)
    dest.writeByte(this.stretch)
    dest.writeFloat(this.durationMultiplier)
    // A null animation or photoAdjustments is written as a null parcelable and read back as null.
    // maskSettings is read back with a non-null cast.
    dest.writeParcelable(this.animation, flags)
    dest.writeLong(this.videoStart)
    dest.writeLong(this.videoEnd)
    dest.writeBooleanCompat(this.repeatVideo)
    dest.writeFloat(this.shadowX)
    dest.writeFloat(this.shadowY)
    dest.writeInt(this.shadowSize)
    dest.writeInt(this.shadowColor)
    dest.writeInt(this.shadowAlpha)
    dest.writeInt(this.textureId)
    dest.writeFloat(this.textureTranslateX)
    dest.writeFloat(this.textureTranslateY)
    dest.writeFloat(this.textureScaleX)
    dest.writeFloat(this.textureScaleY)
    dest.writeParcelable(this.photoAdjustments, flags)
    dest.writeParcelable(this.maskSettings, flags)
    dest.writeInt(slide)
    dest.writeInt(slidesCount)
    dest.writeBooleanCompat(segmentationApplied)
    dest.writeSerializable(uuid)
    dest.writeInt(pageIndex)
  }

  // Compares every primary-constructor field but not type, uuid or pageIndex. Two items with
  // identical settings are therefore equal even when they sit on different pages or have different
  // UUIDs. Float fields are compared with compareTo rather than ==.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is StyleFile) return false

    if (name != other.name) return false
    if (maskName != other.maskName) return false
    if (path != other.path) return false
    if (uri != other.uri) return false
    if (x1.compareTo(other.x1) != 0) return false
    if (y1.compareTo(other.y1) != 0) return false
    if (x2.compareTo(other.x2) != 0) return false
    if (y2.compareTo(other.y2) != 0) return false
    if (scaleX.compareTo(other.scaleX) != 0) return false
    if (scaleY.compareTo(other.scaleY) != 0) return false
    if (angle.compareTo(other.angle) != 0) return false
    if (stickerId != other.stickerId) return false
    if (layerIndex != other.layerIndex) return false
    if (typeName != other.typeName) return false
    if (color != other.color) return false
    if (alpha != other.alpha) return false
    if (borderColor != other.borderColor) return false
    if (borderSize != other.borderSize) return false
    if (flipH != other.flipH) return false
    if (flipV != other.flipV) return false
    if (simpleStyleId != other.simpleStyleId) return false
    if (isTouchable != other.isTouchable) return false
    if (stretch != other.stretch) return false
    if (durationMultiplier.compareTo(other.durationMultiplier) != 0) return false
    if (animation != other.animation) return false
    if (videoStart != other.videoStart) return false
    if (videoEnd != other.videoEnd) return false
    if (repeatVideo != other.repeatVideo) return false
    if (shadowX.compareTo(other.shadowX) != 0) return false
    if (shadowY.compareTo(other.shadowY) != 0) return false
    if (shadowSize != other.shadowSize) return false
    if (shadowColor != other.shadowColor) return false
    if (shadowAlpha != other.shadowAlpha) return false
    if (textureId != other.textureId) return false
    if (textureTranslateX.compareTo(other.textureTranslateX) != 0) return false
    if (textureTranslateY.compareTo(other.textureTranslateY) != 0) return false
    if (textureScaleX.compareTo(other.textureScaleX) != 0) return false
    if (textureScaleY.compareTo(other.textureScaleY) != 0) return false
    if (photoAdjustments != other.photoAdjustments) return false
    if (maskSettings != other.maskSettings) return false
    if (slide != other.slide) return false
    if (slidesCount != other.slidesCount) return false
    if (segmentationApplied != other.segmentationApplied) return false

    return true
  }

  // Combines the same fields that equals checks, using the usual multiplier of 31, so equal items
  // get equal hashes. A null animation or photoAdjustments hashes to 0 through Kotlin's
  // Any?.hashCode.
  override fun hashCode(): Int {
    var result = name.hashCode()
    result = 31 * result + maskName.hashCode()
    result = 31 * result + path.hashCode()
    result = 31 * result + uri.hashCode()
    result = 31 * result + x1.hashCode()
    result = 31 * result + y1.hashCode()
    result = 31 * result + x2.hashCode()
    result = 31 * result + y2.hashCode()
    result = 31 * result + scaleX.hashCode()
    result = 31 * result + scaleY.hashCode()
    result = 31 * result + angle.hashCode()
    result = 31 * result + stickerId
    result = 31 * result + layerIndex
    result = 31 * result + typeName.hashCode()
    result = 31 * result + color.hashCode()
    result = 31 * result + alpha
    result = 31 * result + borderColor.hashCode()
    result = 31 * result + borderSize
    result = 31 * result + flipH.hashCode()
    result = 31 * result + flipV.hashCode()
    result = 31 * result + simpleStyleId
    result = 31 * result + isTouchable.hashCode()
    result = 31 * result + stretch
    result = 31 * result + durationMultiplier.hashCode()
    result = 31 * result + animation.hashCode()
    result = 31 * result + videoStart.hashCode()
    result = 31 * result + videoEnd.hashCode()
    result = 31 * result + repeatVideo.hashCode()
    result = 31 * result + shadowX.hashCode()
    result = 31 * result + shadowY.hashCode()
    result = 31 * result + shadowSize
    result = 31 * result + shadowColor
    result = 31 * result + shadowAlpha
    result = 31 * result + textureId
    result = 31 * result + textureTranslateX.hashCode()
    result = 31 * result + textureTranslateY.hashCode()
    result = 31 * result + textureScaleX.hashCode()
    result = 31 * result + textureScaleY.hashCode()
    result = 31 * result + photoAdjustments.hashCode()
    result = 31 * result + maskSettings.hashCode()
    result = 31 * result + slide
    result = 31 * result + slidesCount
    result = 31 * result + segmentationApplied.hashCode()
    return result
  }

  companion object {
    private const val FILL = "fill"

    /**
     * A Gson adapter used when registered as a type adapter. Reading fills missing keys with
     * defaults, and writing leaves out values that sit at their defaults.
     */
    class SD : JsonDeserializer<StyleFile>, JsonSerializer<StyleFile> {
      override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
      ): StyleFile {
        val jsonObject = json.asJsonObject
        // A missing or empty uuid yields a fresh random UUID. A malformed non-empty value makes
        // UUID.fromString throw IllegalArgumentException.
        val uuid = if (jsonObject.has("uuid")) {
          if (jsonObject["uuid"].asString.isNotEmpty()) {
            UUID.fromString(jsonObject["uuid"].asString)
          } else {
            UUID.randomUUID()
          }
        } else {
          UUID.randomUUID()
        }
        // A missing photoAdjustments stays null, while a missing maskSettings becomes a default
        // MaskSettings because that field is non-null.
        val photoAdjustments = if (jsonObject.has("photoAdjustments")) {
          context.deserialize<PhotoAdjustments>(jsonObject["photoAdjustments"], PhotoAdjustments::class.java)
        } else {
          null
        }
        val maskSettings: MaskSettings = if (jsonObject.has("maskSettings")) {
          context.deserialize(jsonObject["maskSettings"], MaskSettings::class.java)
        } else {
          MaskSettings()
        }

        // Positional arguments must follow the primary constructor's order up to
        // durationMultiplier. animation is skipped here and set in apply once type is known. A
        // missing alpha gives -1, which serialize also leaves out, while the constructor default
        // would be 0xFF.
        return StyleFile(
          jsonObject["file"]?.asString ?: "",
          jsonObject["mask"]?.asString ?: "",
          jsonObject["path"]?.asString ?: "",
          jsonObject["uri"]?.asString ?: "",
          jsonObject["x1"]?.asFloat ?: 0f,
          jsonObject["y1"]?.asFloat ?: 0f,
          jsonObject["x2"]?.asFloat ?: 0f,
          jsonObject["y2"]?.asFloat ?: 0f,
          jsonObject["scaleX"]?.asFloat ?: 1f,
          jsonObject["scaleY"]?.asFloat ?: 1f,
          jsonObject["angle"]?.asFloat ?: 0f,
          jsonObject["stickerId"]?.asInt ?: -1,
          jsonObject["layerIndex"]?.asInt ?: 0,
          jsonObject["typeName"]?.asString ?: "",
          jsonObject["color"]?.asString ?: "",
          jsonObject["alpha"]?.asInt ?: -1,
          jsonObject["borderColor"]?.asString ?: "",
          jsonObject["borderSize"]?.asInt ?: -1,
          jsonObject["flipH"]?.asBoolean ?: false,
          jsonObject["flipV"]?.asBoolean ?: false,
          jsonObject["simpleStyleId"]?.asInt ?: 0,
          jsonObject["isTouchable"]?.asBoolean ?: true,
          jsonObject["stretch"]?.asByte ?: 0,
          jsonObject["durationMultiplier"]?.asFloat ?: 1f,
          videoStart = jsonObject["videoStart"]?.asLong ?: 0,
          videoEnd = jsonObject["videoEnd"]?.asLong ?: 0,
          repeatVideo = jsonObject["repeatVideo"]?.asBoolean ?: true,
          shadowX = jsonObject["shadowX"]?.asFloat ?: 0f,
          shadowY = jsonObject["shadowY"]?.asFloat ?: 0f,
          shadowSize = jsonObject["shadowSize"]?.asInt ?: 0,
          shadowColor = jsonObject["shadowColor"]?.asInt ?: Color.BLACK,
          shadowAlpha = jsonObject["shadowAlpha"]?.asInt ?: 0xFF,
          textureId = jsonObject["textureId"]?.asInt ?: -1,
          textureTranslateX = jsonObject["textureTranslateX"]?.asFloat ?: 0f,
          textureTranslateY = jsonObject["textureTranslateY"]?.asFloat ?: 0f,
          textureScaleX = jsonObject["textureScaleX"]?.asFloat ?: 1f,
          textureScaleY = jsonObject["textureScaleY"]?.asFloat ?: 1f,
          photoAdjustments = photoAdjustments,
          maskSettings = maskSettings,
          slide = jsonObject["slide"]?.asInt ?: 0,
          slidesCount = jsonObject["count_of_slides"]?.asInt ?: 0
        ).apply {
          // These are set after construction. resolveFileType runs while pageIndex still holds its
          // default 0, so the page-less offset never applies on this path, and the name parse runs
          // only when layerIndex is 0.
          segmentationApplied = jsonObject["segmentationApplied"]?.asBoolean ?: false
          this.uuid = uuid
          resolveFileType()
          // Depends on resolveFileType having run first. Masked photos decode their animation as
          // PhotoAnimation, and every other type as the base Animation.
          animation = if (jsonObject.has("animation")) {
            when (type) {
              FileType.MASKED_PHOTO -> context.deserialize(
                jsonObject["animation"],
                PhotoAnimation::class.java
              )
              else -> context.deserialize(
                jsonObject["animation"],
                Animation::class.java
              )
            }
          } else {
            null
          }
          // pageIndex is assigned last, after type resolution. A missing key gives 0.
          pageIndex = if (jsonObject.has("pageIndex")) jsonObject["pageIndex"].asInt else 0
        }
      }

      /**
       * Writes only values that differ from their defaults, so the JSON stays short and
       * deserialize refills the gaps. uuid and type are never written, so reading the JSON back
       * gives a new random UUID and a type recomputed from typeName and the name.
       */
      override fun serialize(
        src: StyleFile,
        typeOfSrc: Type,
        context: JsonSerializationContext
      ): JsonElement {
        val jsonObject = JsonObject()

        jsonObject.addProperty("file", src.name)
        if (src.maskName.isNotEmpty()) {
          jsonObject.addProperty("mask", src.maskName)
        }
        if (src.path.isNotEmpty()) {
          jsonObject.addProperty("path", src.path)
        }
        if (src.uri.isNotEmpty()) {
          jsonObject.addProperty("uri", src.uri)
        }

        if (src.x1 != 0f) {
          jsonObject.addProperty("x1", src.x1)
        }
        if (src.y1 != 0f) {
          jsonObject.addProperty("y1", src.y1)
        }
        if (src.x2 != 0f) {
          jsonObject.addProperty("x2", src.x2)
        }
        if (src.y2 != 0f) {
          jsonObject.addProperty("y2", src.y2)
        }

        if (src.scaleX != 1f) {
          jsonObject.addProperty("scaleX", src.scaleX)
        }
        if (src.scaleY != 1f) {
          jsonObject.addProperty("scaleY", src.scaleY)
        }

        if (src.angle != 0f) {
          jsonObject.addProperty("angle", src.angle)
        }

        if (src.stickerId != -1) {
          jsonObject.addProperty("stickerId", src.stickerId)
        }

        if (src.layerIndex != 0) {
          jsonObject.addProperty("layerIndex", src.layerIndex)
        }

        if (src.typeName.isNotEmpty()) {
          jsonObject.addProperty("typeName", src.typeName)
        }

        if (src.color.isNotEmpty()) {
          jsonObject.addProperty("color", src.color)
        }

        // Only -1 is left out, which matches the -1 that deserialize uses for a missing alpha.
        if (src.alpha != -1) {
          jsonObject.addProperty("alpha", src.alpha)
        }

        // A #0 border color is treated like an empty one and left out.
        if (src.borderColor.isNotEmpty() && src.borderColor != "#0") {
          jsonObject.addProperty("borderColor", src.borderColor)
        }

        if (src.borderSize != -1) {
          jsonObject.addProperty("borderSize", src.borderSize)
        }

        if (src.flipH) {
          jsonObject.addProperty("flipH", src.flipH)
        }
        if (src.flipV) {
          jsonObject.addProperty("flipV", src.flipV)
        }

        // Only positive values are written, so a zero or negative simpleStyleId reads back as 0.
        if (src.simpleStyleId > 0) {
          jsonObject.addProperty("simpleStyleId", src.simpleStyleId)
        }

        if (!src.isTouchable) {
          jsonObject.addProperty("isTouchable", src.isTouchable)
        }

        if (src.stretch > 0) {
          jsonObject.addProperty("stretch", src.stretch)
        }

        if (src.durationMultiplier != 1F) {
          jsonObject.addProperty("durationMultiplier", src.durationMultiplier)
        }

        if (src.animation != null) {
          jsonObject.add("animation", context.serialize(src.animation))
        }

        if (src.videoStart != 0L) {
          jsonObject.addProperty("videoStart", src.videoStart)
        }
        if (src.videoEnd != 0L) {
          jsonObject.addProperty("videoEnd", src.videoEnd)
        }
        if (!src.repeatVideo) {
          jsonObject.addProperty("repeatVideo", src.repeatVideo)
        }

        // The shadow fields are written as a group only when shadowSize is non-zero. The offsets,
        // color and alpha of a zero-size shadow are dropped and come back as defaults.
        if (src.shadowSize != 0) {
          jsonObject.addProperty("shadowSize", src.shadowSize)
          jsonObject.addProperty("shadowColor", src.shadowColor)
          jsonObject.addProperty("shadowAlpha", src.shadowAlpha)
          jsonObject.addProperty("shadowX", src.shadowX)
          jsonObject.addProperty("shadowY", src.shadowY)
        }

        // Texture offsets and scales are written only together with a texture id. When textureId
        // is -1 they are dropped even if they were changed.
        if (src.textureId != -1) {
          jsonObject.addProperty("textureId", src.textureId)
          if (src.textureTranslateX != 0f) {
            jsonObject.addProperty("textureTranslateX", src.textureTranslateX)
          }
          if (src.textureTranslateY != 0f) {
            jsonObject.addProperty("textureTranslateY", src.textureTranslateY)
          }
          if (src.textureScaleX != 1f) {
            jsonObject.addProperty("textureScaleX", src.textureScaleX)
          }
          if (src.textureScaleY != 1f) {
            jsonObject.addProperty("textureScaleY", src.textureScaleY)
          }
        }

        // Written only for the two photo types, even when the value is null. Items of any other
        // type always read back with null adjustments.
        if (src.type == FileType.FREE_PHOTO || src.type == FileType.MASKED_PHOTO) {
          jsonObject.add("photoAdjustments", context.serialize(src.photoAdjustments))
        }

        // maskSettings and pageIndex are always written, whatever their values.
        jsonObject.add("maskSettings", context.serialize(src.maskSettings))

        if (src.slide != 0) {
          jsonObject.addProperty("slide", src.slide)
        }

        if (src.slidesCount != 0) {
          jsonObject.addProperty("count_of_slides", src.slidesCount)
        }
        if (src.segmentationApplied) {
          jsonObject.addProperty("segmentationApplied", true)
        }
        jsonObject.addProperty("pageIndex", src.pageIndex)

        return jsonObject
      }
    }

    private val ELEMENT_REGEXP = "^#(\\d)+_element".toRegex()
    private val PHOTO_REGEXP = "^#(\\d)+_image".toRegex()

    @JvmField val CREATOR: Parcelable.Creator<StyleFile> = object : Parcelable.Creator<StyleFile> {
      override fun createFromParcel(source: Parcel): StyleFile = StyleFile(source)
      override fun newArray(size: Int): Array<StyleFile?> = arrayOfNulls(size)
    }
  }
}
