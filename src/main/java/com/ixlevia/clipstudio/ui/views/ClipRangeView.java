/*
 * Shows a clip timeline as a horizontal strip with one slot per clip, where each slot is sized by
 * its share of the total duration and filled with thumbnail images. The strip sits under a
 * ControlsOverlay that holds the pins and the progress control. setClipProvider rebuilds the slots
 * and asks the provider for previews of each clip. The provider answers through
 * onMicroPreviewsReceived with a clip index, which is used as the slot's child index. Pin,
 * progress and listener calls go straight to the overlay, and a spinner is shown while previews
 * are pending.
 */
package com.ixlevia.clipstudio.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.ixlevia.clipstudio.ui.activities.BasePreviewActivity;

import hd.ClipProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.Logger;

import com.ixlevia.posters.R;

import y5.Query;
import y5.QueryResult;

public class ClipRangeView extends FrameLayout implements ClipProvider.Listener, BasePreviewActivity.ProgressControl  {

    /**
     * Pin width in pixels; setClipProvider also divides a slot's width by it to size each preview
     * request.
     */
    int topMargin;
    int pinWidth;
    private int sideMargin;
    private ControlsOverlay controlsOverlay;
    private LinearLayout trackLayout;

    private ProgressBar progressBar;

    private ClipProvider clipProvider;

    public ClipRangeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public ClipRangeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    /**
     * Children are added in drawing order: the track first, the overlay over it, then the spinner
     * on top. The track and spinner are pushed down by the top margin, but only the track is inset
     * by the side margins.
     */
    private void initViews(Context context, AttributeSet attrs) {

        trackLayout = new LinearLayout(context);

        pinWidth = context.getResources().getDimensionPixelSize(R.dimen.clip_range_pin_width);
        topMargin = context.getResources().getDimensionPixelSize(R.dimen.clip_range_top_margin);
        sideMargin = context.getResources().getDimensionPixelSize(R.dimen.clip_range_side_margin);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.topMargin = topMargin;
        lp.leftMargin =  lp.rightMargin = sideMargin;
        trackLayout.setLayoutParams(lp);
        trackLayout.setOrientation(LinearLayout.HORIZONTAL);

        addView(trackLayout);

        controlsOverlay = new ControlsOverlay(context);
        controlsOverlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addView(controlsOverlay);

        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp2.topMargin = topMargin;
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        progressBar.setAlpha(0.67f);

        progressBar.setLayoutParams(lp2);
        addView(progressBar);
    }

    /**
     * The index i selects a track child, so this relies on setClipProvider having added slots in
     * provider order. An index with no slot, where getChildAt gives null, or a child of another
     * type is ignored. The spinner is hidden on the first reply from any clip, even if other clips
     * are still pending.
     */
    @Override
    public void onMicroPreviewsReceived(int i, List<Bitmap> previews) {
        progressBar.setVisibility(View.GONE);
        Logger.withTag("ClipRangeView").log("onReceivedMicroPreviews: Preview" + previews.size() + " For item at " + i);
        View child = trackLayout.getChildAt(i);
        if (!(child instanceof PreviewLinearLayout)) return;
        ((PreviewLinearLayout) child).setThumbs(previews);
    }

    public void setPinPositions(float leftX, float rightX) {

        controlsOverlay.setPinPositions(leftX, rightX);
    }

    public ControlsOverlay getControlsOverlay() {
        return controlsOverlay;
    }

    public float getLeftPin() {
        return controlsOverlay.getLeftPin();
    }

    /**
     * Progress lives in the overlay; this view keeps no copy of it.
     */
    @Override
    public float getProgress() { return controlsOverlay.getProgressControl(); }
    public float getRightPin() {
        return controlsOverlay.getRightPin();
    }


