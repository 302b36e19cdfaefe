/*
 * Plays a Timeline through one ExoPlayer for a preview screen, and converts between positions on
 * the whole timeline and an item index plus an offset inside that item by summing the fullDuration
 * of earlier items. attachToPreview must run first, because it sets the lateinit context,
 * timeline, listener and view that preparePlayer and the position methods read. onStop saves the
 * current item and position and then releases the player, and onResume rebuilds the player at that
 * point. While no player exists, play, pause and seekTo do nothing and the position queries return
 * 0 or false. Changes in whether the player is playing reach the PlaybackCallback.
 */
package video.player

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import timeline.Timeline

/**
 * Plays every item of a timeline one after another as one ExoPlayer playlist. Positions count
 * over the whole timeline, item durations summed in timeline order.
 */
class SimplePlayer : VideoPlayer, Player.Listener {
    private var exoPlayer: ExoPlayer? = null
    private lateinit var context: Context
    private lateinit var timeline: Timeline
    private lateinit var listener: PlaybackCallback
    private lateinit var playerView: PlayerView
    private var resumeIndex = 0
    private var resumePositionMs = 0L

    /**
     * Timeline start of item index, found by summing the durations of the items before it: with
     * durations 3000, 5000 and 2000, itemStart(2) is 8000 and itemStart(3) is the total, 10000.
     */
    private fun itemStart(index: Int): Long = (0 until index).sumOf { timeline.getItem(it).fullDuration }

    override fun play() {
        exoPlayer?.playWhenReady = true
    }

    override fun pause() {
        exoPlayer?.playWhenReady = false
    }

    override fun seekTo(ms: Int) {
        val player = exoPlayer ?: return
        var index = 0
        // Moves on while the next item starts at or before ms and stops at the last item: with the
        // durations above, ms 8000 gives item 2 at offset 0, and ms 7999 gives item 1 at offset
        // 4999.
        while (index < timeline.getItemCount() - 1 && itemStart(index + 1) <= ms) {
            index++
        }
        player.seekTo(index, ms - itemStart(index))
    }

    override fun getCurrentPosition(): Int {
        val player = exoPlayer ?: return 0
        // With item 1 current at 1200 ms into it, this returns 3000 + 1200 = 4200.
        return (itemStart(player.currentMediaItemIndex) + player.currentPosition).toInt()
    }

    override fun getDuration(): Int = if (exoPlayer == null) 0 else itemStart(timeline.getItemCount()).toInt()

    override fun isPlaying(): Boolean = exoPlayer?.isPlaying ?: false

    override fun onResume() {
        if (exoPlayer == null) {
            preparePlayer()
        }
    }

    override fun onStop() {
        exoPlayer?.let {
            // Saved before release so that preparePlayer can restart at the same item and offset.
            resumeIndex = it.currentMediaItemIndex
            resumePositionMs = it.currentPosition
            // Detached so that callbacks from the released player no longer reach this object.
            it.removeListener(this)
            it.release()
        }
        exoPlayer = null
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            listener.onPlaybackStarted()
        } else {
            // Any stop reports completion, whether it is a pause, the end of the playlist or a
            // wait for buffering.
            listener.onPlaybackCompleted()
        }
    }

    override fun attachToPreview(context: Context, clip: Timeline, uiPreviewHolder: FrameLayout, listener: PlaybackCallback) {
        this.context = context
        this.timeline = clip
        this.listener = listener
        // A new timeline starts at its first item instead of where the previous timeline stopped.
        resumeIndex = 0
        resumePositionMs = 0L
        playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        // Index 0 puts the player view beneath the holder's other children.
        uiPreviewHolder.addView(playerView, 0)
        preparePlayer()
    }

    private fun preparePlayer() {
        exoPlayer = ExoPlayer.Builder(context).build().also { player ->
            player.addListener(this)
            playerView.player = player
            // One MediaItem per timeline item, in timeline order, which keeps the indexes aligned
            // with itemStart.
            player.setMediaItems((0 until timeline.getItemCount()).map { MediaItem.fromUri(timeline.getItem(it).uri) }, resumeIndex, resumePositionMs)
            player.prepare()
        }
    }
}
