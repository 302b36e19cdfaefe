/*
 * Hosts one inline or fullscreen ad inside a RelativeLayout. The public fields are read only when
 * the view attaches to a window. At that point onAttachedToWindow turns adSizeSpec into an
 * AdSize2, picks the tracker and anchor view, and builds a new VisxAdManager. onDetachedFromWindow
 * destroys it and any secondaryAdManager, so fields and setActionTracker only take effect if set
 * before attachment. With no tracker supplied, the default tracker's loading-finished callback
 * either shows the ad as a modal or places the ad view inside this layout.
 */
package com.yoc.visx.sdk.adview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.widget.RelativeLayout;

import com.yoc.visx.sdk.VisxAdManager;
import com.yoc.visx.sdk.util.ad.PlacementType;

import visx.layout.ScrollParentFinder;

import app.quanorel.BaseActionTracker;

import adsize.AdSize2;

public class VisxAd extends RelativeLayout {

    public static final int DEFAULT_VISIBILITY = 0;

    /**
     * When set, this tracker replaces the default one entirely, so nothing in this class adds the
     * loaded ad view to the layout.
     */
    public BaseActionTracker actionTracker;
    public VisxAdManager adManager;
    public VisxAdManager secondaryAdManager;

    public String adUnitId = "";
    /**
     * Expected as "WIDTHxHEIGHT", for example "320x50", and parsed only on attach.
     */
    public String adSizeSpec = "";
    public String adFormat = "";
    /**
     * When true the ad is requested at AdSize2.FULLSCREEN and shown through showModal instead of
     * being added here. No scroll parent is looked up for the anchor.
     */
    public boolean expanded = false;
    public boolean autoRefresh = false;

    /**
     * Cached after the first successful scroll-parent lookup and kept for later attaches.
     */
    public View anchorView = null;

    public VisxAd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds a new default tracker on every call. Only onAdLoadingFinished does anything; the
     * other callbacks are empty.
     */
    private BaseActionTracker getActionTracker() {
        if (actionTracker != null) return actionTracker;
        else return new BaseActionTracker() {

            @Override
            public void onAdRequestStarted(VisxAdManager adManager) {

            }

            @Override
            public void onAdResponseReceived(VisxAdManager adManager, final String response) {

            }

            @Override
            public void onAdLoadingFinished(final VisxAdManager adManager, final String response) {
                if (adManager != null) {
                    if (expanded) {
                        adManager.showModal();
                    } else {
                        setVisibility(VISIBLE);
                        // Clearing first keeps a single ad view in the layout when a load finishes
                        // again.
                        removeAllViews();
                        addView(adManager.getAdView());
                    }
                }
            }

            @Override
            public void onAdLoadingStarted(VisxAdManager adManager) {

            }

            @Override
            public void onAdSizeChanged(int width, int height) {

            }

            @Override
            public void onAdLoadingFailed(String errorMessage, int errorCode, boolean didNoAdResponse) {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdResumeApplication() {

            }

            @Override
            public void onLandingPageOpened(boolean hasShownExternalBrowser) {

            }

            @Override
            public void onVideoFinished() {

            }

            @Override
            public void onInterstitialWillBeClosed() {

            }

            @Override
            public void onInterstitialClosed() {

            }

            @Override
            public void onResizedAdClosed() {

            }

            @Override
            public void onEffectChange(String effect) {

            }

            @Override
            public void onAdViewable() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {

            }
        };
    }

    public View getAnchorView() {
        // Returns null while the view has no scroll parent or is expanded, and tries again on
        // later calls until a parent is found.
        if (anchorView == null && !expanded && ScrollParentFinder.findScrollParent(this) != null) {
            anchorView = ScrollParentFinder.findScrollParent(this);
        }
        return anchorView;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        VisxAdManager.Builder builder = new VisxAdManager.Builder()
                    .context(getContext())
                    .actionTracker(getActionTracker())
                    .adUnitId(adUnitId);

        AdSize2 size;
        if (expanded) {
            size = AdSize2.FULLSCREEN;
        } else {
            if (!TextUtils.isEmpty(adSizeSpec)) {
                // The -1 limit keeps trailing empty parts, so "320x" gives ["320", ""]. Any parse
                // failure or missing part leaves that dimension at 0, so "320" becomes 320x0 and
                // "abc" becomes 0x0.
                String[] splittedSizeSpec = adSizeSpec.split("x", -1);

                int width = 0;
                int height = 0;
                try {
                    width = Integer.parseInt(splittedSizeSpec[0]);
                    height = Integer.parseInt(splittedSizeSpec[1]);
                } catch (final Exception ex) {
                    // A malformed size spec keeps the values parsed so far.
                }

                size = new AdSize2(new Size(width, height), PlacementType.INLINE);
            } else {
                // An empty spec yields a 0x0 inline size.
                size = new AdSize2(new Size(0, 0), PlacementType.INLINE);
            }
        }

        // Each attach replaces adManager with a new instance; the previous one was destroyed on
        // detach.
        adManager = builder
                .adSize(size)
                .adFormat(adFormat)
                .autoRefresh(autoRefresh)
                .anchorView(getAnchorView())
                .build();
    }

    @Override
    public void onDetachedFromWindow() {
        // Destroys whichever managers exist; the next attach builds a fresh primary manager.
        if (adManager != null) {
            adManager.destroy();
        }
        if (secondaryAdManager != null) {
            secondaryAdManager.destroy();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Must be called before the view is attached, because the tracker is read only when
     * onAttachedToWindow builds the manager.
     */
    public void setActionTracker(BaseActionTracker actionTracker) {
        this.actionTracker = actionTracker;
    }
}
