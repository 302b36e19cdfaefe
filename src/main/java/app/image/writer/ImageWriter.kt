package app.image.writer

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes the frame bitmap to the frame stream (an FFmpeg image pipe), once per output frame. An
 * unchanged frame writes the bytes of the last one again.
 */
interface ImageWriter {
    fun write(frameChanged: Boolean)
}

/** Frames handed over as bitmaps: nothing is written. */
class NullImageWriter : ImageWriter {
    override fun write(frameChanged: Boolean) {}
}

/** 32-bit BMP frames, rows top-down, alpha kept. */
class BmpImageWriter(private val bitmap: Bitmap, private val outputStream: OutputStream?) : ImageWriter {
    private var pixels = IntArray(0)
    private var bytes = ByteArray(0)

    override fun write(frameChanged: Boolean) {
        val w = bitmap.width
        val h = bitmap.height
        if (frameChanged || bytes.isEmpty()) {
            if (pixels.size != w * h) pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
            val buffer = ByteBuffer.allocate(54 + pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            buffer.put('B'.code.toByte()).put('M'.code.toByte()).putInt(buffer.capacity()).putInt(0).putInt(54)
            // BITMAPINFOHEADER; a negative height stores the rows top-down
            buffer.putInt(40).putInt(w).putInt(-h).putShort(1).putShort(32).putInt(0)
                .putInt(pixels.size * 4).putInt(2835).putInt(2835).putInt(0).putInt(0)
            // an ARGB int in little-endian order is the B, G, R, A bytes of a 32-bit BMP pixel
            buffer.asIntBuffer().put(pixels)
            bytes = buffer.array()
        }
        outputStream?.write(bytes)
    }
}

/** PNG frames, alpha kept. */
class PngImageWriter(private val bitmap: Bitmap, private val outputStream: OutputStream?) : ImageWriter {
    private var bytes = ByteArray(0)

    override fun write(frameChanged: Boolean) {
        if (frameChanged || bytes.isEmpty()) {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            bytes = stream.toByteArray()
        }
        outputStream?.write(bytes)
    }
}
