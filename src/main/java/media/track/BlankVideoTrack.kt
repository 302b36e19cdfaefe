/*
 * A video-only Track for the transcoder that supplies no sample data. It reports an AVC format
 * with the given width, height and frame rate. Each advance moves a position counter forward by
 * one frame duration until it reaches durationUs. The other methods return fixed defaults: no
 * location, position or blend mode, orientation 0 and the full unit source rectangle.
 */
package media.track

import android.graphics.RectF
import android.media.MediaFormat
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.source.DataSource

class BlankVideoTrack(
    private val durationUs: Long,
    width: Int,
    height: Int,
    frameRate: Int
) : Track {
    /**
     * Integer division truncates the frame duration, so 30 fps gives 33333 µs; a frameRate of 0
     * throws ArithmeticException at construction.
     */
    private val frameDurationUs: Int = 1000000 / frameRate

    private val format = MediaFormat().apply {
        setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
        setInteger(MediaFormat.KEY_HEIGHT, height)
        setInteger(MediaFormat.KEY_WIDTH, width)
        setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
    }

    private var positionUs: Long = 1

    override fun isFinished(): Boolean {
        // With durationUs 100000 at 30 fps, position starts at 1 and after three advances is 1 + 3
        // × 33333 = 100000, so the track is finished.
        return positionUs >= getDurationUs()
    }

    override fun getDurationUs(): Long {
        return durationUs
    }

    override fun getFormat(type: TrackType): MediaFormat? {
        return if (type == TrackType.VIDEO) format else null
    }

    override fun selectTrack(type: TrackType) {
        // Not needed
    }

    override fun getLocation(): DoubleArray? {
        return null
    }

    override fun isSupported(type: TrackType): Boolean {
        return type == TrackType.VIDEO
    }

    override fun releaseTrack(type: TrackType) {
        // Not needed
    }

    override fun getPosition(): Track.Position? {
        return null
    }

    override fun getOrientation(): Int {
        return 0
    }

    override fun getCurrentPositionUs(): Long {
        return positionUs
    }

    override fun getSourceRect(): RectF {
        return RectF(0f, 0f, 1f, 1f)
    }

    override fun advance(chunk: DataSource.Chunk) {
        positionUs += frameDurationUs.toLong()
    }

    private var initialized = false

    override fun initialize() {
        initialized = true
    }

    override fun isInitialized(): Boolean {
        return initialized
    }

    override fun getBlendMode(): String {
        return ""
    }

    /**
     * Position returns to 0 here, and the track must be initialized again before isInitialized
     * reports true.
     */
    override fun reset() {
        positionUs = 0L
        initialized = false
    }

    /**
     * Any position is accepted without clamping and returned unchanged.
     */
    override fun seekTo(desiredPositionUs: Long): Long {
        positionUs = desiredPositionUs
        return desiredPositionUs
    }
}
