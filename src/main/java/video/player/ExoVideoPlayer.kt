/*
 * Plays the first clip of a timeline in a preview container through a Media3 ExoPlayer, with a
 * PlayerView wrapped in a TextureVideoLayout. attachToPreview must run first, because it stores
 * the context, callback, view and video item that onResume and onIsPlayingChanged read later.
 * onStop saves the position and releases the player, and onResume rebuilds the player at that
 * position if none exists. While no player exists, transport calls do nothing and position queries
 * return 0.
 */
package video.player

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ixlevia.clipstudio.coreclip.models.ClipVideoItem
import com.ixlevia.clipstudio.ui.views.TextureVideoLayout
import timeline.Timeline

class ExoVideoPlayer : VideoPlayer, Player.Listener {
    private var exoPlayer: ExoPlayer? = null
    private lateinit var context: Context
    private lateinit var listener: PlaybackCallback
    private lateinit var videoItem: ClipVideoItem
    private lateinit var uiVideo: PlayerView
    private lateinit var uiVideoLayout: TextureVideoLayout
    /**
     * Set by onStop and used by onResume as the start position of the rebuilt media item. It stays
     * 0 until the first stop.
     */
    private var resumePositionMs = 0L

    override fun play() {
        exoPlayer?.playWhenReady = true
    }

    override fun pause() {
        exoPlayer?.playWhenReady = false
    }

    override fun seekTo(ms: Int) {
        exoPlayer?.seekTo(ms.toLong())
    }

    override fun getCurrentPosition(): Int {
        // Position in milliseconds, narrowed to Int. It is 0 after release.
        return exoPlayer?.currentPosition?.toInt() ?: 0
    }

    override fun getDuration(): Int {
        // C.TIME_UNSET marks a duration that is not yet known and is reported as 0.
        return exoPlayer?.duration?.takeIf { it != C.TIME_UNSET }?.toInt() ?: 0
    }

    override fun isPlaying(): Boolean {
        return exoPlayer?.isPlaying ?: false
    }

    override fun onResume() {
        // Keeps the player built by attachToPreview when onResume follows it without an onStop in
        // between.
        if (exoPlayer == null) {
            exoPlayer = ExoPlayer.Builder(context).build()
            exoPlayer?.let {
                it.addListener(this)
                uiVideo.player = it
                it.setMediaItem(MediaItem.fromUri(videoItem.getUri()), resumePositionMs)
                it.prepare()
            }
        }
    }

    override fun onStop() {
        exoPlayer?.let {
            // Saved before release, because the position is lost with the player.
            resumePositionMs = it.currentPosition
            it.removeListener(this)
            it.release()
        }
        exoPlayer = null
    }

    /**
     * Any change to not playing, a pause included, is reported as completed.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            listener.onPlaybackStarted()
        } else {
            listener.onPlaybackCompleted()
        }
    }

    override fun attachToPreview(
        context: Context,
        clip: Timeline,
        uiPreviewHolder: FrameLayout,
        listener: PlaybackCallback
    ) {
        this.context = context
        this.listener = listener

        exoPlayer = ExoPlayer.Builder(context).build()
        exoPlayer?.let { player ->
            player.addListener(this)

            uiVideo = PlayerView(context).apply {
                this.player = player
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    gravity = Gravity.CENTER
                }
            }

            uiVideoLayout = TextureVideoLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                addView(uiVideo)
            }
            // Index 0 puts the video behind the holder's existing children.
            uiPreviewHolder.addView(uiVideoLayout, 0)

            // Only the first timeline item plays, and the cast throws ClassCastException if that
            // item is not a ClipVideoItem.
            videoItem = clip.getItem(0) as ClipVideoItem
            player.setMediaItem(MediaItem.fromUri(videoItem.getUri()))

            player.prepare()
        }
    }

}
