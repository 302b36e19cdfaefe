/*
 * Keeps audio chunks in arrival order and gives them one at a time to a caller's action, which may
 * consume only part of a buffer. Any unconsumed remainder goes back to the front with its start
 * time moved forward. putEnd appends the EMPTY marker, which take matches by identity and turns
 * into the caller's end value without running the action.
 */
package app.audio.chunk

import java.nio.Buffer
import java.nio.ShortBuffer

class AudioChunkQueue(private val sampleRate: Int, private val channels: Int) {
  private val queue = ArrayDeque<AudioChunk>()

  fun <T> take(eos: T, action: (buffer: ShortBuffer, timeUs: Long, timeStretch: Double) -> T): T {
    // This throws when the queue is empty, so callers check isEmpty before calling take.
    val e = queue.removeFirst()

    if (e === AudioChunk.EMPTY) {
      return eos
    }

    val position = e.buffer.remaining()
    val limit = e.buffer.limit()

    val result = action(e.buffer, e.timeUs, e.timeStretch)
    (e.buffer as Buffer).limit(limit)

    if (e.buffer.hasRemaining()) {
      // Both values count shorts: if 4410 remain before and 2205 after at 44100 Hz stereo, timeUs
      // advances by 25000 us.
      val processedInBytes = position - e.buffer.remaining()
      val processedInDurationUs = processedInBytes.shortsToDurationUs(sampleRate, channels)
      queue.addFirst(e.copy(timeUs = e.timeUs + processedInDurationUs))
    } else { // fully consumed, the chunk can be released
      e.release()
    }

    return result
  }

  fun put(buffer: ShortBuffer, timeUs: Long, timeStretch: Double, release: () -> Unit) {
    if (buffer.hasRemaining()) {
      queue.addLast(AudioChunk(buffer, timeUs, timeStretch, release))
    }
  }

  fun putEnd() {
    queue.addLast(AudioChunk.EMPTY)
  }

  val isEmpty: Boolean
    get() = queue.isEmpty()
}
