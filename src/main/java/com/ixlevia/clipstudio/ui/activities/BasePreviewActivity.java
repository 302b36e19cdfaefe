/*
 * Base screen for previewing a timeline of clips. It loads the timeline from saved state and the
 * launching intent, picks a player, and keeps the play and pause buttons and a progress control in
 * step with playback. While playing, a handler task polls the player every 50 ms and moves the
 * progress control, while user seeks and scrubs flow the other way, through progressListener into
 * the player. onCreate must set the layout and find the views before initPlayer runs, because
 * initPlayer wires the player and listeners to them.
 */
package com.ixlevia.clipstudio.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ixlevia.clipstudio.coreclip.models.ClipItem;
import com.ixlevia.clipstudio.coreclip.models.ClipVideoItem;
import com.ixlevia.photostudio.visual.activities.BaseActivity;
import logging.Logger;
import video.player.ExoVideoPlayer;
import video.player.PlaybackCallback;
import video.player.SimplePlayer;
import video.player.VideoPlayer;
import com.ixlevia.posters.R;
import timeline.Timeline;

public abstract class BasePreviewActivity extends BaseActivity implements View.OnClickListener, PlaybackCallback {
    /**
     * Set when scrubbing begins, recording whether playback was running, so onScrubEnd knows
     * whether to resume.
     */
    protected boolean resumeAfterScrub = false;

    protected Timeline previewConfig;

    private Handler handler = new Handler();
    /**
     * Holds the progress fraction at the moment play was pressed, and onPlaybackCompleted puts the
     * progress control back there.
     */
    private float lastProgress = 0;

    protected VideoPlayer player;

    protected abstract int getProgressControlId();

    //VIEWS
    FrameLayout videoContainer;
    View playButton;
    View pauseButton;
    ProgressControl progressControl;

    /**
     * Every seek event, from the user or not, goes to onSeekRequested, which reads the control's
     * current progress rather than the value passed in.
     */
    protected final ProgressControlListener progressListener = new ProgressControlListener() {
        @Override
        public void onSeek(float f, boolean fromUser) {
            onSeekRequested();
        }

        @Override
        public void onScrubStart(float f) {
            BasePreviewActivity.this.onScrubStart();
        }

        @Override
        public void onScrubEnd() {
            BasePreviewActivity.this.onScrubEnd();
        }
    };

