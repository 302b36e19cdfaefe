package video.player

import android.content.Context
import android.widget.FrameLayout
import timeline.Timeline

/**
 * A player for a preview screen's timeline. Positions and durations are milliseconds.
 */
interface VideoPlayer {
    fun play()

    fun pause()

    fun seekTo(ms: Int)

    fun getCurrentPosition(): Int

    fun getDuration(): Int

    fun isPlaying(): Boolean

    fun onResume()

    fun onStop()

    /** Adds the player's view to uiPreviewHolder and prepares the timeline's media. */
    fun attachToPreview(context: Context, clip: Timeline, uiPreviewHolder: FrameLayout, listener: PlaybackCallback)
}
