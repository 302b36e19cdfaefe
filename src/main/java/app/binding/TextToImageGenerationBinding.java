/*
 * Binds the fragment_text_to_image_generation layout: inflate builds it and passes the root to
 * bind, which finds the BottomBar and the title TextView by id and wraps them with the
 * ConstraintLayout root. A binding is returned only when both are found. Otherwise the first
 * missing id, checking bottomBar before title, is named in a NullPointerException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;
import com.ixlevia.posters.ui.view.BottomBar;

public final class TextToImageGenerationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomBar bottomBar;

  @NonNull
  public final TextView title;

  private TextToImageGenerationBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomBar bottomBar, @NonNull TextView title) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TextToImageGenerationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so layout params come from parent without adding the view. It is added
    // below only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_text_to_image_generation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextToImageGenerationBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it identifies the view that was not found.
    int id;
    // Leaving this block means the view with the current id is missing.
    missingId: {
      id = R.id.bottomBar;
      BottomBar bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // This cast, made after both lookups, throws ClassCastException if the root is not a
      // ConstraintLayout.
      return new TextToImageGenerationBinding((ConstraintLayout) rootView, bottomBar, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
