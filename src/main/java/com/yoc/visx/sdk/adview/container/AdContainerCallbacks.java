/*
 * Translates container events into changes on an AdSdkController. It writes the controller's size
 * and state fields, mirrors the state into the controller's web view, and hands layout work to
 * LayoutUtils. Every method does nothing when the controller is null.
 */
package com.yoc.visx.sdk.adview.container;

import android.content.Context;
import android.util.Size;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.yoc.visx.sdk.mraid.properties.MraidProperties;

import layout.LayoutUtils;

import mirevel.AdSdkController;

/**
 * Forwards the events of a {@link VisxAdViewContainer} to its ad controller.
 */
public class AdContainerCallbacks implements VisxAdViewContainer.ViewContainerListener {
    public final AdSdkController sdkController;

    public AdContainerCallbacks(final AdSdkController sdkController) {
        this.sdkController = sdkController;
    }

    @Override
    public void hideKeyboard() {
        if (sdkController != null) {
            final Context context = sdkController.context;
            final View webView = sdkController.webView;
            // Hiding needs the web view's window token, so without a web view or an input service
            // the call is skipped.
            final InputMethodManager inputMethodManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && webView != null) {
                inputMethodManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void updateSize(final int width, final int height) {
        if (sdkController != null) {
            sdkController.size = new Size(width, height);
            LayoutUtils.applyAdSize(sdkController);
        }
    }

    @Override
    public void resetState() {
        final MraidProperties.State defaultState = MraidProperties.State.DEFAULT;
        if (sdkController != null) {
            // Controller and web view are set to DEFAULT together, and only when a web view
            // exists, so this method never leaves the two states apart.
            if (sdkController.webView != null) {
                sdkController.state = defaultState;
                sdkController.webView.setState(defaultState);
            }
        }

        if (sdkController != null) {
            // Interstitials skip the resume notification; other ads report onAdResumeApplication
            // to the controller's tracker.
            if (!sdkController.isInterstitial) {
                sdkController.actionTracker.onAdResumeApplication();
            }
        }
    }

    @Override
    public void syncAdState() {
        if (sdkController != null) {
            LayoutUtils.syncAdState(sdkController);
        }
    }

    @Override
    public void onDestroy() {
        if (sdkController != null) {
            // An interstitial is marked HIDDEN on both controller and web view before being
            // destroyed; other ads are destroyed in their current state.
            if (sdkController.isInterstitial) {
                final MraidProperties.State hiddenState = MraidProperties.State.HIDDEN;
                if (sdkController.webView != null) {
                    sdkController.state = hiddenState;
                    sdkController.webView.setState(hiddenState);
                }
            }

            sdkController.destroy();
        }
    }
}
