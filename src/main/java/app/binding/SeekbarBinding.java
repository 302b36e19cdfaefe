/*
 * Binds the fragment_seekbar layout: a SeekBar with apply and remove buttons and a ShadowView.
 * Only the three-argument inflate exists, and it inflates the layout detached before calling bind.
 * bind resolves seekbar, seekbar_apply_btn, seekbar_remove_btn and shadow in that order, which
 * differs from the field order. The constructor takes its arguments in field order.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixlevia.posters.R;
import com.ixlevia.posters.ui.view.ShadowView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class SeekbarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView applyButton;

  @NonNull
  public final ImageView removeButton;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final ShadowView shadow;

  private SeekbarBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView applyButton,
      @NonNull ImageView removeButton, @NonNull SeekBar seekBar, @NonNull ShadowView shadow) {
    this.rootView = rootView;
    this.applyButton = applyButton;
    this.removeButton = removeButton;
    this.seekBar = seekBar;
    this.shadow = shadow;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SeekbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // bind always gets the layout's own root because the inflater never attaches. addView attaches
    // it afterwards and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_seekbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SeekbarBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.seekbar;
      // Checked first, so if both seekbar and shadow are absent the error names seekbar, not
      // shadow.
      SeekBar seekBar = (SeekBar) ViewBindings.findChildViewById(rootView, R.id.seekbar);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.seekbar_apply_btn;
      ImageView applyButton = (ImageView) ViewBindings.findChildViewById(rootView, R.id.seekbar_apply_btn);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.seekbar_remove_btn;
      ImageView removeButton = (ImageView) ViewBindings.findChildViewById(rootView, R.id.seekbar_remove_btn);
      if (removeButton == null) {
        break missingId;
      }

      id = R.id.shadow;
      ShadowView shadow = (ShadowView) ViewBindings.findChildViewById(rootView, R.id.shadow);
      if (shadow == null) {
        break missingId;
      }

      // Arguments follow the constructor order applyButton, removeButton, seekBar, shadow, not the
      // lookup order. Swapping the two ImageView arguments would still compile but would cross the
      // buttons.
      return new SeekbarBinding((ConstraintLayout) rootView, applyButton, removeButton, seekBar,
          shadow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
