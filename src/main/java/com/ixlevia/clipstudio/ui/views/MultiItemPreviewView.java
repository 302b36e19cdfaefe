/*
 * Plays a timeline of image and video clips in order inside one frame, fading between clips, and
 * reports start, progress, cancel and completion to a PlaybackListener. prepareClips builds a
 * ClipRenderQueue with one ClipRenderer for each clip from the offset onward and stacks their
 * hidden views. startPlayback takes out the preview image and runs the first renderer's start
 * action. Each start action removes its renderer from the queue and posts an end action on the
 * handler. Each end action fades its view out and starts the next queued renderer, or finishes
 * playback when none is left; cancelPlayback removes all pending runnables and returns to the
 * preview state.
 */
package com.ixlevia.clipstudio.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import c2.AddOnsElement;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.clipstudio.coreclip.models.ClipImageItem;
import com.ixlevia.clipstudio.coreclip.models.ClipItem;
import com.ixlevia.clipstudio.coreclip.models.ClipVideoItem;

import hd.Timeline;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import y5.Query;

public class MultiItemPreviewView extends TextureVideoLayout {

    public interface PlaybackListener {
        void onStarted();

        void onProgress(long currentTime, long totalTime);

        void onCanceled();

        void onCompleted();
    }

    private PlaybackListener listener;

    /**
     * Still image shown when nothing plays. It is taken out of the layout during playback and put
     * back by onPlaybackFinished or resetToPreview.
     */
    private ImageView previewImage;

    /**
     * Length of every fade in milliseconds; video end actions are posted half of this early so
     * that neighbouring fades overlap.
     */
    private final int fadeDurationMs = 400;

    public MultiItemPreviewView(@NonNull Context context) {
        super(context);
        initPreview(context, null);
    }

