/*
 * Binds the fragment_style_generation layout to its generate button and styles list. Only the
 * three-argument inflate is offered, so callers always state a parent and whether to attach. The
 * inflated root goes through bind, which requires both IDs and otherwise throws
 * NullPointerException naming the first one missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class FragmentStyleGenerationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button generateButton;

  @NonNull
  public final RecyclerView stylesList;

  private FragmentStyleGenerationBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button generateButton, @NonNull RecyclerView stylesList) {
    this.rootView = rootView;
    this.generateButton = generateButton;
    this.stylesList = stylesList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStyleGenerationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. Attaching is a separate step, so bind
    // always gets the layout root even when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_style_generation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStyleGenerationBinding bind(@NonNull View rootView) {
    int id;
    // generateButton is looked up before stylesList, and id keeps whichever lookup failed. With
    // both missing, the message names generateButton.
    missingId: {
      id = R.id.generateButton;
      Button generateButton = ViewBindings.findChildViewById(rootView, id);
      if (generateButton == null) {
        break missingId;
      }

      id = R.id.stylesList;
      RecyclerView stylesList = ViewBindings.findChildViewById(rootView, id);
      if (stylesList == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new FragmentStyleGenerationBinding((ConstraintLayout) rootView, generateButton,
          stylesList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
