/*
 * Holds one detected face with its box and landmarks stored as fractions of the photo size, so it
 * can be kept and later mapped onto a photo of any size. Callers get pixel positions by passing
 * the photo's width and height to getScaledBoundingBox, or to getScaledPoint on each landmark.
 * Java serialization writes the other fields by default and writes the bounding box by hand
 * through the private writeObject and readObject pair, which must read the four edges in the same
 * order they were written.
 */
package com.ixlevia.photostudio.utils.facedetector

import android.graphics.RectF

import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class RelativeFaceData(
    // RectF is not Serializable, so its four edges are written by writeObject below
    @Transient private var boundingBox: RectF, // The bounding box is relative to the image width and height (0..1)
    private val trackingId: Int,
    private val landmarks: List<RelativeFaceLandMark>, // The landMark position is relative to the image width and height (0..1)
    private val smilingProbability: Float?,
    private val leftEyeOpenProbability: Float?,
    private val rightEyeOpenProbability: Float?
) : Serializable {
    /**
     * Multiplies each edge by the matching dimension, e.g. left 0.25 on a 400-pixel-wide photo
     * gives 100; a new RectF is built on each call, so the stored box is never changed by callers.
     */
    fun getScaledBoundingBox(photoWidth: Int, photoHeight: Int) =
        RectF(
            boundingBox.left * photoWidth,
            boundingBox.top * photoHeight,
            boundingBox.right * photoWidth,
            boundingBox.bottom * photoHeight
        )

    fun getLandmarks() = landmarks

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RelativeFaceData

        // RectF compares its four edge values, so two faces whose boxes are separate instances
        // with equal edges still match.
        if (boundingBox != other.boundingBox) return false
        if (trackingId != other.trackingId) return false
        if (landmarks != other.landmarks) return false
        // The nullable Float fields are compared with equals, so two null probabilities count as
        // equal.
        if (smilingProbability != other.smilingProbability) return false
        if (leftEyeOpenProbability != other.leftEyeOpenProbability) return false
        if (rightEyeOpenProbability != other.rightEyeOpenProbability) return false

        return true
    }

    override fun hashCode(): Int {
        var result = boundingBox.hashCode()
        result = 31 * result + trackingId
        result = 31 * result + landmarks.hashCode()
        result = 31 * result + (smilingProbability?.hashCode() ?: 0)
        result = 31 * result + (leftEyeOpenProbability?.hashCode() ?: 0)
        result = 31 * result + (rightEyeOpenProbability?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "RelativeFaceData(boundingBox=$boundingBox, trackingId=$trackingId, landmarks=$landmarks, smilingProbability=$smilingProbability, leftEyeOpenProbability=$leftEyeOpenProbability, rightEyeOpenProbability=$rightEyeOpenProbability)"
    }

    /**
     * Runs after the default fields are written; the edges go out as left, top, right, bottom, and
     * readObject depends on that order.
     */
    private fun writeObject(out: ObjectOutputStream) {
        out.defaultWriteObject()
        out.writeFloat(boundingBox.left)
        out.writeFloat(boundingBox.top)
        out.writeFloat(boundingBox.right)
        out.writeFloat(boundingBox.bottom)
    }

    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        // Kotlin evaluates arguments left to right, so the four reads fill left, top, right and
        // bottom in the order writeObject wrote them.
        boundingBox = RectF(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat())
    }


}