    public MultiItemPreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPreview(context, attrs);
    }

    public MultiItemPreviewView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPreview(context, attrs);
    }

    private void initPreview(Context context, AttributeSet attrs) {
        previewImage = new ImageView(context);
        previewImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(previewImage);
    }

    private ImageView createImageView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return imageView;
    }

    /**
     * Full-size, centered view bound to the given player; the ClipRenderer creates the player and
     * releases it later.
     */
    private PlayerView createPlayerView(ClipVideoItem videoItem, ExoPlayer player) {
        PlayerView tvLayout = new PlayerView(getContext(), null);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        tvLayout.setLayoutParams(lp);

        tvLayout.setPlayer(player);


        return tvLayout;
    }

    /**
     * Holds the view for one clip, plus a player for video clips and the runnable that starts the
     * clip. The constructor registers that runnable in the queue's task list.
     */
    class ClipRenderer {
        View view;
        ClipItem clipItem;
        ExoPlayer player;
        private Runnable startAction;
        private ClipRenderQueue queue;

        public ClipRenderer(ClipRenderQueue queue, ClipItem clipItem, int playOffset, TextureVideoLayout videoLayout) {
            this.clipItem = clipItem;
            this.queue = queue;
            if (playOffset < 0) {
                throw new IllegalArgumentException("Play offset can't be negative: playOffset=" + playOffset);
            }
            if (clipItem instanceof ClipVideoItem) {
                player = new ExoPlayer.Builder(getContext()).build();
                PlayerView playerView = createPlayerView((ClipVideoItem) clipItem, player);
                player.c0(AddOnsElement.fromUri(clipItem.getUri()));

                // The player is prepared and seeked here, while the queue is being built, rather
                // than when the clip's turn comes.
                player.prepare();
                player.p(false);
                if (playOffset != 0) {
                    player.seekTo(playOffset);
                }
                view = playerView;

                ClipRenderer self = this;

                // Fades the player view in and removes this renderer from the queue, so
                // renderers.get(0) is always the next clip that has not started.
                startAction = new Runnable() {
                    @Override
                    public void run() {
                        player.p(true);

                        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, ALPHA, 0.0f, 1.0f);
                        alpha.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(@NonNull Animator animation) {
                                playerView.setVisibility(View.VISIBLE);
                            }
                        });
                        alpha.setDuration(fadeDurationMs);
                        alpha.start();

                        queue.renderers.remove(self);

                        // the next clip starts fading in while this one is still playing
                        handler.postDelayed(createEndAction(), clipItem.getDuration() - playOffset - fadeDurationMs / 2);
                        // Example: a 5000 ms video entered at playOffset 1000 posts its end after
                        // 5000 - 1000 - 200 = 3800 ms. The start runnable leaves startTasks
                        // because it can no longer be pending.
                        queue.startTasks.remove(this);
                    }
                };
            } else if (clipItem instanceof ClipImageItem) {
                // Images skip the disk cache and pass through RotateCropTransformation, so the
                // item's crop rectangle and orientation are applied.
                ImageView imageView = MultiItemPreviewView.this.createImageView();
                RequestOptions myOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .n0(
                        new RotateCropTransformation(
                            ((ClipImageItem) clipItem).getCropRect(),
                            clipItem.getOrientation()
                        )
                    );

                Glide.with(getContext()).load(clipItem.getPhotoPath().getPath()).apply(myOptions).into(imageView);

                view = imageView;
                ClipRenderer self = this;
                // An image appears at once with no fade, and its end is posted after the full
                // remaining duration, with no overlap subtracted.
                startAction = new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        queue.renderers.remove(self);

                        handler.postDelayed(createEndAction(), clipItem.getDuration() - playOffset);
                        queue.startTasks.remove(this);
                    }
                };
            }
            // startTasks collects this queue's runnables so cancelPlayback can remove any that are
            // still posted.
            queue.startTasks.add(startAction);
        }

        /**
         * Builds the runnable that ends this clip and adds it to startTasks before it is posted,
         * so cancelPlayback can find it. The queue's lists are captured here for use when it runs.
         */
        private Runnable createEndAction() {
            List<Runnable> startTasks = queue.startTasks;
            List<ClipRenderer> renderers = queue.renderers;
            Runnable endAction = new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(view, ALPHA, 1.0f, 0.0f);
                    alpha.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(@NonNull Animator animation) {
                            // Cancel and finish release every player and then remove all children,
                            // so a detached view means its player has already been stopped and
                            // released.
                            if (player != null && indexOfChild(view) != -1) {
                                player.stop();
                                player.release();
                            }
                            removeView(view);
                        }
                    });

                    alpha.setDuration(fadeDurationMs);
                    alpha.start();
                    // The next clip starts just as this one begins to fade out, so the two
                    // overlap. When no renderers remain, the whole timeline has played.
                    if (!renderers.isEmpty()) {
                        renderers.get(0).startAction.run();
                    } else {
                        onPlaybackFinished();
                    }
                    startTasks.remove(this);
                }
            };

            startTasks.add(endAction);

            return endAction;
        }
    }

    /**
     * Used as a method reference so that each task in startTasks is taken off the handler.
     */
    private void cancelCallback(Runnable r) {
        handler.removeCallbacks(r);
    }

    /**
     * Setting cancelled stops progressUpdater on its next tick. The preview image becomes the only
     * child again before onCompleted is sent.
     */
    private void onPlaybackFinished() {
        cancelled = true;
        releasePlayers();
        removeAllViews();
        addView(previewImage);
        if (listener != null) {
            listener.onCompleted();
        }
    }

    /**
     * Only PlayerView children carry a player to stop; image clips need no release.
     */
    private void releasePlayers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PlayerView) {
                ((PlayerView) child).getPlayer().stop();
                ((PlayerView) child).getPlayer().release();
            }
        }
    }

    /**
     * With no queue this does nothing and sends no onCanceled. Otherwise pending runnables are
     * removed before the views go, so no end action runs later. With freezeLastFrame, the topmost
     * child hands its drawable to the preview image only when it is an ImageView, so video frames
     * are not carried over.
     */
    public void cancelPlayback(boolean freezeLastFrame) {
        handler.removeCallbacks(progressUpdater);

        if (renderQueue != null) {

            Query.from(renderQueue.startTasks).forEach(this::cancelCallback);

            renderQueue.renderers.clear();
            renderQueue = null;
            if (freezeLastFrame && getChildCount() > 0) {
                View view = getChildAt(getChildCount() - 1);
                if (view instanceof ImageView) {
                    previewImage.setImageDrawable(((ImageView) view).getDrawable());
                }
            }
            releasePlayers();
            removeAllViews();
            if (listener != null) {
                listener.onCanceled();
            }
        }
    }

    /**
     * cancelPlayback removes every child, the preview image included, so it is added back here
     * when missing.
     */
    public void resetToPreview() {
        cancelPlayback(true);
        if (indexOfChild(previewImage) == -1) {
            addView(previewImage);
        }
    }

    /**
     * Per-playback state. startTasks holds runnables that may be waiting on the handler, and
     * renderers holds the clips not yet started, in timeline order.
     */
    class ClipRenderQueue {
        private List<Runnable> startTasks = new ArrayList<Runnable>();

        private List<ClipRenderer> renderers = new ArrayList<ClipRenderer>();

        protected ClipRenderer createRenderer(ClipItem clipItem, int playOffset, TextureVideoLayout videoLayout) {
            ClipRenderer newRenderer = new ClipRenderer(this, clipItem, playOffset, videoLayout);
            renderers.add(newRenderer);
            return newRenderer;
        }
    }

    /**
     * Null when nothing is prepared or after a cancel; progressUpdater and cancelPlayback both
     * check it.
     */
    private ClipRenderQueue renderQueue;

    /**
     * Uses the looper of the thread that constructs the view. All start and end actions and
     * progress ticks run on that looper.
     */
    private Handler handler = new Handler();

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * During playback the preview image is out of the layout, so a bitmap set then shows only once
     * the image is added back.
     */
    public void setPreview(Bitmap previewBitmap) {
        if (previewImage.getVisibility() != View.VISIBLE) {
            previewImage.setVisibility(View.VISIBLE);
        }
        previewImage.setImageBitmap(previewBitmap);
    }

    /**
     * Set by prepareClips when at least one clip lies after the offset; startPlayback stops early
     * when it is false.
     */
    private boolean hasRenderedClips = false;
    /**
     * With an empty timeline nothing is cancelled or reset, and hasRenderedClips stays false.
     * Otherwise any running playback is cancelled before a new queue is built.
     */
    public void prepareClips(int offset, Timeline timeline) {
        hasRenderedClips = false;
        if (timeline.size() != 0) {
            cancelled = false;
            cancelPlayback(false);

            renderQueue = new ClipRenderQueue();

            int position = offset;

            long startTime = 0L, endTime;

            // clips that end before the offset are skipped
            for (int i = 0; i < timeline.size(); i++) {
                ClipItem clip = timeline.get(i);
                endTime = startTime + clip.getDuration();
                // Example: clips of 3000, 4000 and 2000 ms with offset 5000. The first clip ends
                // at 3000 and is skipped, the second spans 3000 to 7000 and gets playOffset 2000,
                // and the third starts at 7000 and gets 0.
                if (endTime > position) {
                    long playOffset = 0;
                    if (position >= startTime && position < endTime) {
                        playOffset = position - startTime;
                    }

                    ClipRenderer renderer;

                    // The offset is narrowed to int for the renderer; a zero offset goes to the
                    // other branch and also starts the clip from 0.
                    if (playOffset != 0 && playOffset < clip.getDuration()) {
                        renderer = renderQueue.createRenderer(clip, (int) (playOffset), MultiItemPreviewView.this);
                    } else {
                        renderer = renderQueue.createRenderer(clip, 0, MultiItemPreviewView.this);
                    }
                    // Each view is hidden and inserted at index 0, so later clips lie beneath
                    // earlier ones and the first clip is on top. Removing a faded view uncovers
                    // the next clip.
                    renderer.view.setVisibility(View.INVISIBLE);
                    addView(renderer.view, 0);
                    hasRenderedClips = true;
                }
                startTime = endTime;
            }
        }
    }

    /**
     * Set when playback finishes and cleared by prepareClips; progressUpdater stops once it is
     * set.
     */
    private boolean cancelled = false;

    private int targetWidth;
    private int targetHeight;
    private long startTime;
    private long duration;

    public void setTargetSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    /**
     * Reports elapsed time every 25 ms. Because startTime is backdated by the offset, the reports
     * include it, so with offset 2000 the listener first sees about 2000. With duration 0 nothing
     * is reported, but the ticks continue.
     */
    private Runnable progressUpdater =  new Runnable() {
        @Override
        public void run() {
            if (renderQueue == null || cancelled) {
                handler.removeCallbacks(progressUpdater);
                return;
            }
            if (listener != null && duration != 0) {
                listener.onProgress((SystemClock.elapsedRealtime() - startTime), duration);
            }
            handler.postDelayed(progressUpdater, 25);
        }
    };

    /**
     * Only crops, and returns the bitmap unrotated. cropRect edges are fractions of the image, and
     * they are mapped onto the bitmap's axes according to the rotation.
     */
    public class RotateCropTransformation extends BitmapTransformation {

        private  final String transformationId = "com.bumptech.glide.transformations.RotateTransformation";
        private final byte[] idBytes = transformationId.getBytes(Charset.forName("UTF-8"));
        private int rotation;
        private RectF cropRect;

        public RotateCropTransformation(RectF rect, int rotation) {
            this.rotation = rotation;
            this.cropRect = rect;

        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(idBytes);
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // With no crop rectangle the bitmap is passed through unchanged.
            if (cropRect == null) {
                return toTransform;
            }

            // For 90 or -270 degrees, the rectangle's vertical edges become bitmap x and its
            // horizontal edges become bitmap y, mirrored. Example: left 0.1, top 0.2, right 0.6,
            // bottom 0.7 on a 1000 x 800 bitmap gives x = 0.3 * 1000 = 300, y = 0.4 * 800 = 320,
            // and a size of 500 x 400.
            if (rotation > 0 && (rotation % 360) == 90 || rotation < 0 && (Math.abs(rotation) % 360) == 270) {
                Bitmap crop = Bitmap.createBitmap(toTransform,
                    (int) ((1.0f - cropRect.bottom) * toTransform.getWidth()),
                    (int) ((1.0f - cropRect.right) * toTransform.getHeight()),
                    (int) (cropRect.height() * toTransform.getWidth()),
                    (int) (cropRect.width() * toTransform.getHeight())
                );

                return crop;
            } else if (rotation > 0 && (rotation % 360) == 270 || rotation < 0 && (Math.abs(rotation) % 360) == 90) {
                Bitmap crop = Bitmap.createBitmap(toTransform,
                    (int) (cropRect.top * toTransform.getWidth()),
                    (int) (cropRect.left * toTransform.getHeight()),
                    (int) (cropRect.height() * toTransform.getWidth()),
                    (int) (cropRect.width() * toTransform.getHeight())
                );

                return crop;
            } else {
                Bitmap crop = Bitmap.createBitmap(toTransform,
                    (int) (cropRect.left * toTransform.getWidth()),
                    (int) (cropRect.top * toTransform.getHeight()),
                    (int) (cropRect.width() * toTransform.getWidth()),
                    (int) (cropRect.height() * toTransform.getHeight())
                );

                return crop;
            }
        }

        /**
         * Equality and hash cover rotation and cropRect, so Glide's memory cache treats
         * transformations with equal values as the same.
         */
        @Override
        public boolean equals(Object o) {
           if (!(o instanceof RotateCropTransformation)) {
               return false;
           }
           RotateCropTransformation other = (RotateCropTransformation) o;
           return rotation == other.rotation
               && (cropRect == null ? other.cropRect == null : cropRect.equals(other.cropRect));
        }

        @Override
        public int hashCode() {
           return 981390694 + 31 * rotation + (cropRect == null ? 0 : cropRect.hashCode());
        }
    }


    /**
     * When no clip lies after the offset, only preparation happens. Otherwise progress timing
     * starts, onStarted is sent and the preview image is dropped. The first start action then runs
     * directly, not through the handler.
     */
    public void startPlayback(int offset, Timeline timeline) {
        prepareClips(offset, timeline);
        if (!hasRenderedClips) {
            Log.e("MultiItemPreviewView", "start: Clip is not ready ");
            return;
        }

        if (!renderQueue.renderers.isEmpty()) {
            startTime = (SystemClock.elapsedRealtime() - offset);
            // The total used for progress comes from the timeline's media rather than from adding
            // up the clip durations.
            duration = timeline.getMedia().getDuration();
            handler.post(progressUpdater);

            if (listener != null) {
                listener.onStarted();
            }

            previewImage.setImageDrawable(null);
            removeView(previewImage);

            ClipRenderer firstRenderer = renderQueue.renderers.get(0);

            firstRenderer.startAction.run();
            hasRenderedClips = false;
        }
    }
}
