/*
 * Runs ML Kit face detection on bitmaps and broadcasts the results to registered listeners.
 * detectFaces rescales the bitmap into a size band and submits it to one shared detector client.
 * On success, the faces are converted to relative data and a normalized focus point is computed
 * before every listener is notified; failures are only logged. The listener list and the pending
 * task live on the singleton and are shared by all calls.
 */
package facedetect

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import com.google.android.gms.tasks.Task
import com.ixlevia.photostudio.utils.facedetector.RelativeFaceData
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector as FaceDetectorClient
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.util.concurrent.CopyOnWriteArrayList
import logging.Logger
import com.google.mlkit.vision.common.InputImage

object FaceDetector {

    private val detectorOptions = FaceDetectorOptions.Builder()
        .setPerformanceMode(1)
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
        .setClassificationMode(2)
        .build()

    private val detector: FaceDetectorClient = FaceDetection.getClient(detectorOptions)
    /**
     * Iteration sees a snapshot, so listeners can be added or removed during callbacks without a
     * ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<FaceDetectionListener>()
    private var pendingTask: Task<List<Face>>? = null

    interface FaceDetectionListener {
        fun onFacesDetected(faceCenterX: Float, faceCenterY: Float, faceList: List<RelativeFaceData>)
    }

    @JvmStatic
    fun addListener(listener: FaceDetectionListener) {
        // The contains check keeps a listener from being registered, and notified, twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    @JvmStatic
    fun removeListener(listener: FaceDetectionListener) {
        listeners.remove(listener)
    }

    @JvmStatic
    fun detectFaces(bmp: Bitmap?) {
        // Null or recycled bitmaps are ignored with no callback.
        bmp?.takeIf { !it.isRecycled }?.let { rawBitmap ->
            val scaledBitmap = scaleForDetection(rawBitmap)
            val inputImage = InputImage.fromBitmap(scaledBitmap, 0)

            // Each call starts a new task and overwrites the previous reference; all coordinates
            // later refer to the scaled bitmap.
            pendingTask = detector.process(inputImage)
                .addOnSuccessListener { faces -> onFacesFound(scaledBitmap, faces) }
                .addOnFailureListener { e -> onFailure(e) }
        }
    }

    private fun onFacesFound(scaledBitmap: Bitmap, rawFaces: List<Face>) {

        val faces = rawFaces.toList()
        val faceCenterPoint = computeCenter(faces, scaledBitmap.width, scaledBitmap.height)
        val relativeFaces = faces.map { it.toRelativeData(scaledBitmap.width, scaledBitmap.height) }
        clearPendingTask()

        notifyListeners(faceCenterPoint, relativeFaces)
    }

    private fun onFailure(e: Exception) {
        clearPendingTask()
        Logger.e("Face detection failed: ${e.message}")
    }

    @JvmStatic
    fun notifyListeners(faceCenterPoint: PointF, faceList: List<RelativeFaceData>) {
        for (listener in listeners) {
            listener.onFacesDetected(faceCenterPoint.x, faceCenterPoint.y, faceList)
        }
    }

    private fun clearPendingTask() {
        pendingTask = null
    }

    /**
     * Returns a normalized focus point. No faces gives (-1,-1). One face gives its box center.
     * Several faces give the midpoint of the extreme box centers, not their average. For example,
     * centers at x 100, 150 and 300 in a 400-wide bitmap give 200/400 = 0.5. Integer division
     * truncates the midpoint before normalizing.
     */
    private fun computeCenter(faces: List<Face>, bmpWidth: Int, bmpHeight: Int): PointF = when {
        faces.isEmpty() -> PointF(-1f, -1f)
        faces.size == 1 -> faces[0].boundingBox.let { rect ->
            PointF(rect.centerX() / bmpWidth.toFloat(), rect.centerY() / bmpHeight.toFloat())
        }

        else -> {
            var minX = bmpWidth
            var maxX = 0
            var minY = bmpHeight
            var maxY = 0

            faces.forEach { face ->
                val rect = face.boundingBox
                val centerX = rect.centerX()
                val centerY = rect.centerY()

                minX = minOf(minX, centerX)
                maxX = maxOf(maxX, centerX)
                minY = minOf(minY, centerY)
                maxY = maxOf(maxY, centerY)
            }

            PointF(((minX + maxX) / 2).toFloat() / bmpWidth, ((minY + maxY) / 2).toFloat() / bmpHeight)
        }
    }

    /**
     * Upscales images below 480x360 and downscales images whose longer side exceeds 1080. For
     * example, 320x240 scales by 1.5 to 480x360, and 2000x1000 scales by 0.54 to 1080x540. The
     * too-small case wins, so 2000x300 scales by 1.2 to 2400x360.
     */
    private fun scaleForDetection(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        val minDim = 480 to 360
        val maxDim = 1080

        val isTooSmall = width < minDim.first || height < minDim.second
        val isTooLarge = maxOf(width, height) > maxDim

        if (!isTooSmall && !isTooLarge) {
            return bitmap
        }

        val scaleFactor = when {
            isTooSmall -> maxOf(minDim.first / width.toFloat(), minDim.second / height.toFloat())
            else -> maxDim / maxOf(width, height).toFloat()
        }

        val matrix = Matrix().apply {
            setScale(scaleFactor, scaleFactor)
        }

        return try {
            Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
        } catch (e: OutOfMemoryError) {
            bitmap
        }
    }
}
