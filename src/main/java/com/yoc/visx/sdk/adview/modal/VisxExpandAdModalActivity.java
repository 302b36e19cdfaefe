/*
 * Shows an existing ad container full screen in its own activity and puts it back when closed.
 * onCreate claims the container registered in AdSdkController.modalContainers under the intent's
 * ad unit id. It remembers where the container came from: either an AdContainerLayout parent, or
 * any other parent together with its index and layout params. It then detaches the container and
 * places it in a full-screen root layout with a tinted background and a close button. closeModal
 * reverses this through expandCallback.restoreContainer or by reinserting into originalParent,
 * then finishes; the close button, the back key and the container's modal callback all lead there.
 */
package com.yoc.visx.sdk.adview.modal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixlevia.posters.R;
import com.yoc.visx.sdk.adview.container.VisxAdViewContainer;

import mirevel.AdSdkController;

import expand.AdContainerLayout;

public class VisxExpandAdModalActivity extends Activity {
  public RelativeLayout rootLayout;
  public VisxAdViewContainer adContainer;
  public VisxAdViewContainer.ModalViewCallback closeListener;
  public Button closeButton;

  // The parent of the container when it is an expand container layout.
  public AdContainerLayout expandCallback;

  /**
   * The actual parent before expansion.
   */
  public ViewGroup originalParent;

  // Position and layout params the container had in originalParent.
  private int originalIndex = -1;
  /**
   * originalIndex is saved together with originalParent, so the -1 default never reaches addView.
   */
  private ViewGroup.LayoutParams originalLayoutParams;

  private void onCloseClicked(final View view) {
    closeModal();
  }

  private void repositionChild() {
    // Runs on every global layout pass, keeping the first child at the top of the container
    // whenever layout changes.
    if (adContainer.getChildAt(0) != null) {
      // remove the padding.
      adContainer.getChildAt(0).setY(0f);
    }
  }

  public static Intent createIntent(final Context context, final String adUnitId) {
    Intent intent = new Intent(context, VisxExpandAdModalActivity.class);
    intent.putExtra("ad_unit_id_key", adUnitId);
    // Needed because the caller's context may not be an activity, and starting an activity from a
    // non-activity context requires a new task.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  public final void closeModal() {
    // Remove all views from the root layout.
    if (rootLayout != null) {
      // This normally detaches the container already, so the parent check below only acts if it
      // sits somewhere else.
      rootLayout.removeAllViews();
    }

    // Reset the container before returning to the historical location.
    if (adContainer != null) {
      adContainer.collapse();

      // Remove the close button.
      if (closeButton!=null) {
        adContainer.removeView(closeButton);
      }

      // Extract ourselves from this rootLayout.
      if (adContainer.getParent() != null) {
        ViewGroup parent = (ViewGroup) adContainer.getParent();
        parent.removeView(adContainer);
      }

      // Callback into the callback if found.
      if (expandCallback != null) {
        expandCallback.restoreContainer(adContainer);
      }

      // Finally return to the original parent.
      if (originalParent != null) {
        // Clamping keeps the insert valid if the parent lost children meanwhile; index 3 with only
        // 2 children left inserts at 2, the end.
        originalParent.addView(adContainer,
            Math.min(originalIndex, originalParent.getChildCount()), originalLayoutParams);
      }
    }

    // Finish the activity.
    this.finish();
  }

  public final void addLayoutListener(RelativeLayout layout) {
    // The listener stays registered for the life of the layout.
    layout.getViewTreeObserver().addOnGlobalLayoutListener(this::repositionChild);
  }

  public final void addCloseButton() {
    closeButton = new Button(this);
    closeButton.setText("");
    final Drawable drawable = getDrawable(R.drawable.ic_grey_close);
    closeButton.setBackground(drawable);
    closeButton.setOnClickListener(this::onCloseClicked);

    // Appended after the existing children, so child 0 is still the content the button aligns to.
    adContainer.addView(closeButton);
    // 30 dp in pixels, for example 90 px at density 3.
    int sizeButton = (int) (30 * getResources().getDisplayMetrics().density);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sizeButton,
        sizeButton);

    // Without a first child the button keeps the default layout params it got from addView.
    if (adContainer.getChildAt(0) != null) {
      final int topChildId = adContainer.getChildAt(0).getId();
      layoutParams.addRule(RelativeLayout.ALIGN_TOP, topChildId);
      layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, topChildId);

      closeButton.setLayoutParams(layoutParams);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Back also goes through closeModal, so the container returns to its origin.
    closeModal();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent startingIntent = getIntent();
    Bundle startBundle = startingIntent.getExtras();
    // createIntent always puts this extra; a missing id finishes the activity.
    final String adUnitId = startBundle.getString("ad_unit_id_key");

    if (adUnitId == null) {
      finish();
    }

    // Remove the title bar and make the activity fullscreen
    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // Pull the layout out of the incoming intent.
    closeListener = this::closeModal;
    // Uses remove rather than get, so each registered container is claimed by one activity only
    // and the map drops its reference.
    adContainer = AdSdkController.modalContainers.remove(adUnitId);
    if (adContainer != null) {
      // Set the close listener so that we can close the intent through a callback.
      adContainer.setModalViewCallback(closeListener);
      rootLayout = new RelativeLayout(this);

      // Remove from an existing parent if found.
      if (adContainer.getParent() != null) {
        // An AdContainerLayout parent takes the container back itself through restoreContainer, so
        // index and params are saved only for other parents.
        if (adContainer.getParent() instanceof AdContainerLayout) {
          expandCallback = (AdContainerLayout) adContainer.getParent();
        } else {
          originalParent = (ViewGroup) adContainer.getParent();
          originalIndex = originalParent.indexOfChild(adContainer);
          originalLayoutParams = adContainer.getLayoutParams();
        }
        ((ViewGroup) adContainer.getParent()).removeView(adContainer);
      }

      // Set the content view to our layout
      setContentView(rootLayout);

      // Hide the StatusBar
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
        final WindowInsetsController controller = getWindow().getInsetsController();
        if ( controller != null ) {
          controller.hide( WindowInsets.Type.statusBars() );
        }
      }

      if (rootLayout != null && adContainer != null) {
        rootLayout.addView(adContainer);
        final int transparentBlack = Color.parseColor("#33000000");
        rootLayout.setBackgroundColor(transparentBlack);
      }
      if (adContainer != null) {
        // Replaces the container's params with match-parent ones for the modal; the originals were
        // saved above for the return.
        adContainer.setLayoutParams(
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
        );
      }
      if (rootLayout != null) {
        rootLayout.setLayoutParams(
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        );
      }
      // Listener and button are added after the container is in place, since both work on the
      // container's first child.
      addLayoutListener(rootLayout);
      addCloseButton();
    } else {
      // No container is registered for this id, so there is nothing to show.
      finish();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Zero animations suppress the transition when the activity pauses or finishes.
    overridePendingTransition(0,0);
  }
}
