/*
 * Quad in normalized coordinates drawn as a triangle strip. setBounds rewrites its four corners
 * and bumps updateCount.
 */
package app.render

import android.opengl.GLES20
import com.otaliastudios.opengl.core.Egloo
import com.otaliastudios.opengl.types.floatBuffer
import java.nio.FloatBuffer

open class QuadBuffer : PositionBuffer() {
    private var vertexBuffer: FloatBuffer

    init {
        vertexBuffer = floatBuffer(QUAD_VERTICES.size)
        vertexBuffer.put(QUAD_VERTICES)
        // clear() resets the position to 0 and the limit to the capacity of 8, so getVertexCount
        // gives 8 / 2 = 4.
        vertexBuffer.clear()
    }

    override val buffer: FloatBuffer
        get() = vertexBuffer

    override fun draw() {
        Egloo.checkGlError("glDrawArrays start")
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, getVertexCount())
        Egloo.checkGlError("glDrawArrays end")
    }

    /**
     * Corners go bottom-left, bottom-right, top-left, top-right, the order the strip needs; flip
     * then sets the limit to 8 and the position to 0.
     */
    fun setBounds(left: Float, top: Float, right: Float, bottom: Float) {
        val buf = buffer
        buf.clear()
        buf.put(left)
        buf.put(bottom)
        buf.put(right)
        buf.put(bottom)
        buf.put(left)
        buf.put(top)
        buf.put(right)
        buf.put(top)
        buf.flip()
        markUpdated()
    }

    private companion object {
        private val QUAD_VERTICES = floatArrayOf(
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
        )
    }
}
