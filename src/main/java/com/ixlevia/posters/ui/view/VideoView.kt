/*
 * Plays a video on a TextureView through ExoPlayer, optionally clipped and decrypted.
 * applyBackground and applyStyleFile build a PhotoPath and hand it to prepareSource. That method
 * skips reloading when the path and clip length are unchanged; otherwise it pauses the player and
 * posts the creation of the source. createMediaSource picks a decrypting or a default data source
 * for each read. release drops the player and restorePlayer rebuilds it with the last source.
 * setDstRect and setVideoMatrix feed applyTransform, which positions the view with margins and a
 * transform matrix.
 */
package com.ixlevia.posters.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.TextureView
import android.view.ViewGroup

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ClippingMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

import app.context.StudioLib

import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.posters.data.style.StyleBackground
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.utils.PresetKeyResolver

import androidx.media3.datasource.DataSpec

import java.io.File

import media.playback.EncryptedDataSource

@SuppressLint("UnsafeOptInUsageError")
class VideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr), Player.Listener {

    /**
     * Created at construction, with this view registered as both listener and render surface.
     */
    private var player: ExoPlayer? = createPlayer()
    private var photoPath: PhotoPath? = null
    private var duration = 0L
    private var mediaSource: MediaSource? = null
    /**
     * Allows one re-prepare after a renderer error; it is set back to true whenever a source is
     * prepared again.
     */
    private var retryAllowed = true

    /**
     * Set from outside; applyTransform uses them as the view's layout size.
     */
    var videoWidth = 0
    var videoHeight = 0

    private var renderedFirstFrameListener: (() -> Unit)? = null

    private fun createPlayer(): ExoPlayer {
        val builder = ExoPlayer.Builder(context)
        val trackSelector = DefaultTrackSelector(StudioLib.getAppContext())
        trackSelector.setParameters(trackSelector.buildUponParameters()
            .setExceedRendererCapabilitiesIfNecessary(true))

        with(builder.setTrackSelector(trackSelector).build()) {
            addListener(this@VideoView)
            setVideoTextureView(this@VideoView)
            return this
        }
    }

    private fun createMediaSource(photoPath: PhotoPath, key: Int): MediaSource {
        val uri = Uri.parse(photoPath.getUri())
        // The factory is called each time a data source is opened, so the choice of decryption is
        // made at read time.
        val factory = DataSource.Factory {
            // Poster videos are read through a decrypting source unless this is a pro build
            if (PresetKeyResolver.isPosterVideo(photoPath) && AppConstants.isNotProBuild) {
                // A key of 0 means the current style's key; any other value looks up that specific
                // key.
                val cipher = if (key == 0) {
                    PresetKeyResolver.getCurrentStyleKey()
                } else {
                    PresetKeyResolver.getStyleKey(key)
                }
                EncryptedDataSource(DataSpec(uri), cipher)
            } else {
                DefaultDataSource(context, true)
            }
        }
        return ProgressiveMediaSource.Factory(factory).createMediaSource(
            MediaItem.Builder().setUri(uri).build()
        )
    }

    private fun prepareSource(photoPath: PhotoPath, key: Int, startPosition: Long, endPosition: Long): Boolean {
        // Same path and same clip length (for example 2000 to 5000 ms, 3000 either way) keeps the
        // existing source; true is returned then only while it is still buffering.
        if (this.photoPath == photoPath && duration == endPosition - startPosition && player != null && mediaSource != null) {
            return player?.playbackState == Player.STATE_BUFFERING
        }
        if (player == null) {
            player = createPlayer()
        }
        // Stops the old video while the new source is being built.
        player?.pause()

        duration = endPosition - startPosition
        this.photoPath = photoPath

        // Runs later on the UI thread, so mediaSource keeps the previous source until this block
        // has run.
        post {
            val mediaSource = if (endPosition != 0L) {
                // An end of 0 means unclipped; milliseconds are multiplied by 1000 to get
                // microseconds, so 1500 to 4000 ms becomes 1,500,000 to 4,000,000 µs.
                ClippingMediaSource(createMediaSource(photoPath, key), startPosition * 1000, endPosition * 1000)
            } else {
                createMediaSource(photoPath, key)
            }
            player?.apply {
                retryAllowed = true
                setMediaSource(mediaSource)
                prepare()
            }
            this.mediaSource = mediaSource
        }
        return true
    }

