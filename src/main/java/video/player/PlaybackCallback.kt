package video.player

/**
 * What a preview screen hears from its VideoPlayer.
 */
interface PlaybackCallback {
    fun onPlaybackStarted()

    /** Playback stopped: paused, or the end reached. */
    fun onPlaybackCompleted()
}
