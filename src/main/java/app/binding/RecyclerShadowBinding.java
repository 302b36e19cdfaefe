/*
 * Pairs a RecyclerView with a ShadowView under a ConstraintLayout root. It adds inflate, which
 * builds the view tree from R.layout.fragment_other_styles and binds it in one call. inflate
 * inflates, optionally attaches the result to the parent, and then hands the new root to bind.
 * bind resolves recycler and shadow or throws naming the one it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.posters.R;
import com.ixlevia.posters.ui.view.ShadowView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RecyclerShadowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final ShadowView shadow;

  private RecyclerShadowBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recycler, @NonNull ShadowView shadow) {
    this.rootView = rootView;
    this.recycler = recycler;
    this.shadow = shadow;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @SuppressWarnings("ParameterNotNullable")
  @NonNull
  public static RecyclerShadowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.shadow;
      ShadowView shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      return new RecyclerShadowBinding((ConstraintLayout) rootView, recycler, shadow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @SuppressWarnings("ParameterNotNullable")
  @NonNull
  public static RecyclerShadowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the new root itself rather than the parent. A non-null
    // parent still supplies the layout params. The view is then attached by hand.
    View root = inflater.inflate(R.layout.fragment_other_styles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so when attachToParent is true a layout missing a child throws
    // while its root is already added to the parent.
    return bind(root);
  }
}
