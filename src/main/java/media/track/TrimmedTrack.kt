package media.track

import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.source.DataSource

/**
 * The part of a track from startUs to endUs (times of the source), played from 0: it seeks to the
 * start when it begins and is finished once the source reaches the end.
 */
class TrimmedTrack(private val source: Track, private val startUs: Long, private val endUs: Long) : TrackWrapper(source) {

    override fun initialize() {
        source.initialize()
        source.seekTo(startUs)
    }

    override fun isFinished() = source.isFinished() || source.getCurrentPositionUs() >= endUs

    override fun getDurationUs() = endUs - startUs

    override fun getCurrentPositionUs() = source.getCurrentPositionUs() - startUs

    override fun seekTo(desiredPositionUs: Long) = source.seekTo(startUs + desiredPositionUs) - startUs

    override fun advance(chunk: DataSource.Chunk) {
        source.advance(chunk)
        chunk.timeUs -= startUs
    }

    override fun isSupported(type: TrackType) = source.isSupported(type)

    // The wrapper hands the transcoder's own names to the source, so they are pointed back here.
    override fun isDrained() = isFinished()

    override fun getPositionUs() = getCurrentPositionUs()

    override fun readTrack(chunk: DataSource.Chunk) = advance(chunk)
}
