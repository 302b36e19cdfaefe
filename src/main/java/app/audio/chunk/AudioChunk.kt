/*
 * Holds one queued buffer of 16-bit audio with its start time in microseconds, a stretch factor
 * and a release callback; EMPTY is the end-of-stream marker.
 */
package app.audio.chunk

import java.nio.ShortBuffer

internal data class AudioChunk(
  val buffer: ShortBuffer,
  val timeUs: Long,
  val timeStretch: Double,
  val release: () -> Unit,
) {
  override fun toString(): String {
    return "Chunk(buffer=$buffer, timeUs=$timeUs, timeStretch=$timeStretch, release=$release)"
  }

  companion object {
    val EMPTY =
      AudioChunk(ShortBuffer.allocate(0), 0, 0.0, {})
  }
}