    /**
     * The listener is registered before the size check, so an empty provider still receives
     * callbacks. Every call clears the track; a non-null provider then adds its own slots.
     */
    public void setClipProvider(ClipProvider provider) {
        this.clipProvider = provider;

        if (clipProvider != null) {

            clipProvider.addListener(this);
            trackLayout.removeAllViews();
            // An empty provider leaves the track empty and the overlay duration unchanged.
            if (clipProvider.size() <= 0) return;

            long totalDuration = clipProvider.getDuration();
            controlsOverlay.setDuration(totalDuration);
            // Before the first layout getWidth is 0, so the screen width stands in. Either way the
            // side margins are then taken off to match the track's inset.
            int layoutWidth = getWidth();

            if (layoutWidth <= 0) {
                layoutWidth = getResources().getDisplayMetrics().widthPixels;
            }

            layoutWidth -= sideMargin * 2;

            for (int i = 0; i < clipProvider.size(); i++) {
                // The weights are fractions of the total, so slots share the track width in
                // proportion to clip length; clips of 2000 and 6000 ms get weights 0.25 and 0.75.
                float widthWeight = ( (float) (clipProvider.getClipDuration(i)) / totalDuration);

                PreviewLinearLayout itemHolder = new PreviewLinearLayout(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.weight = widthWeight;
                itemHolder.setLayoutParams(lp);
                trackLayout.addView(itemHolder);

                Logger.withTag("ClipRangeView").log("setClipProvider: weight [i,w] " + i + " " + widthWeight);

                // This is the slot width divided by the pin width, truncated. With a 1032 px
                // track, weight 0.25 and 40 px pins it is 258 / 40 = 6, and adding one requests 7,
                // so every slot asks for at least one.
                int itemPreviewWidth = (int) (layoutWidth * widthWeight / pinWidth);

                // Set again on each pass; the first preview callback hides it.
                progressBar.setVisibility(View.VISIBLE);
                clipProvider.requestPreviews(i, itemPreviewWidth + 1, false);
            }
        } else {

            trackLayout.removeAllViews();
        }
    }

    @Override
    public void setProgress(float progress) {
        controlsOverlay.setProgressControl(progress);
    }

    @Override
    public void setProgressControlListener(BasePreviewActivity.ProgressControlListener listener) {
        controlsOverlay.setProgressControlListener(listener);
    }

    public void setTrackingListener(ControlsOverlay.TrackingListener listener) {
        controlsOverlay.setOnTrackingListener(listener);
    }


    /**
     * One slot of the track. It lays bitmaps side by side with equal weight, reuses its own
     * ImageViews, and keeps removed ones in a cache for later.
     */
    private static class PreviewLinearLayout extends LinearLayout {

        private List<Bitmap> thumbs = Collections.emptyList();

        /**
         * Holds views that may be reused; a view is taken from here only while it is not currently
         * a child.
         */
        private List<ImageView> cachedImages = new ArrayList<ImageView>();

        public PreviewLinearLayout(Context context) {
            super(context);
            initLayout(context, null);
        }

        public PreviewLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initLayout(context, attrs);
        }

        /**
         * Returns the first cached view that is not a child and drops it from the cache, or
         * returns null when none qualifies.
         */
        private ImageView takeCachedImage() {
            if (!cachedImages.isEmpty()) {
                QueryResult<ImageView> found = Query.from(this.cachedImages).filter(imageView -> isDetached(imageView)).first();

                if (found.isPresent()) {
                    ImageView view2 = found.get();
                    cachedImages.remove(view2);
                    Logger.withTag("PreviewLinearLayout").log("detachedFromCache: useCachedImage");
                    return view2;
                }
            }
            return null;
        }

        /**
         * Seeds the cache with one view; because the cache is still empty at this point, that view
         * is newly built.
         */
        private void initLayout(Context context, AttributeSet attrs) {
            setOrientation(HORIZONTAL);
            cachedImages.add(obtainImageView());
        }

        /**
         * New views get zero width and weight 1, so all thumbnails in a slot split its width
         * equally and are cropped to fill.
         */
        private ImageView obtainImageView() {
            ImageView imageView = takeCachedImage();
            if (imageView == null) {
                imageView = new ImageView(getContext());
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                lp2.weight = 1;
                imageView.setLayoutParams(lp2);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            return imageView;
        }

        private boolean isDetached(ImageView v) {
            return indexOfChild(v) == -1;
        }

        /**
         * Makes the children match thumbs one to one. With 5 children and 3 bitmaps, children 0 to
         * 2 get new bitmaps while 3 and 4 are cached and then removed. With 2 children and 4
         * bitmaps, two more views come from the cache or are built and appended.
         */
        private void updateThumbs() {

            int numThumbs = thumbs.size();

            if (!thumbs.isEmpty()) {
                for (int i = 0; i < numThumbs; i++) {

                    ImageView currentView;

                    // reuse an existing child where there is one
                    if (i < getChildCount()) {
                        currentView = (ImageView) getChildAt(i);
                    } else {
                        currentView = obtainImageView();
                        addView(currentView);
                    }

                    currentView.setImageBitmap(thumbs.get(i));
                }
            }

            if (numThumbs < getChildCount()) {
                // Views are removed only after this loop, so getChildCount stays fixed while it
                // runs.
                for (int i = numThumbs; i < getChildCount(); i++) {

                    ImageView viewToRemove = (ImageView) getChildAt(i);

                    // Keeps the cache from holding the same view twice.
                    if (!this.cachedImages.contains(viewToRemove)) {
                        Logger.withTag("PreviewLinearLayout").log("setThumbs: put to cache: " + i);
                        cachedImages.add(viewToRemove);
                    }
                }

                removeViews(numThumbs, getChildCount() - numThumbs);
            }
        }

        /**
         * A null list is treated as empty, which removes every thumbnail.
         */
        protected void setThumbs(List<Bitmap> thumbs) {
            this.thumbs = thumbs;
            if (this.thumbs == null) {
                this.thumbs = Collections.emptyList();
            }
            updateThumbs();
        }
    }
}
