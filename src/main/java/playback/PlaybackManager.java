/*
 * Drives preview playback of a timeline across three outputs: a MultiItemPreviewView, an optional
 * RenderThread that draws on a RenderTextureView, and a MediaPlayer for the timeline's audio
 * cookie. The constructor installs the preview listener, starts the render thread when a texture
 * view is given and prepares clips at time 0. startPlayback fixes a wall-clock origin, starts the
 * preview, posts a seek to the render thread and tries to start audio. stopPlayback releases the
 * player, clears the render clock and resets the preview. Progress ticks from the preview drive
 * updatePlayback, which fades, starts or stops the player against the cookie's interval, measured
 * from that shared origin.
 */
package playback;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.ixlevia.clipstudio.data.AudioCookie;
import com.ixlevia.clipstudio.ui.views.MultiItemPreviewView;
import com.ixlevia.clipstudio.ui.views.clip.RenderTextureView;
import com.ixlevia.photostudio.data.PhotoPath;

import java.io.IOException;

import media.playback.VolumeFader;
import model.Timeline;

public class PlaybackManager {

    public interface PlaybackListener {
        void onPlay();

        void onPause();

        void onProgress(long currentPosition, long duration);

        void onCanceled();
    }

    private Context context;
    private Timeline timeline;
    private MultiItemPreviewView previewView;
    private RenderTextureView textureView;
    private PlaybackListener listener;
    private RenderThread renderThread;

    /**
     * Wall-clock origin in ms; startPlayback sets it so that the current time minus this value
     * equals the playback position, and all audio timing reads it.
     */
    private long playbackStartTime = -1;
    /**
     * Null whenever no audio is playing; updatePlayback uses null to decide whether playAudio
     * should run.
     */
    private MediaPlayer player;
    /**
     * Set by startPlayback from the timeline; when the timeline has no cookie, the previous one is
     * kept.
     */
    private AudioCookie cookie;

    /**
     * Bridges preview callbacks to the outside listener; each forward is skipped while no listener
     * is set.
     */
    private final MultiItemPreviewView.PlaybackListener previewListener = new MultiItemPreviewView.PlaybackListener() {
        @Override
        public void onCompleted() {
            // Completion is reported to the listener as onPause, after the audio player has been
            // stopped and released.
            stopPlayer();

            if (listener != null) {
                listener.onPause();
            }
        }

        @Override
        public void onStarted() {
            if (listener != null) {
                listener.onPlay();
            }
        }

        @Override
        public void onProgress(long currentPosition, long duration) {
            if (listener != null) {
                listener.onProgress(currentPosition, duration);
            }
            // updatePlayback is called only from here, so audio fades, starts and stops follow the
            // preview's progress ticks.
            updatePlayback();
        }

        @Override
        public void onCanceled() {
            if (listener != null) {
                listener.onCanceled();
            }
        }

    };

    public PlaybackManager(Context context, Timeline timeline, MultiItemPreviewView previewView, RenderTextureView textureView) {
        this.context = context;
        this.timeline = timeline;
        this.previewView = previewView;
        this.textureView = textureView;

        previewView.setListener(previewListener);

        if (textureView != null) {
            renderThread = new RenderThread(context, timeline, textureView);
            renderThread.start();
        }

        // renderThread is already set at this point, so prepareRender only sizes the preview and
        // prepares clips; clips are then prepared at 0 a second time.
        prepareRender();
        previewView.prepareClips(0, timeline);
    }

    /**
     * Example: startPlayback(4000) sets the origin to now minus 4000, so this returns 4000 at once
     * and 5000 a second later.
     */
    private long getPlaybackTime() {
        return System.currentTimeMillis() - playbackStartTime;
    }

