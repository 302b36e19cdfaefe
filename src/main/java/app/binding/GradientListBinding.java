/*
 * Gives typed access to a BottomBar and a RecyclerView that sit under a ConstraintLayout root.
 * bind finds both by id and checks each for null in turn. It builds the binding only when both
 * exist and otherwise throws naming the absent id.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.posters.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class GradientListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomBar bottomBar;

  @NonNull
  public final RecyclerView gradientList;

  private GradientListBinding(@NonNull ConstraintLayout rootView, @NonNull BottomBar bottomBar,
      @NonNull RecyclerView gradientList) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.gradientList = gradientList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @SuppressWarnings("ParameterNotNullable")
  @NonNull
  public static GradientListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // These ids are camelCase, unlike the bottom_bar id that RecyclerContainerBinding looks up.
      // The two bindings therefore resolve different ids and cannot both bind the same layout
      // unless it carries both names.
      id = R.id.bottomBar;
      BottomBar bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.gradientList;
      RecyclerView gradientList = ViewBindings.findChildViewById(rootView, id);
      if (gradientList == null) {
        break missingId;
      }

      return new GradientListBinding((ConstraintLayout) rootView, bottomBar, gradientList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
