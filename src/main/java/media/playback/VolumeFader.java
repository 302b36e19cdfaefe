package media.playback;

import android.media.MediaPlayer;

import com.ixlevia.clipstudio.data.AudioCookie;

/**
 * Handles volume calculations and fade effects.
 */
public class VolumeFader {
    private static final int DEFAULT_FADE_DURATION_MS = 1500;

    /**
     * Applies volume to MediaPlayer with logarithmic scaling.
     */
    public static void applyVolume(MediaPlayer mediaPlayer, int volumePercent) {
        if (volumePercent < 0) {
            volumePercent = 0;
        } else if (volumePercent > 100) {
            volumePercent = 100;
        }

        // Maps the percent onto a log curve used as gain 1 - volume: 0 gives silence, 90 gives
        // log(10)/log(100) = 0.5 so gain 0.5, and 99 gives full gain.
        float volume = volumePercent >= 100 ? 0f : (float) (Math.log(100 - volumePercent) / Math.log(100));
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1 - volume, 1 - volume);
        }
    }

    /**
     * Applies fade-in and fade-out effects based on current position.
     */
    public static void applyFade(int currentPosition, AudioCookie cookie, MediaPlayer mediaPlayer) {
        if (mediaPlayer == null || cookie == null) {
            return;
        }

        // Fade in at start
        if (currentPosition < cookie.getInterval().getTimeStart() + DEFAULT_FADE_DURATION_MS && cookie.getFadeStart()) {
            // Fade-in wins where both windows overlap. With volume 80 and 750 ms past the start
            // this applies 40, and positions before the start clamp to 0.
            applyVolume(mediaPlayer, (int) (cookie.getVolume() * ((currentPosition - cookie.getInterval().getTimeStart()) / (float) DEFAULT_FADE_DURATION_MS)));
        }
        // Fade out before end
        else if (cookie.getInterval().getTimeEnd() - currentPosition < DEFAULT_FADE_DURATION_MS && cookie.getFadeEnd()) {
            applyVolume(mediaPlayer, (int) (cookie.getVolume() * ((cookie.getInterval().getTimeEnd() - currentPosition) / (float) DEFAULT_FADE_DURATION_MS)));
        }
        // At the cookie's own volume
        else {
            applyVolume(mediaPlayer, cookie.getVolume());
        }
    }
}