    /**
     * Creates a looping player only when the current position lies in the cookie's half-open
     * interval [start, end); with no cookie it stops any player instead.
     */
    private void playAudio() {
        if (cookie != null) {
            long currentTime = System.currentTimeMillis() - playbackStartTime;
            PhotoPath photo = cookie.getAudioPath();
            if (photo != null) {
                boolean ready = currentTime >= cookie.getInterval().getTimeStart() && currentTime < cookie.getInterval().getTimeEnd();
                if (ready) {
                    try {
                        player = new MediaPlayer();
                        // A non-empty URI is preferred and resolved through context; otherwise the
                        // plain file path is used.
                        if (photo.getUri() != null && !photo.getUri().isEmpty()) {
                            player.setDataSource(context, Uri.parse(photo.getUri()));
                        } else {
                            player.setDataSource(photo.getPath());
                        }
                        player.setLooping(true);
                        player.prepare();
                        // resume the track at the current position inside its interval
                        int offset = (int) (currentTime - cookie.getInterval().getTimeStart());
                        // Example: an interval start of 2000 and a position of 5000 give an offset
                        // of 3000, so the track seeks to 3 s; offsets of 100 ms or less start from
                        // the beginning.
                        if (offset > 100) {
                            player.seekTo(offset);
                        }
                    } catch (IOException e) {
                        Log.e("PlaybackManager", "start: " + photo, e);
                        // On a failed load the player is released and nulled, so the start below
                        // is skipped and a later progress tick can retry.
                        player.release();
                        player = null;
                    }
                }
            }
        } else {
            stopPlayer();
        }
        // Runs after both branches; after stopPlayer the player is null, so nothing starts.
        if (player != null) {
            player.start();
        }
    }

    /**
     * Does nothing when no player exists, so callers invoke it without checking first.
     */
    private void stopPlayer() {
        if(player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    private void updatePlayback() {
        int currentTime = (int) getPlaybackTime();
        // The fade is applied on every tick before the null checks, with whatever cookie and
        // player exist at that moment.
        VolumeFader.applyFade(currentTime, cookie, player);

        if (cookie == null || cookie.getInterval() == null) return;

        // Past the interval's end the player is stopped and this tick ends, so playAudio is not
        // reached.
        if (player != null && currentTime > cookie.getInterval().getTimeEnd()) {
            if (player != null) {
                stopPlayer();
                return;
            }
        }
        // Past the start with no player, playAudio is tried; it rechecks the end, so positions
        // after the interval start nothing.
        if (currentTime > cookie.getInterval().getTimeStart() && player == null) {
            playAudio();
        }
    }

    /**
     * Moves the controller and draws one frame at that time without starting the render clock.
     */
    public void seek(int time, boolean fromUser) {
        timeline.getPlaybackController().seekTo(time, fromUser);
        // getHandler may block until the render thread has created its handler; a null result
        // after an interrupt skips the post.
        if (textureView != null && renderThread.getHandler() != null) {
             renderThread.getHandler().postSeek(time);
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void startPlayback(int time) {
        // Stopping first releases any earlier player and clears the render clock before the new
        // origin is set.
        stopPlayback();

        playbackStartTime = System.currentTimeMillis() - time;

        if (timeline.getAudioCookie() != null) {
            cookie = timeline.getAudioCookie();
        }

        previewView.startPlayback(time, timeline);
        // getHandler waits until the render thread's run() has created the handler.
        if (textureView != null && renderThread.getHandler() != null) {
             renderThread.getHandler().postSeekTo(time);
        }
        playAudio();
    }

    public void stopPlayback() {
        stopPlayer();

        if (textureView != null && renderThread.getHandler() != null) {
            // Message 201 sets the render clock to -1, which makes any queued frame of the draw
            // loop return without drawing.
            renderThread.getHandler().postClock();
        }
        previewView.resetToPreview();
    }

    /**
     * Starts the render thread only when none exists yet; the constructor has started it already.
     */
    public void prepareRender() {
        // The preview is sized to the timeline's dimensions before clips are prepared from time 0.
        previewView.setTargetSize(timeline.getWidth(), timeline.getHeight());
        previewView.prepareClips(0, timeline);

        if (textureView != null && renderThread == null) {
            renderThread = new RenderThread(context, timeline, textureView);
            renderThread.start();
        }
    }

}
