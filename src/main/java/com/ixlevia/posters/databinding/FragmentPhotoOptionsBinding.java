/*
 * Binds the photo options layout to typed fields: a horizontal scroll view and nine ImageTextView
 * option buttons, from gallery through segmentation. inflate builds the view tree from
 * fragment_photo_options and passes its root to bind, and bind also works on a view inflated
 * elsewhere. bind resolves each view in a fixed order and throws naming the first missing id, so a
 * binding object exists only when all ten child views were found.
 */
package com.ixlevia.posters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.photostudio.visual.components.ImageTextView;
import com.ixlevia.posters.R;

/**
 * Binding for fragment_photo_options: the photo layer's option buttons in a horizontal scroll above the child screens.
 */
public final class FragmentPhotoOptionsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The buttons are looked up through rootView, not through this scroll view, so they are found
   * wherever they sit below the root.
   */
  @NonNull
  public final HorizontalScrollView scrollView;

  @NonNull
  public final ImageTextView gallery;

  @NonNull
  public final ImageTextView tune;

  @NonNull
  public final ImageTextView filters;

  @NonNull
  public final ImageTextView shadow;

  @NonNull
  public final ImageTextView rotate;

  @NonNull
  public final ImageTextView alignHorizontal;

  @NonNull
  public final ImageTextView alignVertical;

  @NonNull
  public final ImageTextView shiftMenu;

  @NonNull
  public final ImageTextView segmentation;

  private FragmentPhotoOptionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull HorizontalScrollView scrollView, @NonNull ImageTextView gallery,
      @NonNull ImageTextView tune, @NonNull ImageTextView filters, @NonNull ImageTextView shadow,
      @NonNull ImageTextView rotate, @NonNull ImageTextView alignHorizontal,
      @NonNull ImageTextView alignVertical, @NonNull ImageTextView shiftMenu,
      @NonNull ImageTextView segmentation) {
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.gallery = gallery;
    this.tune = tune;
    this.filters = filters;
    this.shadow = shadow;
    this.rotate = rotate;
    this.alignHorizontal = alignHorizontal;
    this.alignVertical = alignVertical;
    this.shiftMenu = shiftMenu;
    this.segmentation = segmentation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // The root is stored privately and returned here typed as ConstraintLayout, the type bind
    // casts to.
    return rootView;
  }

  @NonNull
  public static FragmentPhotoOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters to the root. With attachToParent true, the root
    // is added by addView, and parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_photo_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoOptionsBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id before searching, so breaking out keeps the id of the first view not
    // found; later ids are never checked in that case.
    missingId: {
      id = R.id.scroll_view;
      HorizontalScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.gallery;
      ImageTextView gallery = ViewBindings.findChildViewById(rootView, id);
      if (gallery == null) {
        break missingId;
      }

      id = R.id.tune;
      ImageTextView tune = ViewBindings.findChildViewById(rootView, id);
      if (tune == null) {
        break missingId;
      }

      id = R.id.filters;
      ImageTextView filters = ViewBindings.findChildViewById(rootView, id);
      if (filters == null) {
        break missingId;
      }

      id = R.id.shadow;
      ImageTextView shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.rotate;
      ImageTextView rotate = ViewBindings.findChildViewById(rootView, id);
      if (rotate == null) {
        break missingId;
      }

      id = R.id.align_horizontal;
      ImageTextView alignHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (alignHorizontal == null) {
        break missingId;
      }

      id = R.id.align_vertical;
      ImageTextView alignVertical = ViewBindings.findChildViewById(rootView, id);
      if (alignVertical == null) {
        break missingId;
      }

      id = R.id.shift_menu;
      ImageTextView shiftMenu = ViewBindings.findChildViewById(rootView, id);
      if (shiftMenu == null) {
        break missingId;
      }

      // Example: if segmentation is the only view missing, nine lookups succeed, this tenth one
      // breaks, and the message names the segmentation id.
      id = R.id.segmentation;
      ImageTextView segmentation = ViewBindings.findChildViewById(rootView, id);
      if (segmentation == null) {
        break missingId;
      }

      // The cast to ConstraintLayout throws ClassCastException for any other root type; the views
      // found above are passed in constructor order.
      return new FragmentPhotoOptionsBinding((ConstraintLayout) rootView, scrollView, gallery, tune,
          filters, shadow, rotate, alignHorizontal, alignVertical, shiftMenu, segmentation);
    }
    // getResourceName gives the full package:id/name string used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
