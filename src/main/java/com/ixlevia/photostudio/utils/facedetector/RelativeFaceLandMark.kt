/*
 * Stores one face landmark as a type code plus a position given as a fraction of the photo size,
 * and converts it to pixels with getScaledPoint; it is serialized with default Java serialization
 * inside RelativeFaceData's landmark list.
 */
package com.ixlevia.photostudio.utils.facedetector

import android.graphics.PointF

import java.io.Serializable

class RelativeFaceLandMark(
    private val landmarkType: Int,
    private val positionX: Float,
    private val positionY: Float
) : Serializable {
    /**
     * E.g. positionX 0.5 and positionY 0.2 on a 1000x800 photo give the point (500, 160).
     */
    fun getScaledPoint(photoWidth: Int, photoHeight: Int) =
        PointF(positionX * photoWidth, positionY * photoHeight)

    fun getLandmarkType() = landmarkType

    override fun hashCode(): Int {
        var result = landmarkType
        result = 31 * result + positionX.hashCode()
        result = 31 * result + positionY.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RelativeFaceLandMark

        if (landmarkType != other.landmarkType) return false
        // compareTo treats NaN as equal to NaN, which keeps equals consistent with the Float
        // hashCode used above.
        if (positionX.compareTo(other.positionX) != 0) return false
        if (positionY.compareTo(other.positionY) != 0) return false

        return true
    }

    override fun toString(): String {
        return "RelativeFaceLandMark(landmarkType=$landmarkType, positionX=$positionX, positionY=$positionY)"
    }


}
