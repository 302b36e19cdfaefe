/*
 * Plays one audio source through ExoPlayer with optional fade-in, fade-out and looping, on a cubic
 * volume curve. prepareSource builds the data source and prepares the player. A URI gets the
 * default source. A file path gets an EncryptedDataSource with an optional key-stream cipher.
 * startPlayback then seeks and plays. When playing begins, onIsPlayingChanged posts one
 * main-thread callback per volume percent for each fade. pausePlayback and release cancel any
 * callbacks still pending.
 */
package media.playback

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.util.EventLogger

import app.context.StudioLib

import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher

import java.io.File

import kotlin.math.abs
import kotlin.math.pow

@SuppressLint("UnsafeOptInUsageError")
class AudioFadePlayer(
    private val context: Context,
    private val playEndedListener: PlayEndedListener? = null,
    private val playStartedListener: PlayStartedListener? = null
) : Player.Listener {
    private val player = ExoPlayer.Builder(context).build()
    private val handler = Handler(Looper.getMainLooper())
    private var fadeIn = false
    private var fadeOut = false
    private var fadeDurationMs = 0L
    private var durationMs = 0L
    private var volumeLevel = 0
    private var looping = true
    /**
     * Cap in percent applied on top of the curve. Setting it reapplies the current level at once.
     */
    var maxVolume = 100
        set(value) {
            field = value
            applyVolume(volumeLevel)
        }

    init {
        player.addListener(this)
        player.addAnalyticsListener(EventLogger())
    }

    fun startPlayback(fadeDuration: Long = 0L, seekPosition: Long = 0L) {
        this.fadeDurationMs = fadeDuration
        player.seekTo(seekPosition)
        player.setRepeatMode(if (looping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF)
        player.prepare()
        player.play()
    }

    fun pausePlayback() {
        player.pause()
        handler.removeCallbacksAndMessages(null)
    }

    fun prepareSource(audioPath: String, uri: Uri?, useEncoding: Boolean) {
        // Resetting the duration makes the next start use the player's own duration, unless
        // setDuration is called after this.
        durationMs = 0
        val dataSource = createDataSource(audioPath, uri, useEncoding)
        // The factory always hands out the same data source instance
        val dataSourceFactory = DataSource.Factory { dataSource }
        val mediaItem = MediaItem.fromUri(uri ?: dataSource.uri!!)
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        // Pausing first also clears fade steps that were scheduled for the previous source.
        pausePlayback()
        player.setMediaSource(mediaSource)
        player.prepare()
    }

    fun setDuration(trackDuration: Long) {
        durationMs = trackDuration
    }

    fun setFadeIn(value: Boolean) {
        fadeIn = value
    }

    fun setFadeOut(value: Boolean) {
        fadeOut = value
    }

    fun setLooping(value: Boolean) {
        looping = value
    }

    fun setVolume(value: Int) {
        volumeLevel = value
        applyVolume(value)
    }

    fun release() {
        player.release()
        handler.removeCallbacksAndMessages(null)
    }

    val isPlaying: Boolean
        get() = player.isPlaying

    private fun createDataSource(audioPath: String, uri: Uri?, useEncoding: Boolean): DataSource {
        val source = DataSpec(uri ?: Uri.parse(audioPath))
        if (uri != null) {
            return DefaultDataSource(context, true)
        }

        val nativeResourse = File(audioPath).nameWithoutExtension
        val cipher = if (useEncoding && !StudioLib.isDebugMode()) {
            val key = NDKBridge().getKey(nativeResourse, 1).toByteArray()
            KeyStreamCipher(key)
        } else null

        return EncryptedDataSource(source, cipher)
    }

    private fun fadeInStep(progress: Int) {
        volumeLevel = progress
        applyVolume(progress)
    }

    private fun fadeOutStep(progress: Int) {
        // The level falls from 100 to 0 as progress rises. The last step calls stop(), which moves
        // the player to idle and fires the ended listener.
        volumeLevel = 100 - progress
        applyVolume(volumeLevel)
        if (progress == 100) player.stop()
    }

    // Volume follows a cubic curve of the 0..100 level, scaled by the max volume
    private fun applyVolume(progress: Int) {
        // For example, level 50 gives 0.125. With maxVolume 100 the player volume is 0.125, and
        // with maxVolume 80 it is 0.1.
        val cubeValue = (progress / 100f).toDouble().pow(3.0).toFloat()
        player.setVolume(cubeValue * maxVolume / 100f)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            if (fadeDurationMs != 0L) {
                // Falls back to the player's duration when none was set, or when the set one is
                // longer on a track that does not loop.
                if (durationMs == 0L || (durationMs > player.duration && !looping)) {
                    durationMs = player.duration
                }
                // Caps each fade at half the track so the two fades never overlap. For example,
                // 4000 ms fades on a 6000 ms track become 3000 ms each.
                if (fadeDurationMs * 2 > durationMs) {
                    fadeDurationMs = durationMs / 2
                }
                volumeLevel = 0

                // Each of the 100 steps covers one percent of the fade, so 3000 ms gives 30 ms per
                // step.
                val stepDelay = fadeDurationMs / 100f
                val position = player.currentPosition

                // Schedule the remaining fade-in steps from the current position
                if (position < fadeDurationMs && fadeIn) {
                    // Starting partway through the fade skips the steps already passed. At 900 ms
                    // with 30 ms steps, step 30 runs at once and step 100 runs after 2100 ms.
                    for (i in (position / stepDelay).toInt()..100) {
                        handler.postDelayed({ fadeInStep(i) }, (i * stepDelay - position).toLong())
                    }
                } else {
                    // Past the fade-in window, or with fade-in off, the volume jumps straight to
                    // full.
                    volumeLevel = 100
                    applyVolume(volumeLevel)
                }

                // Schedule fade-out steps so they end at the track's end
                if (fadeOut) {
                    // This is the time until fade-out begins, and a negative value skips the steps
                    // already due. For example, duration 10000, fade 3000 and position 8000 give
                    // -1000, so steps start at 33. Step 33 runs at once and step 100 runs after
                    // 2000 ms.
                    val localPosition = durationMs - fadeDurationMs - position
                    val fadeOutStart = if(localPosition < 0) (abs(localPosition) / stepDelay).toInt() else 0
                    for (i in fadeOutStart..100) {
                        handler.postDelayed({ fadeOutStep(i) }, (localPosition + i * stepDelay).toLong())
                    }
                }
            }
            playStartedListener?.onPlayStarted()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // STATE_IDLE is also reached through stop(), so this can fire before the track actually
        // finishes.
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            playEndedListener?.onPlayEnded()
        }
    }

    interface PlayStartedListener {
        fun onPlayStarted()
    }

    interface PlayEndedListener {
        fun onPlayEnded()
    }
}
