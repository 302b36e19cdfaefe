/*
 * Binds the fragment_style_new_size_dialog layout to typed fields: a ConstraintLayout holding two
 * radio buttons, a preview image, a title and two buttons. Callers use the three-argument inflate,
 * which inflates without attaching and adds the root to the parent only when asked, then hands it
 * to bind. bind checks six IDs in declaration order and throws NullPointerException naming the
 * first one missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class FragmentStyleNewSizeDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * centerType and widthType are independent references. Nothing in this class groups them or
   * keeps one unchecked when the other is checked.
   */
  @NonNull
  public final RadioButton centerType;

  @NonNull
  public final Button changeButton;

  @NonNull
  public final ImageView preview;

  @NonNull
  public final TextView title;

  @NonNull
  public final Button useButton;

  @NonNull
  public final RadioButton widthType;

  private FragmentStyleNewSizeDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull RadioButton centerType, @NonNull Button changeButton, @NonNull ImageView preview,
      @NonNull TextView title, @NonNull Button useButton, @NonNull RadioButton widthType) {
    this.rootView = rootView;
    this.centerType = centerType;
    this.changeButton = changeButton;
    this.preview = preview;
    this.title = title;
    this.useButton = useButton;
    this.widthType = widthType;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStyleNewSizeDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the dialog layout's root, which bind needs; the
    // optional addView below is what attaches it.
    View root = inflater.inflate(R.layout.fragment_style_new_size_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStyleNewSizeDialogBinding bind(@NonNull View rootView) {
    int id;
    // Order is centerType, changeButton, preview, title, useButton, widthType. If only title and
    // widthType are missing, the exception reports title, because the block is left at the first
    // null.
    missingId: {
      id = R.id.centerType;
      RadioButton centerType = ViewBindings.findChildViewById(rootView, id);
      if (centerType == null) {
        break missingId;
      }

      id = R.id.changeButton;
      Button changeButton = ViewBindings.findChildViewById(rootView, id);
      if (changeButton == null) {
        break missingId;
      }

      id = R.id.preview;
      ImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.useButton;
      Button useButton = ViewBindings.findChildViewById(rootView, id);
      if (useButton == null) {
        break missingId;
      }

      id = R.id.widthType;
      RadioButton widthType = ViewBindings.findChildViewById(rootView, id);
      if (widthType == null) {
        break missingId;
      }

      // Requires a ConstraintLayout root; otherwise the cast throws before any object is returned.
      return new FragmentStyleNewSizeDialogBinding((ConstraintLayout) rootView, centerType,
          changeButton, preview, title, useButton, widthType);
    }
    // getResourceName converts the failed ID into its resource name so the message identifies the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
