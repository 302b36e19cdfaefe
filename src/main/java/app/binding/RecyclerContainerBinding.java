/*
 * Binds a layout with a BottomBar, a RecyclerView and a FrameLayout named as the list's container,
 * all under a ConstraintLayout root. bind looks the three up from the root in that order, so the
 * lookups do not depend on which view nests inside which. The first id that comes back null goes
 * into a NullPointerException message. Otherwise all three views go to the private constructor.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.posters.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RecyclerContainerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomBar bottomBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final FrameLayout recyclerViewContainer;

  private RecyclerContainerBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomBar bottomBar, @NonNull RecyclerView recyclerView,
      @NonNull FrameLayout recyclerViewContainer) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.recyclerView = recyclerView;
    this.recyclerViewContainer = recyclerViewContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @SuppressWarnings("ParameterNotNullable")
  @NonNull
  public static RecyclerContainerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bottom_bar;
      BottomBar bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The container is checked last, so a layout missing both the recycler and its container
      // reports recycler_view.
      id = R.id.recycler_view_container;
      FrameLayout recyclerViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewContainer == null) {
        break missingId;
      }

      return new RecyclerContainerBinding((ConstraintLayout) rootView, bottomBar, recyclerView,
          recyclerViewContainer);
    }
    // Reached only by a break, never by falling through, because the block ends in a return.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
