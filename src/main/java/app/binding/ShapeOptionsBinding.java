/*
 * Binds the fragment_shape_options layout, whose root is a HorizontalScrollView. Below the root
 * sit a ConstraintLayout, seven ImageTextView options for alignment, rotation, border, color,
 * corner and shift, and a ShadowView. inflate builds the root detached and hands it to bind, which
 * looks up nine children by id in field order and throws on the first one absent. The scrollView
 * field is not looked up but taken from the root itself, so scrollView and getRoot return the same
 * object.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixlevia.photostudio.visual.components.ImageTextView;
import com.ixlevia.posters.R;
import com.ixlevia.posters.ui.view.ShadowView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ShapeOptionsBinding implements ViewBinding {
  @NonNull
  private final HorizontalScrollView rootView;

  @NonNull
  public final ImageTextView alignHorizontal;

  @NonNull
  public final ImageTextView alignVertical;

  @NonNull
  public final ConstraintLayout rootConstraint;

  @NonNull
  public final ImageTextView rotate;

  @NonNull
  public final HorizontalScrollView scrollView;

  @NonNull
  public final ShadowView shadow;

  @NonNull
  public final ImageTextView shapeBorder;

  @NonNull
  public final ImageTextView shapeColor;

  @NonNull
  public final ImageTextView shapeCorner;

  @NonNull
  public final ImageTextView shiftMenu;

  private ShapeOptionsBinding(@NonNull HorizontalScrollView rootView,
      @NonNull ImageTextView alignHorizontal, @NonNull ImageTextView alignVertical,
      @NonNull ConstraintLayout rootConstraint, @NonNull ImageTextView rotate,
      @NonNull HorizontalScrollView scrollView, @NonNull ShadowView shadow,
      @NonNull ImageTextView shapeBorder, @NonNull ImageTextView shapeColor,
      @NonNull ImageTextView shapeCorner, @NonNull ImageTextView shiftMenu) {
    this.rootView = rootView;
    this.alignHorizontal = alignHorizontal;
    this.alignVertical = alignVertical;
    this.rootConstraint = rootConstraint;
    this.rotate = rotate;
    this.scrollView = scrollView;
    this.shadow = shadow;
    this.shapeBorder = shapeBorder;
    this.shapeColor = shapeColor;
    this.shapeCorner = shapeCorner;
    this.shiftMenu = shiftMenu;
  }

  @Override
  @NonNull
  public HorizontalScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ShapeOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so the HorizontalScrollView root is what bind casts. Passing
    // attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_shape_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShapeOptionsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.align_horizontal;
      ImageTextView alignHorizontal = (ImageTextView) ViewBindings.findChildViewById(rootView, R.id.align_horizontal);
      if (alignHorizontal == null) {
        break missingId;
      }

      id = R.id.align_vertical;
      ImageTextView alignVertical = (ImageTextView) ViewBindings.findChildViewById(rootView, R.id.align_vertical);
      if (alignVertical == null) {
        break missingId;
      }

      id = R.id.root_constraint;
      // rootConstraint is found by id below the scroll root, so it is a different view from the
      // one getRoot returns.
      ConstraintLayout rootConstraint = (ConstraintLayout) ViewBindings.findChildViewById(rootView, R.id.root_constraint);
      if (rootConstraint == null) {
        break missingId;
      }

      id = R.id.rotate;
      ImageTextView rotate = (ImageTextView) ViewBindings.findChildViewById(rootView, R.id.rotate);
      if (rotate == null) {
        break missingId;
      }

      // The root itself is the scroll view, so no id is checked here. A root of another type
      // throws a ClassCastException at this cast, before shadow and the shape options are looked
      // up.
      HorizontalScrollView scrollView = (HorizontalScrollView) rootView;

      id = R.id.shadow;
      // ShadowView is cast like the others, so any other view type under the shadow id throws a
      // ClassCastException here.
      ShadowView shadow = (ShadowView) ViewBindings.findChildViewById(rootView, R.id.shadow);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.shape_border;
      ImageTextView shapeBorder = (ImageTextView) ViewBindings.findChildViewById(rootView, R.id.shape_border);
      if (shapeBorder == null) {
        break missingId;
      }

      id = R.id.shape_color;
      ImageTextView shapeColor = (ImageTextView) ViewBindings.findChildViewById(rootView, R.id.shape_color);
      if (shapeColor == null) {
        break missingId;
      }

      id = R.id.shape_corner;
      ImageTextView shapeCorner = (ImageTextView) ViewBindings.findChildViewById(rootView, R.id.shape_corner);
      if (shapeCorner == null) {
        break missingId;
      }

      id = R.id.shift_menu;
      ImageTextView shiftMenu = (ImageTextView) ViewBindings.findChildViewById(rootView, R.id.shift_menu);
      if (shiftMenu == null) {
        break missingId;
      }

      // The first two view arguments are the same object, cast twice from rootView, so the private
      // rootView and the public scrollView always match.
      return new ShapeOptionsBinding((HorizontalScrollView) rootView, alignHorizontal, alignVertical,
          rootConstraint, rotate, scrollView, shadow, shapeBorder, shapeColor, shapeCorner,
          shiftMenu);
    }
    // For example, with shape_color and shift_menu both absent, the checks stop at shape_color and
    // the message ends in a name of the form package:id/shape_color.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
