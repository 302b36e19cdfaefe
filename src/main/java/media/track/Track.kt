package media.track

import android.graphics.RectF
import android.media.MediaFormat
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.source.DataSource

/**
 * An input of the video transcoder under this app's names: a transcoder DataSource that also says
 * where its frames go on the output (position, source rect, blend mode).
 */
interface Track : DataSource {
    /** Fractions of the output: width, left, top; ratio is the overlay's width / height. */
    class Position(val width: Float, val left: Float, val top: Float, val ratio: Float)

    fun isFinished(): Boolean

    fun getFormat(type: TrackType): MediaFormat?

    fun isSupported(type: TrackType): Boolean

    fun getCurrentPositionUs(): Long

    fun advance(chunk: DataSource.Chunk)

    fun reset()

    fun getPosition(): Position?

    fun getSourceRect(): RectF

    fun getBlendMode(): String

    override fun isDrained() = isFinished()

    override fun getTrackFormat(type: TrackType) = getFormat(type)

    override fun canReadTrack(type: TrackType) = isSupported(type)

    override fun getPositionUs() = getCurrentPositionUs()

    override fun readTrack(chunk: DataSource.Chunk) = advance(chunk)

    override fun deinitialize() = reset()
}
