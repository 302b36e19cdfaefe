/*
 * Collects the views of a duration panel: a LinearLayout, two TextViews and six AppCompatImageView
 * controls, all found under a ConstraintLayout root. bind resolves the eight child ids one after
 * another against that root. The first missing id ends the chain and becomes the subject of a
 * NullPointerException. Callers then read the public final fields directly and get the root back
 * through getRoot.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixlevia.posters.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Implements ViewBinding so generic code can treat it like any other binding and reach the root
 * through getRoot.
 */
public final class DurationControlsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every lookup searches from the root, so this class does not decide whether the image views sit
   * inside buttonsLayout; that is left to the layout.
   */
  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final TextView durationText;

  @NonNull
  public final TextView durationValueText;

  @NonNull
  public final AppCompatImageView minus;

  @NonNull
  public final AppCompatImageView multiplyFourfold;

  @NonNull
  public final AppCompatImageView multiplyTwice;

  @NonNull
  public final AppCompatImageView plus;

  @NonNull
  public final AppCompatImageView reset;

  /**
   * Private so that instances can only be produced by bind after every view has been found.
   */
  private DurationControlsBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout buttonsLayout, @NonNull TextView durationText,
      @NonNull TextView durationValueText, @NonNull AppCompatImageView minus,
      @NonNull AppCompatImageView multiplyFourfold, @NonNull AppCompatImageView multiplyTwice,
      @NonNull AppCompatImageView plus, @NonNull AppCompatImageView reset) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.durationText = durationText;
    this.durationValueText = durationValueText;
    this.minus = minus;
    this.multiplyFourfold = multiplyFourfold;
    this.multiplyTwice = multiplyTwice;
    this.plus = plus;
    this.reset = reset;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @SuppressWarnings("ParameterNotNullable")
  @NonNull
  public static DurationControlsBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup overwrites id before searching, so on failure id names exactly the view that was
    // not found. Of the eight lookups, only the first absent one is ever reported.
    missingId: {
      id = R.id.buttons_layout;
      // The generic result is cast to the declared type on assignment. A view with this id but a
      // different class therefore throws ClassCastException rather than yielding null.
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.duration_text_view;
      TextView durationText = ViewBindings.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }

      id = R.id.duration_value_text_view;
      TextView durationValueText = ViewBindings.findChildViewById(rootView, id);
      if (durationValueText == null) {
        break missingId;
      }

      id = R.id.minus;
      AppCompatImageView minus = ViewBindings.findChildViewById(rootView, id);
      if (minus == null) {
        break missingId;
      }

      id = R.id.multiply_fourfold;
      AppCompatImageView multiplyFourfold = ViewBindings.findChildViewById(rootView, id);
      if (multiplyFourfold == null) {
        break missingId;
      }

      id = R.id.multiply_twice;
      AppCompatImageView multiplyTwice = ViewBindings.findChildViewById(rootView, id);
      if (multiplyTwice == null) {
        break missingId;
      }

      id = R.id.plus;
      AppCompatImageView plus = ViewBindings.findChildViewById(rootView, id);
      if (plus == null) {
        break missingId;
      }

      id = R.id.reset;
      AppCompatImageView reset = ViewBindings.findChildViewById(rootView, id);
      if (reset == null) {
        break missingId;
      }

      return new DurationControlsBinding((ConstraintLayout) rootView, buttonsLayout, durationText,
          durationValueText, minus, multiplyFourfold, multiplyTwice, plus, reset);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
