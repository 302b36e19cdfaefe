/*
 * Binds the activity_tags layout to a bottom ad area and a fragment container. inflate creates the
 * root from the layout resource and passes it to bind. bind finds both children by ID, wraps the
 * ad area in LayoutBottomAdBinding and returns the combined object. It throws NullPointerException
 * naming whichever ID is missing first.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class ActivityTagsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Nested binding over the view found with ID bottom_ad_layout, not the view itself.
   */
  @NonNull
  public final LayoutBottomAdBinding bottomAdLayout;

  @NonNull
  public final FrameLayout fragmentLayout;

  private ActivityTagsBinding(@NonNull ConstraintLayout rootView,
      @NonNull LayoutBottomAdBinding bottomAdLayout, @NonNull FrameLayout fragmentLayout) {
    this.rootView = rootView;
    this.bottomAdLayout = bottomAdLayout;
    this.fragmentLayout = fragmentLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTagsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTagsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so the root of activity_tags, not the parent, is what bind
    // receives.
    View root = inflater.inflate(R.layout.activity_tags, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTagsBinding bind(@NonNull View rootView) {
    int id;
    // bottom_ad_layout is checked before fragmentLayout. If both are missing, only
    // bottom_ad_layout appears in the exception.
    missingId: {
      id = R.id.bottom_ad_layout;
      View bottomAdLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomAdLayout == null) {
        break missingId;
      }
      LayoutBottomAdBinding binding_bottomAdLayout = LayoutBottomAdBinding.bind(bottomAdLayout);

      id = R.id.fragmentLayout;
      FrameLayout fragmentLayout = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLayout == null) {
        break missingId;
      }

      // Requires a ConstraintLayout root; any other type fails at this cast.
      return new ActivityTagsBinding((ConstraintLayout) rootView, binding_bottomAdLayout,
          fragmentLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