    /**
     * Reschedules itself every 50 ms while shouldKeepUpdating returns true; once it returns false,
     * it pauses the player and the loop ends after one last control update.
     */
    protected final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            syncProgress();
            if (shouldKeepUpdating()) {
                handler.postDelayed(progressTask, 50);
            } else {
                player.pause();
            }
            updateControls();
        }
    };

    @Override
    public void onPlaybackCompleted() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        // Stopping the polling loop keeps it from overwriting the restored progress.
        handler.removeCallbacks(progressTask);
        progressControl.setProgress(lastProgress);
        player.pause();
    }

    @Override
    public void onPlaybackStarted() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    protected int getSeekPosition() {
        // For example, a 20000 ms duration at progress 0.25 seeks to 5000 ms, and the cast
        // truncates any fraction.
        return (int) (player.getDuration() * getProgressFraction());
    }

    protected float getProgressFraction() {
        return progressControl.getProgress();
    }

    protected void setupToolbar(@NonNull Toolbar toolbar, boolean showNavigationButton, @Nullable View.OnClickListener navigationClickListener) {
        if (shouldUseSupportActionBar()) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && showNavigationButton) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (navigationClickListener != null) {
                toolbar.setNavigationOnClickListener(navigationClickListener);
            }
        }
    }

    protected void setupToolbarWithTitle(@NonNull Toolbar toolbar, boolean showNavigationButton,
                                         @Nullable View.OnClickListener navigationClickListener, int titleId) {
        setupToolbar(toolbar, showNavigationButton, navigationClickListener);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
    }

    protected boolean shouldUseSupportActionBar() {
        return true;
    }

    protected boolean shouldKeepUpdating() {
        return true;
    }

    protected void initPlayer(Intent args, @Nullable Bundle preSaved) {
        previewConfig = new Timeline(this);
        previewConfig.load(preSaved);
        if (args.getExtras() != null) {
            previewConfig.load(args.getExtras());
        }

        ClipVideoItem videoItem = (ClipVideoItem) ClipItem.fromBundle(args.getExtras());
        // The item from the extras is added only when the loaded timeline is empty, so a restored
        // or passed-in timeline does not get a duplicate.
        if (previewConfig.isEmpty() && videoItem != null) {
            previewConfig.addItem(videoItem);
        }

        // Exactly one item on one track uses ExoVideoPlayer; any other shape, including an empty
        // timeline, uses SimplePlayer.
        if (previewConfig.getItemCount() == 1 && previewConfig.getTrackCount() == 1) {
            player = new ExoVideoPlayer();
        } else {
            player = new SimplePlayer();
        }

        player.attachToPreview(this, previewConfig, videoContainer, this);
        int[] shadeColors = new int[]{Color.parseColor("#78000000"), 0, 0};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadeColors);
        gradient.setCornerRadius(0f);

        progressControl.setProgressControlListener(progressListener);

        setClickListeners(this, pauseButton, playButton);
    }

    protected void onPreSetup(Intent args, Bundle preSaved) {
        // Do additional tasks before the main stuff
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onPreSetup runs before setContentView, so subclasses can act on the intent and saved
        // state before any view exists.
        onPreSetup(getIntent(), savedInstanceState);
        setContentView(getLayoutId());

        videoContainer = findViewById(R.id.videoContainer);

        playButton = findViewById(R.id.playButton);
        pauseButton = findViewById(R.id.pauseButton);
        progressControl = findViewById(getProgressControlId());

        initPlayer(getIntent(), savedInstanceState);
    }

    @Override
    protected void onResume() {
        player.onResume();
        // Pausing right after resuming means returning to the screen never starts playback on its
        // own, and updateControls then shows the play button.
        player.pause();
        updateControls();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Removing the polling task stops it from touching the player after it has been stopped.
        handler.removeCallbacks(progressTask);
        player.onStop();
        super.onStop();
    }

    protected void onSeekRequested() {
        int seekTo = getSeekPosition();
        Logger.log("time %s", seekTo);
        player.seekTo(seekTo);
    }

    protected void onScrubStart() {
        // Pausing during a scrub keeps playback from fighting the seeks, and the flag records
        // whether to restart afterwards.
        if (player.isPlaying()) {
            player.pause();
            resumeAfterScrub = true;
        } else {
            resumeAfterScrub = false;
        }
    }

    protected void onScrubEnd() {
        // Playback resumes only if the scrub interrupted it, and the polling loop restarts at once
        // rather than after 50 ms.
        if (resumeAfterScrub) {
            player.play();
            handler.post(progressTask);
        } else {
            player.pause();
        }
    }

    protected void onStopClicked() {
        // Passing null clears every pending callback and message on this handler, which ends the
        // polling loop.
        handler.removeCallbacksAndMessages(null);
        player.pause();
        updateControls();
    }

    protected void onPlayClicked() {
        lastProgress = getProgressFraction();
        // Past 96 % the preview starts over, e.g. progress 0.97 resets lastProgress to 0 and seeks
        // the player to 0.
        if (lastProgress > 0.96f) {
            lastProgress = 0;
            player.seekTo(0);
        }
        player.play();

        // Clearing pending work first keeps repeated play presses from starting a second polling
        // loop.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(progressTask, 50);
    }

    protected void setClickListeners(View.OnClickListener listener, View... views) {
        for(View v : views) {
            v.setOnClickListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.playButton) {
            onPlayClicked();
        } else if (id == R.id.pauseButton) {
            onStopClicked();
        }
    }

    protected void updateControls() {
        // Visibility follows the player's actual state rather than the last button pressed.
        if (player.isPlaying()) {
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        } else {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    protected void syncProgress() {
        float timePoint;

        int time = player.getCurrentPosition();
        int duration = player.getDuration();
        // The cast forces floating-point division, e.g. 3000 ms of 12000 ms gives 0.25.
        timePoint = (float) time / duration;
        // The listener is detached while the position is written and reattached afterwards, so no
        // listener callback from this programmatic update can reach onSeekRequested and seek the
        // player.
        progressControl.setProgressControlListener(null);
        progressControl.setProgress(timePoint);
        progressControl.setProgressControlListener(progressListener);
    }

    protected abstract int getLayoutId();

    /**
     * Describes what the activity needs from its progress widget, with progress held as a fraction
     * of the total duration, as getSeekPosition and syncProgress expect.
     */
    public interface ProgressControl {
        void setProgressControlListener(ProgressControlListener listener);

        float getProgress();

        void setProgress(float progress);
    }

    public interface ProgressControlListener {
        void onSeek(float percent, boolean fromUser);

        void onScrubStart(float percent);

        void onScrubEnd();
    }
}