    override fun onPlayerError(error: PlaybackException) {
        // Only renderer errors are handled, by re-preparing the same source once; any further
        // error is only dropped.
        if (error is ExoPlaybackException && error.type == ExoPlaybackException.TYPE_RENDERER) {
            StudioLib.logMessage("playback renderer error")
            if (retryAllowed) {
                retryAllowed = false
                mediaSource?.let {
                    player?.setMediaSource(it)
                    player?.prepare()
                }
            }
        }
    }

    fun restorePlayer() {
        val mediaSource = mediaSource
        // Does nothing while a player exists, so it only undoes release.
        if (player == null) {
            player = createPlayer()
            player?.pause()
            if (mediaSource != null) {
                retryAllowed = true
                player?.setMediaSource(mediaSource)
                player?.prepare()
            }
        }
    }

    fun isBuffering() = player != null && player?.playbackState == Player.STATE_BUFFERING

    fun stopPlayback() {
        renderedFirstFrameListener = null
        // Rewinds and pauses the player, and drops any pending first-frame callback.
        player?.seekToDefaultPosition()
        player?.pause()
    }

    override fun onRenderedFirstFrame() {
        // The callback fires once and is then cleared.
        renderedFirstFrameListener?.invoke()
        renderedFirstFrameListener = null
        super.onRenderedFirstFrame()
    }

    fun applyBackground(styleBackground: StyleBackground, key: Int): Boolean {
        val uri = Uri.fromFile(File(styleBackground.path))
        // The !! throws if PhotoPath.of returns null.
        val photoPath = PhotoPath.of(styleBackground.path, uri.toString())!!
        return prepareSource(photoPath, key, styleBackground.videoStart, styleBackground.videoEnd)
    }

    fun applyStyleFile(styleFile: StyleFile, key: Int): Boolean {
        // An empty uri falls back to a file URI built from path plus name.
        val uri = if (styleFile.uri.isEmpty()) Uri.fromFile(File("${styleFile.path}${styleFile.name}")).toString() else styleFile.uri
        val photoPath = PhotoPath.of("${styleFile.path}${styleFile.name}", uri)!!
        return prepareSource(photoPath, key, styleFile.videoStart, styleFile.videoEnd)
    }

    fun getDuration() = duration

    fun getRemainingDuration(): Long {
        // While playing, remaining time comes from the player; once ended it is 0; otherwise it is
        // the full clip length.
        if (player?.isPlaying == true) {
            return player?.getDuration()!! - player?.getCurrentPosition()!!
        }
        if (player?.playbackState == Player.STATE_ENDED) {
            return 0
        }
        return duration
    }

    fun resetPlaybackMode() {
        setPlaybackMode(0)
    }

    /**
     * Starts playback and sets the Player repeat mode: 0 is REPEAT_MODE_OFF and 2 is
     * REPEAT_MODE_ALL.
     */
    fun setPlaybackMode(playerMode: Int) {
        player?.play()
        player?.repeatMode = playerMode
    }

    fun release() {
        player?.release()
        // After this, the calls made through ?. do nothing until restorePlayer creates a new
        // player.
        player = null
    }

    fun setPlaybackModeSecondary() {
        setPlaybackMode(2)
    }

    /**
     * Empty by default, which gives zero margins.
     */
    private var dstRect = RectF()

    fun setDstRect(rectF: RectF) {
        dstRect = rectF
    }


    fun setOnRenderedFirstFrameListener(listener: () -> Unit) {
        renderedFirstFrameListener = listener
    }

    private var videoMatrix = Matrix()
    private val transformMatrix = Matrix()
    fun setVideoMatrix(matrix: Matrix) {
        videoMatrix = matrix
        applyTransform()
    }

    fun applyTransform() {
        // Margins are the target's top-left scaled by the view's own scale; the cast below
        // requires the parent's layout params to be MarginLayoutParams.
        val x = (dstRect.left * scaleX).toInt()
        val y = (dstRect.top * scaleY).toInt()
        val layoutParams = layoutParams.apply {
            width = videoWidth
            height = videoHeight
        }
        (layoutParams as ViewGroup.MarginLayoutParams).setMargins(x, y, 0, 0)
        setLayoutParams(layoutParams)
        // The stored matrix is copied into a separate instance before it is applied.
        transformMatrix.set(videoMatrix)
        setTransform(transformMatrix)
        requestLayout()
        invalidate()
    }
}
