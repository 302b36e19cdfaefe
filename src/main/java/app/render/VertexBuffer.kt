/*
 * Base for GL vertex buffers that derives the vertex count and byte stride from componentCount.
 */
package app.render

import com.otaliastudios.opengl.core.Egloo
import com.otaliastudios.opengl.core.GlViewportAware
import java.nio.FloatBuffer

abstract class VertexBuffer : GlViewportAware() {
    val vertices = Egloo.IDENTITY_MATRIX.copyOf()
    var updateCount = 0
        private set

    abstract fun draw()

    abstract val buffer: FloatBuffer

    abstract val componentCount: Int

    /**
     * With componentCount 2 and limit 8 this gives 4 vertices, and getStride gives 2 * 4 = 8
     * bytes.
     */
    open fun getVertexCount() = buffer.limit() / componentCount

    open fun getStride() = componentCount * 4

    protected fun markUpdated() {
        updateCount++
    }
}
