/*
 * PhotoCookie holds the saved state of one photo or video layer on a poster page: its source and
 * mask, crop and placement rectangles, transform, shadow, video trim, optional adjustments and
 * mask settings, animation, and page and slide position. It can be saved as a Java Serializable or
 * passed as an Android Parcelable. writeToParcel writes the fields in one fixed order, and
 * PhotoCookieCreator reads them back in that same order, so adding, removing or reordering a field
 * needs matching changes in both. The static CREATOR ties the two together for Android.
 */
package com.ixlevia.posters.data.cookie

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.photostudio.utils.SerializableRectF
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.ui.animation.Animation
import java.io.Serializable
import java.util.UUID

/**
 * Because this is a data class, equals, hashCode and copy cover every constructor property,
 * including the mutable scale, animation and pageIndex, so changing those alters the hash of an
 * instance already stored in a hash-based collection.
 */
data class PhotoCookie (
    val path: String,
    val name: String,
    val uri: String,
    val maskName: String,
    val simpleStyleId: Int,
    val srcRectF: SerializableRectF,
    val dstRectF: SerializableRectF,
    var scale: Float = 1f,
    val photoSideRatio: Float,
    val rotateAngle: Float = 0f,
    val layerIndex: Int = 0,
    val freePhoto: Boolean,
    val uuid: UUID,
    override var animation: Animation? = null,
    val isVideo: Boolean = false,
    val videoStart: Long = 0,
    val videoEnd: Long = 0,
    val repeatVideo: Boolean = true,
    val shadowX: Float = 0f,
    val shadowY: Float = 0f,
    val shadowColor: Int = Color.BLACK,
    val shadowAlpha: Int = 255,
    val shadowSize: Int = 0,
    val withLastOffset: Boolean = false,
    val photoAdjustments: PhotoAdjustments? = null,
    val maskSettings: MaskSettings? = null,
    val textureId: Int = -1,
    val isGlobalLayer: Boolean = false,
    var pageIndex: Int = -1,
    val slide: Int = 0,
    val slidesCount: Int = 0,
    val segmentationApplied: Boolean = false,
    val firstPhotoSrcRect: SerializableRectF = SerializableRectF(),
    val firstPhotoId: String? = null
) : Parcelable, AnimatedStyle, Serializable {

    /**
     * Returning 0 reports that the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * This write order is the parcel layout, and createFromParcel must read it field for field, or
     * every later value is read from the wrong bytes.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(path)
            writeString(name)
            writeString(uri)
            writeString(maskName)
            writeInt(simpleStyleId)
            // The rectangles write their own fields inline with no null marker, so the reader
            // calls SerializableRectF.CREATOR directly at the same positions.
            srcRectF.writeToParcel(dest, flags)
            dstRectF.writeToParcel(dest, flags)
            writeFloat(scale)
            writeFloat(photoSideRatio)
            writeFloat(rotateAngle)
            writeInt(layerIndex)
            // Booleans go out as 1 or 0, and the reader treats any nonzero int as true.
            writeInt(if (freePhoto) 1 else 0)
            writeSerializable(uuid)
            // For a null animation, writeParcelable records only a null marker, and readParcelable
            // turns it back into null.
            writeParcelable(animation, flags)
            writeInt(if (isVideo) 1 else 0)
            writeLong(videoStart)
            writeLong(videoEnd)
            writeInt(if (repeatVideo) 1 else 0)
            writeFloat(shadowX)
            writeFloat(shadowY)
            writeInt(shadowColor)
            writeInt(shadowAlpha)
            writeInt(shadowSize)
            writeInt(if (withLastOffset) 1 else 0)
            // Each optional block starts with a presence flag: null writes just 0, while a value
            // writes 1 followed by its own fields, which the reader checks before calling the
            // matching CREATOR.
            if (photoAdjustments == null) {
                writeInt(0)
            } else {
                writeInt(1)
                photoAdjustments.writeToParcel(dest, flags)
            }
            if (maskSettings == null) {
                writeInt(0)
            } else {
                writeInt(1)
                maskSettings.writeToParcel(dest, flags)
            }
            writeInt(textureId)
            writeInt(if (isGlobalLayer) 1 else 0)
            writeInt(pageIndex)
            writeInt(slide)
            writeInt(slidesCount)
            writeInt(if (segmentationApplied) 1 else 0)
            firstPhotoSrcRect.writeToParcel(dest, flags)
            // writeString accepts a null firstPhotoId, and readString returns it as null.
            writeString(firstPhotoId)
        }
    }

    class PhotoCookieCreator : Parcelable.Creator<PhotoCookie> {
        override fun createFromParcel(parcel: Parcel): PhotoCookie {
            // The !! on the first four strings throws NullPointerException if the parcel has null
            // in any of those slots.
            return PhotoCookie(
                path = parcel.readString()!!,
                name = parcel.readString()!!,
                uri = parcel.readString()!!,
                maskName = parcel.readString()!!,
                simpleStyleId = parcel.readInt(),
                srcRectF = SerializableRectF.CREATOR.createFromParcel(parcel),
                dstRectF = SerializableRectF.CREATOR.createFromParcel(parcel),
                scale = parcel.readFloat(),
                photoSideRatio = parcel.readFloat(),
                rotateAngle = parcel.readFloat(),
                layerIndex = parcel.readInt(),
                freePhoto = parcel.readInt() != 0,
                uuid = parcel.readSerializable() as UUID,
                animation = parcel.readParcelable(PhotoCookie::class.java.classLoader),
                isVideo = parcel.readInt() != 0,
                videoStart = parcel.readLong(),
                videoEnd = parcel.readLong(),
                repeatVideo = parcel.readInt() != 0,
                shadowX = parcel.readFloat(),
                shadowY = parcel.readFloat(),
                shadowColor = parcel.readInt(),
                shadowAlpha = parcel.readInt(),
                shadowSize = parcel.readInt(),
                withLastOffset = parcel.readInt() != 0,
                photoAdjustments = if (parcel.readInt() == 0) null else PhotoAdjustments.CREATOR.createFromParcel(parcel),
                maskSettings = if (parcel.readInt() == 0) null else MaskSettings.CREATOR.createFromParcel(parcel),
                textureId = parcel.readInt(),
                isGlobalLayer = parcel.readInt() != 0,
                pageIndex = parcel.readInt(),
                slide = parcel.readInt(),
                slidesCount = parcel.readInt(),
                segmentationApplied = parcel.readInt() != 0,
                firstPhotoSrcRect = SerializableRectF.CREATOR.createFromParcel(parcel),
                firstPhotoId = parcel.readString()
            )
        }

        /**
         * Parcel calls this when it rebuilds a typed array of PhotoCookie.
         */
        override fun newArray(size: Int): Array<PhotoCookie?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PhotoCookie> = PhotoCookieCreator()
    }
}
