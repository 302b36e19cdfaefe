/*
 * Each Track call is passed to the matching call of one FilePathDataSource built from the path, so
 * its lifecycle, errors and timing are the transcoder's own.
 */
package media.track

import android.graphics.RectF
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.source.DataSource
import com.otaliastudios.transcoder.source.FilePathDataSource

/**
 * A video file as a track: the transcoder's file source, drawn whole at the output's position.
 */
class VideoSource(path: String) : Track {
    private val source = FilePathDataSource(path)

    override fun isFinished() = source.isDrained

    override fun getFormat(type: TrackType) = source.getTrackFormat(type)

    override fun isSupported(type: TrackType) = source.canReadTrack(type)

    override fun getCurrentPositionUs() = source.positionUs

    override fun advance(chunk: DataSource.Chunk) = source.readTrack(chunk)

    /**
     * reset deinitializes the file source, so initialize has to run again before any more frames
     * are read.
     */
    override fun reset() = source.deinitialize()

    /**
     * Null means this track carries no overlay placement.
     */
    override fun getPosition(): Track.Position? = null

    /**
     * The unit rect selects the whole frame when it is read as fractions of the source.
     */
    override fun getSourceRect() = RectF(0f, 0f, 1f, 1f)

    override fun getBlendMode() = ""

    override fun initialize() = source.initialize()

    override fun isInitialized() = source.isInitialized

    override fun getOrientation() = source.orientation

    override fun getLocation(): DoubleArray? = source.location

    override fun getDurationUs() = source.durationUs

    override fun selectTrack(type: TrackType) = source.selectTrack(type)

    override fun releaseTrack(type: TrackType) = source.releaseTrack(type)

    /**
     * Seeks in the file's own times; TrimmedTrack adds its start offset before calling this.
     */
    override fun seekTo(desiredPositionUs: Long) = source.seekTo(desiredPositionUs)
}
