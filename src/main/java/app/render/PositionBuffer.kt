/*
 * Two-component vertex buffer that can measure the box its coordinates span.
 */
package app.render

import android.graphics.RectF

abstract class PositionBuffer : VertexBuffer() {
    final override val componentCount = 2

    /**
     * Reads from the buffer's current position to its limit, then rewinds; top takes maxY, so the
     * default quad gives left -1, top 1, right 1, bottom -1.
     */
    fun computeBounds(rect: RectF) {
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        // coordinates alternate x, y from the current position on
        var i = 0
        while (buffer.hasRemaining()) {
            val item = buffer.get()
            if (i % 2 == 0) {
                minX = minOf(minX, item)
                maxX = maxOf(maxX, item)
            } else {
                minY = minOf(minY, item)
                maxY = maxOf(maxY, item)
            }
            i++
        }
        buffer.rewind()
        rect.set(minX, maxY, maxX, minY)
    }
}
