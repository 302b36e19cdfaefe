/*
 * Binds a LinearLayout-rooted bar layout holding an image, three buttons, a BottomBar component
 * and a RelativeLayout overlay. bind looks up each child by id under the root and builds the
 * binding only when all six are found; callers then work through the public fields. The root's
 * type is checked only when the binding is constructed.
 */
package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.photostudio.visual.components.BottomBar;

import com.ixlevia.posters.R;

public final class BottomBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootLayout;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button firstButton;

  @NonNull
  public final BottomBar bottomBar;

  @NonNull
  public final Button secondButton;

  @NonNull
  public final Button thirdButton;

  @NonNull
  public final RelativeLayout overlayLayout;

  /**
   * firstButton, secondButton and thirdButton share the Button type. bind must pass them in this
   * parameter order, or they would be bound to the wrong ids with no compile error.
   */
  private BottomBarBinding(@NonNull LinearLayout rootLayout, @NonNull ImageView imageView,
      @NonNull Button firstButton, @NonNull BottomBar bottomBar, @NonNull Button secondButton,
      @NonNull Button thirdButton, @NonNull RelativeLayout overlayLayout) {
    this.rootLayout = rootLayout;
    this.imageView = imageView;
    this.firstButton = firstButton;
    this.bottomBar = bottomBar;
    this.secondButton = secondButton;
    this.thirdButton = thirdButton;
    this.overlayLayout = overlayLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static BottomBarBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.bar_image;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.first_button;
      Button firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.bottom_bar;
      BottomBar bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.second_button;
      Button secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.third_button;
      Button thirdButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      id = R.id.overlay_layout;
      RelativeLayout overlayLayout = ViewBindings.findChildViewById(rootView, id);
      if (overlayLayout == null) {
        break missingId;
      }

      // The LinearLayout cast runs after all lookups. A root of another type with a missing child
      // therefore reports the missing id, while a root of another type with every child present
      // throws ClassCastException here.
      return new BottomBarBinding((LinearLayout) rootView, imageView, firstButton, bottomBar,
          secondButton, thirdButton, overlayLayout);
    }
    // For example, if bottom_bar is missing, id holds R.id.bottom_bar and the message names it,
    // even when second_button and later children are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
