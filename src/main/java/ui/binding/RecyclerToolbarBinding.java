/*
 * Binds the recyclerToolbar layout: a ConstraintLayout root with an app bar, a toolbar, a
 * RelativeLayout container and a RecyclerView. Both inflate overloads end in bind, which finds the
 * four children in order and returns a binding only when all are present; otherwise it throws with
 * the resource name of the first missing id.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import com.ixlevia.posters.R;

public final class RecyclerToolbarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  /**
   * Looked up under recyclerList, not list, so it differs from the list id used in
   * ListPanelBinding and RecyclerPanelBinding.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final RelativeLayout container;

  private RecyclerToolbarBinding(@NonNull ConstraintLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull RecyclerView list, @NonNull Toolbar toolbar, @NonNull RelativeLayout container) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.list = list;
    this.toolbar = toolbar;
    this.container = container;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and added afterwards only if attachToParent is true, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.recyclerToolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerToolbarBinding bind(@NonNull View rootView) {
    int id;
    // Each assignment to id comes before its search so that a break leaves id pointing at the
    // child that was not found.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.recyclerList;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.container;
      RelativeLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast even when all four children exist.
      return new RecyclerToolbarBinding((ConstraintLayout) rootView, appBar, list, toolbar,
          container);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
