/*
 * Binds the three children of the fragment_add_text_generation layout (a BottomBar, a RecyclerView
 * and a title TextView) to final fields. The holder comes either from a freshly inflated tree via
 * inflate or from an existing root via bind. bind checks the views in a fixed order and throws on
 * the first missing one, so a returned holder never has a null field.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.posters.R;
import com.ixlevia.posters.ui.view.BottomBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class AddTextGenerationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomBar bottomBar;

  @NonNull
  public final RecyclerView textsList;

  @NonNull
  public final TextView title;

  private AddTextGenerationBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomBar bottomBar, @NonNull RecyclerView textsList, @NonNull TextView title) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.textsList = textsList;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddTextGenerationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that bind sees the layout root. The optional attach follows
    // and then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_add_text_generation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddTextGenerationBinding bind(@NonNull View rootView) {
    // The first missing view breaks out and is reported by its resource name.
    int id;
    missingId: {
      id = R.id.bottomBar;
      // The cast assumes the view under this ID is a BottomBar; a view of another type fails with
      // ClassCastException rather than with the missing-view error.
      BottomBar bottomBar = (BottomBar) ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.textsList;
      RecyclerView textsList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (textsList == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // rootView itself must be a ConstraintLayout, and this cast is the only check of that, made
      // after every child has been found.
      return new AddTextGenerationBinding((ConstraintLayout) rootView, bottomBar, textsList, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
