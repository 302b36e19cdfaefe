/*
 * Stand-in: the raw-frame sources of the app's modified copy of the otaliastudios transcoder (not
 * served). There the app's GL renderer composites their bitmaps, colours and silence over the video
 * tracks; the served transcoder reads encoded samples only and has no such renderer. So these
 * sources refuse to start: the transcode fails, the export reports the error, and the editor builds
 * the video again with its FFmpeg builder (AnimationEditorActivity.onBuildError).
 */
package sources

import android.graphics.RectF
import android.media.MediaFormat
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.source.DataSource
import media.track.BitmapProvider
import media.track.Track

abstract class RawFrameSource : Track {
    override fun initialize() {
        throw UnsupportedOperationException("${javaClass.simpleName} needs the app's GL frame compositor")
    }

    override fun isInitialized() = false

    override fun isFinished() = true

    override fun getFormat(type: TrackType): MediaFormat? = null

    override fun isSupported(type: TrackType) = false

    override fun getCurrentPositionUs() = 0L

    override fun advance(chunk: DataSource.Chunk) {}

    override fun reset() {}

    override fun getPosition(): Track.Position? = null

    override fun getSourceRect() = RectF(0f, 0f, 1f, 1f)

    override fun getBlendMode() = ""

    override fun getOrientation() = 0

    override fun getLocation(): DoubleArray? = null

    override fun getDurationUs() = 0L

    override fun selectTrack(type: TrackType) {}

    override fun releaseTrack(type: TrackType) {}

    override fun seekTo(desiredPositionUs: Long) = 0L
}

/** The poster frames the provider draws, as a video track. */
class FrameSource(val provider: BitmapProvider, val layer: Int) : RawFrameSource()

/** The photo book frames the provider draws, as a video track. */
class BitmapTrackSource(val provider: BitmapProvider, val layer: Int) : RawFrameSource()

/** A plain background between two colours. */
class ColorTrackSource(val startColor: Int, val endColor: Int) : RawFrameSource()

/** Silent audio as long as the video. */
class SilenceSource(val durationUs: Int, val sampleRate: Int) : RawFrameSource()
