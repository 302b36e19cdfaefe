/*
 * Binds a smaller duration layout holding two TextViews and three AppCompatImageView controls
 * under a ConstraintLayout root. bind searches the root for the five ids in field order and stops
 * at the first one that is absent. It reports that id by resource name in a NullPointerException.
 * When all five are present it returns an instance whose fields never change.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixlevia.posters.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Uses the same five ids as the matching fields of DurationControlsBinding but looks up neither
 * buttons_layout, minus nor plus, so a layout lacking those views still binds here.
 */
public final class DurationEditorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView durationText;

  @NonNull
  public final TextView durationValueText;

  @NonNull
  public final AppCompatImageView multiplyFourfold;

  @NonNull
  public final AppCompatImageView multiplyTwice;

  @NonNull
  public final AppCompatImageView reset;

  private DurationEditorBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView durationText, @NonNull TextView durationValueText,
      @NonNull AppCompatImageView multiplyFourfold, @NonNull AppCompatImageView multiplyTwice,
      @NonNull AppCompatImageView reset) {
    this.rootView = rootView;
    this.durationText = durationText;
    this.durationValueText = durationValueText;
    this.multiplyFourfold = multiplyFourfold;
    this.multiplyTwice = multiplyTwice;
    this.reset = reset;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @SuppressWarnings("ParameterNotNullable")
  @NonNull
  public static DurationEditorBinding bind(@NonNull View rootView) {
    int id;
    // A break from inside this block skips the constructor call and lands on the error path below,
    // with id still set.
    missingId: {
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

      id = R.id.reset;
      AppCompatImageView reset = ViewBindings.findChildViewById(rootView, id);
      if (reset == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a missing child is reported before a
      // wrongly typed root would be.
      return new DurationEditorBinding((ConstraintLayout) rootView, durationText,
          durationValueText, multiplyFourfold, multiplyTwice, reset);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
