/*
 * Binds the activity_style_generation layout to typed references. inflate builds the view tree
 * from the layout resource and hands its root to bind. bind looks up the app bar and the fragment
 * container by ID and builds the object only when both are found. The app bar view is wrapped in
 * its own AppBarBinding, so its children are reached through that nested object, not through
 * fields here.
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

public final class ActivityStyleGenerationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarBinding appBar;

  @NonNull
  public final FrameLayout fragmentLayout;

  private ActivityStyleGenerationBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarBinding appBar, @NonNull FrameLayout fragmentLayout) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.fragmentLayout = fragmentLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStyleGenerationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStyleGenerationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. A parent, when given, only supplies layout parameters, and
    // attaching happens separately below, so bind always receives the layout's own root and not
    // the parent.
    View root = inflater.inflate(R.layout.activity_style_generation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStyleGenerationBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so when the block is left it still holds the ID that
    // failed. For example, if appbar is found but fragmentLayout is not, the exception names the
    // fragmentLayout resource.
    missingId: {
      id = R.id.appbar;
      View appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }
      AppBarBinding binding_appBar = AppBarBinding.bind(appbar);

      id = R.id.fragmentLayout;
      FrameLayout fragmentLayout = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLayout == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other root type fails with
      // ClassCastException instead of the missing-view error.
      return new ActivityStyleGenerationBinding((ConstraintLayout) rootView, binding_appBar,
          fragmentLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
