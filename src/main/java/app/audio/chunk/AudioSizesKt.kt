/*
 * Converts between sample counts, byte counts and durations for 16-bit PCM; for example, 176400
 * bytes at 44100 Hz stereo gives 1000000 us.
 */
package app.audio.chunk

fun Int.samplesToBytes(channels: Int) : Int {
  return this * (channels * 2)
}

fun bitsPerSecond(sampleRate: Int, channels: Int): Int {
  val bitsPerSample = 16
  return channels * sampleRate * bitsPerSample
}

fun Int.shortsToDurationUs(sampleRate: Int, channels: Int) = (this * 2).durationUs(sampleRate, channels)

fun Int.durationUs(sampleRate: Int, channels: Int): Long = (this * 1_000_000L) / (sampleRate * 2 * channels)
