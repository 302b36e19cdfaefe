package media.track

import android.graphics.RectF

/**
 * Wraps around the real source track, but has its own
 * position, blend mode, and source rectangle.
 */
class OverlayTrack(
    source: Track,
    private val overlayPosition: Track.Position,
    private val blendMode: String,
    private val sourceRect: RectF
) : TrackWrapper(source) {

    /**
     * Returns the overlay's own values instead of delegating to the wrapped track.
     */
    override fun getPosition(): Track.Position {
        return overlayPosition
    }

    /**
     * Returns the instance passed in, so later changes to that RectF show up here.
     */
    override fun getSourceRect(): RectF {
        return sourceRect
    }

    override fun getBlendMode(): String {
        return blendMode
    }
}
