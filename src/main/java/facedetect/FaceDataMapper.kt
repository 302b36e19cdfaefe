package facedetect

import android.graphics.RectF
import com.ixlevia.photostudio.utils.facedetector.RelativeFaceData
import com.ixlevia.photostudio.utils.facedetector.RelativeFaceLandMark
import com.google.mlkit.vision.face.Face

/**
 * Maps an ML Kit Face from pixel coordinates into RelativeFaceData by dividing x values by the
 * photo width and y values by its height. A box left of 120 in a 480-wide photo becomes 0.25.
 * Points inside the photo land in 0 to 1, and a zero dimension yields Infinity or NaN from float
 * division.
 */
fun Face.toRelativeData(photoWidth: Int, photoHeight: Int): RelativeFaceData {
    val widthF = photoWidth.toFloat()
    val heightF = photoHeight.toFloat()

    // Convert bounding box to relative coordinates
    val boundingBox = RectF(
        this.boundingBox.left / widthF,
        this.boundingBox.top / heightF,
        this.boundingBox.right / widthF,
        this.boundingBox.bottom / heightF
    )

    // Convert landmarks to relative coordinates
    val landmarks = allLandmarks.map { landmark ->
        RelativeFaceLandMark(
            landmark.landmarkType,
            landmark.position.x / widthF,
            landmark.position.y / heightF
        )
    }

    // A missing tracking id becomes -1; the three nullable probabilities pass through unchanged.
    return RelativeFaceData(
        boundingBox,
        trackingId ?: -1,
        landmarks,
        leftEyeOpenProbability,
        rightEyeOpenProbability,
        smilingProbability
    )
}
