/*
 * Shows an interstitial ad container full screen in its own activity. onCreate claims the
 * container registered in AdSdkController.adViewContainers under the intent's ad unit id and
 * registers this activity in AdSdkController.contexts. It then moves the container into a
 * full-screen root layout and wires the container's modal callback to closeInterstitial. If the
 * container is missing or has no child, closeInterstitial runs at once. The back key is forwarded
 * to the ad's web view as an event.
 */
package com.yoc.visx.sdk.adview.modal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import ad.webview.AdWebView;

import com.yoc.visx.sdk.adview.container.VisxAdViewContainer;

import mirevel.AdSdkController;

public class VisxInterstitialActivity extends Activity {
  public VisxAdViewContainer adContainer;
  public VisxAdViewContainer.ModalViewCallback modalCallback;
  public RelativeLayout rootLayout = null;

  /**
   * Also used from onCreate when nothing can be shown; there rootLayout is still null, so no
   * clearing is posted.
   */
  public final void closeInterstitial() {
    if (adContainer != null) {
      adContainer.close();
    }

    if (rootLayout != null) {
      // runOnUiThread runs the clearing at once on the UI thread and posts it otherwise, so
      // callers on other threads are handled.
      runOnUiThread(this::removeRootViews);
    }

    finish();
  }

  private void removeRootViews() {
    rootLayout.removeAllViews();
  }

  public static Intent createIntent(final Context context,
                                    final String adUnitId,
                                    final int bgColor) {
    Intent intent = new Intent(context, VisxInterstitialActivity.class);
    intent.putExtra("ad_unit_id_key", adUnitId);
    intent.putExtra("color_key", bgColor);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Back is reported to the ad as "visxOnBackPressed" only when the first child is an AdWebView;
    // other content gets no event.
    final View child = adContainer.getChildAt(0);

    if (child instanceof AdWebView) {
      AdWebView webView = (AdWebView) child;
      webView.fireEvent("visxOnBackPressed");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent startingIntent = getIntent();
    Bundle bundle = startingIntent.getExtras();
    final String adUnitId = bundle.getString("ad_unit_id_key");
    final int bgColor = bundle.getInt("color_key");

    if (adUnitId == null) {
      finish();
    }

    // Remove the title bar and make the activity fullscreen
    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
      // Window features must be requested before setContentView. On API 30 and later the status
      // bar is hidden through the insets controller afterwards instead.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    modalCallback = this::closeInterstitial;
    // Uses remove rather than get, so a registered container is claimed once and dropped from the
    // map.
    adContainer = AdSdkController.adViewContainers.remove(adUnitId);
    if (adContainer != null) {
      // Stored under a fixed key, so the latest interstitial activity replaces any earlier entry.
      AdSdkController.contexts.put("context.key", this);

      // Set the callback to receive notification about the state of the view container.
      if (adContainer.getChildAt(0) != null) {
        adContainer.setModalViewCallback(modalCallback);
        rootLayout = new RelativeLayout(this);

        // Remove the ad from it's current parent.
        if (adContainer.getParent() != null) {
          ViewGroup adParent = (ViewGroup) adContainer.getParent();
          adParent.removeView(adContainer);
        }

        // Finally insert it into the activity
        rootLayout.addView(adContainer);
        rootLayout.setLayoutParams(
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        );

        // Set the content view to our layout
        setContentView(rootLayout);

        // Hide the StatusBar
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
          final WindowInsetsController controller = this.getWindow().getInsetsController();
          if ( controller != null ) {
            controller.hide( WindowInsets.Type.statusBars() );
          }
        }
      } else {
        closeInterstitial();
      }
    } else {
      closeInterstitial();
    }
  }
}
