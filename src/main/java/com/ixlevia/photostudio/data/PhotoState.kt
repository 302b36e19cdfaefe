/*
 * Mutable holder for one photo being edited: its location and file naming, its size and
 * orientation values, lightness and transparency settings, and detected faces and eyes. copyFrom
 * overwrites every field from another state, and equals and hashCode use every field. The
 * Parcelable methods carry all fields except the bitmap, the face list and the eye map. A state
 * read back from a parcel therefore has bmp null and faces and eyes empty.
 */
package com.ixlevia.photostudio.data

import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import android.util.Pair
import android.util.SparseArray
import com.ixlevia.photostudio.utils.facedetector.RelativeFaceData

/**
 * All fields are public JVM fields, so Java code reads and writes them directly. Adding one means
 * updating copyFrom, equals, hashCode and toString. If it should survive a parcel, it also goes
 * into writeToParcel and createFromParcel at the same position.
 */
class PhotoState(
    @JvmField var path: String? = null,
    @JvmField var uri: String? = null,
    @JvmField var photoExtension: String? = null,
    @JvmField var bmp: Bitmap? = null,

    @JvmField var isChanged: Boolean = false,

    @JvmField var isOriginalPhotoPng: Boolean = false,
    @JvmField var commonLightness: Float = 0.5f,

    @JvmField var fileName: String? = null,
    @JvmField var fileNameWithExt: String? = null,
    @JvmField var dirPath: String? = null,

    @JvmField var destWidth: Int = 0, @JvmField var destHeight: Int = 0,
    @JvmField var savedDestWidth: Int = 0, @JvmField var savedDestHeight: Int = 0,
    @JvmField var savedOrientation: Int = 0,
    @JvmField var originalWidth: Int = 0, @JvmField var originalHeight: Int = 0,
    @JvmField var initialWidth: Int = 0, @JvmField var initialHeight: Int = 0,
    @JvmField var orientation: Int = 0, @JvmField var prevOrientation: Int = 0,

    @JvmField var transparentMode: Boolean = false,
    @JvmField var faceCenterX: Float = -1f, @JvmField var faceCenterY: Float = -1f,
    @JvmField var faces: MutableList<RelativeFaceData> = ArrayList(),
    @JvmField var eyes: SparseArray<Pair<PointF, PointF>> = SparseArray(),

    @JvmField var isRewriteGranted: Boolean = false
) : Parcelable {

    /**
     * Copies by assignment, so bmp and the strings are shared with the source. faces gets its own
     * list and eyes its own SparseArray through a shallow clone, but the RelativeFaceData entries
     * and the eye Pairs are still the source's objects.
     */
    fun copyFrom(photoState: PhotoState) {
        path = photoState.path
        uri = photoState.uri

        photoExtension = photoState.photoExtension
        bmp = photoState.bmp

        isChanged = photoState.isChanged

        isOriginalPhotoPng = photoState.isOriginalPhotoPng
        commonLightness = photoState.commonLightness

        fileName = photoState.fileName
        fileNameWithExt = photoState.fileNameWithExt
        dirPath = photoState.dirPath

        destWidth = photoState.destWidth
        destHeight = photoState.destHeight
        savedDestWidth = photoState.savedDestWidth
        savedDestHeight = photoState.savedDestHeight
        savedOrientation = photoState.savedOrientation
        originalWidth = photoState.originalWidth
        originalHeight = photoState.originalHeight
        initialWidth = photoState.initialWidth
        initialHeight = photoState.initialHeight
        orientation = photoState.orientation
        prevOrientation = photoState.prevOrientation

        transparentMode = photoState.transparentMode

        faceCenterX = photoState.faceCenterX
        faceCenterY = photoState.faceCenterY

        isRewriteGranted = photoState.isRewriteGranted

        // A fresh list means adding or removing faces later does not change the source's list.
        faces = ArrayList(photoState.faces)
        eyes = photoState.eyes.clone()
    }

    /**
     * Folds the same fields that equals compares, in the same order, with a multiplier of 31; null
     * strings and a null bmp add 0. Two states differing only in destWidth by 1 differ in hash by
     * 31^16, wrapped to Int, since 16 fields follow it. The fields are mutable, so the hash
     * changes after any edit; a state stored in a hash set or used as a map key must not be
     * changed there.
     */
    override fun hashCode(): Int {
        var result = path?.hashCode() ?: 0
        result = 31 * result + (uri?.hashCode() ?: 0)
        result = 31 * result + (photoExtension?.hashCode() ?: 0)
        result = 31 * result + (bmp?.hashCode() ?: 0)
        result = 31 * result + isChanged.hashCode()
        result = 31 * result + isOriginalPhotoPng.hashCode()
        result = 31 * result + commonLightness.hashCode()
        result = 31 * result + (fileName?.hashCode() ?: 0)
        result = 31 * result + (fileNameWithExt?.hashCode() ?: 0)
        result = 31 * result + (dirPath?.hashCode() ?: 0)
        result = 31 * result + destWidth
        result = 31 * result + destHeight
        result = 31 * result + savedDestWidth
        result = 31 * result + savedDestHeight
        result = 31 * result + savedOrientation
        result = 31 * result + originalWidth
        result = 31 * result + originalHeight
        result = 31 * result + initialWidth
        result = 31 * result + initialHeight
        result = 31 * result + orientation
        result = 31 * result + prevOrientation
        result = 31 * result + transparentMode.hashCode()
        result = 31 * result + faceCenterX.hashCode()
        result = 31 * result + faceCenterY.hashCode()
        result = 31 * result + faces.hashCode()
        result = 31 * result + eyes.hashCode()
        result = 31 * result + isRewriteGranted.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Identity short-circuit, then a type check that rejects null and other classes before any
        // field is read.
        if (this === other) return true
        if (other !is PhotoState) return false

        if (path != other.path) return false
        if (uri != other.uri) return false
        if (photoExtension != other.photoExtension) return false
        if (bmp != other.bmp) return false
        if (isChanged != other.isChanged) return false
        if (isOriginalPhotoPng != other.isOriginalPhotoPng) return false
        // compareTo rather than == matches Float.hashCode: 0f and -0f compare unequal here and
        // hash differently, while two NaN values compare equal.
        if (commonLightness.compareTo(other.commonLightness) != 0) return false
        if (fileName != other.fileName) return false
        if (fileNameWithExt != other.fileNameWithExt) return false
        if (dirPath != other.dirPath) return false
        if (destWidth != other.destWidth) return false
        if (destHeight != other.destHeight) return false
        if (savedDestWidth != other.savedDestWidth) return false
        if (savedDestHeight != other.savedDestHeight) return false
        if (savedOrientation != other.savedOrientation) return false
        if (originalWidth != other.originalWidth) return false
        if (originalHeight != other.originalHeight) return false
        if (initialWidth != other.initialWidth) return false
        if (initialHeight != other.initialHeight) return false
        if (orientation != other.orientation) return false
        if (prevOrientation != other.prevOrientation) return false
        if (transparentMode != other.transparentMode) return false
        if (faceCenterX.compareTo(other.faceCenterX) != 0) return false
        if (faceCenterY.compareTo(other.faceCenterY) != 0) return false
        // Lists compare element by element, in order.
        if (faces != other.faces) return false
        if (eyes != other.eyes) return false
        if (isRewriteGranted != other.isRewriteGranted) return false

        return true
    }

    /**
     * Lists every field, including bmp, faces and eyes, which the parcel omits.
     */
    override fun toString(): String {
        return "PhotoState(path=$path, uri=$uri, photoExtension=$photoExtension, " +
                "bmp=$bmp, isChanged=$isChanged, isOriginalPhotoPng=$isOriginalPhotoPng, " +
                "commonLightness=$commonLightness, fileName=$fileName, fileNameWithExt=$fileNameWithExt, " +
                "dirPath=$dirPath, destWidth=$destWidth, destHeight=$destHeight, savedDestWidth=$savedDestWidth, " +
                "savedDestHeight=$savedDestHeight, savedOrientation=$savedOrientation, originalWidth=$originalWidth, " +
                "originalHeight=$originalHeight, initialWidth=$initialWidth, initialHeight=$initialHeight, " +
                "orientation=$orientation, prevOrientation=$prevOrientation, transparentMode=$transparentMode, " +
                "faceCenterX=$faceCenterX, faceCenterY=$faceCenterY, faces=$faces, eyes=$eyes, isRewriteGranted=$isRewriteGranted)"
    }

    // Parcelable implementation
    override fun describeContents(): Int = 0

    /**
     * Writes fields in a fixed order that createFromParcel reads back one for one. bmp, faces and
     * eyes are not written. A write inserted or moved without the matching read shifts every later
     * value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(uri)
        dest.writeString(photoExtension)
        // Booleans are written as 1 or 0 ints; createFromParcel treats any nonzero value as true.
        dest.writeInt(if (isChanged) 1 else 0)
        dest.writeInt(if (isOriginalPhotoPng) 1 else 0)
        dest.writeFloat(commonLightness)
        dest.writeString(fileName)
        dest.writeString(fileNameWithExt)
        dest.writeString(dirPath)
        dest.writeInt(destWidth)
        dest.writeInt(destHeight)
        dest.writeInt(savedDestWidth)
        dest.writeInt(savedDestHeight)
        dest.writeInt(savedOrientation)
        dest.writeInt(originalWidth)
        dest.writeInt(originalHeight)
        dest.writeInt(initialWidth)
        dest.writeInt(initialHeight)
        dest.writeInt(orientation)
        dest.writeInt(prevOrientation)
        dest.writeInt(if (transparentMode) 1 else 0)
        dest.writeFloat(faceCenterX)
        dest.writeFloat(faceCenterY)
        dest.writeInt(if (isRewriteGranted) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PhotoState> = PhotoStateCreator()

        class PhotoStateCreator : Parcelable.Creator<PhotoState> {
            override fun createFromParcel(parcel: Parcel): PhotoState {
                // Named arguments are evaluated in the order written, not in parameter order, so
                // this list must mirror writeToParcel. bmp is fixed to null, and faces and eyes
                // keep their empty defaults.
                return PhotoState(
                    path = parcel.readString(),
                    uri = parcel.readString(),
                    photoExtension = parcel.readString(),
                    bmp = null,
                    isChanged = parcel.readInt() != 0,
                    isOriginalPhotoPng = parcel.readInt() != 0,
                    commonLightness = parcel.readFloat(),
                    fileName = parcel.readString(),
                    fileNameWithExt = parcel.readString(),
                    dirPath = parcel.readString(),
                    destWidth = parcel.readInt(),
                    destHeight = parcel.readInt(),
                    savedDestWidth = parcel.readInt(),
                    savedDestHeight = parcel.readInt(),
                    savedOrientation = parcel.readInt(),
                    originalWidth = parcel.readInt(),
                    originalHeight = parcel.readInt(),
                    initialWidth = parcel.readInt(),
                    initialHeight = parcel.readInt(),
                    orientation = parcel.readInt(),
                    prevOrientation = parcel.readInt(),
                    transparentMode = parcel.readInt() != 0,
                    faceCenterX = parcel.readFloat(),
                    faceCenterY = parcel.readFloat(),
                    isRewriteGranted = parcel.readInt() != 0
                )
            }

            // Returns a null-filled array of the requested size for Parcelable array reads.
            override fun newArray(size: Int): Array<PhotoState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
