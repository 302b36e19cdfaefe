/*
 * Binds a ConstraintLayout-rooted layout with a divider, a RecyclerView and a DragListView, and
 * can inflate that layout itself. inflate builds the view tree from R.layout.drag_list, optionally
 * adds it to a parent, then passes it to bind. bind resolves the three children or throws.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.woxthebox.draglistview.DragListView;

import com.ixlevia.posters.R;

public final class DragListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootLayout;

  @NonNull
  public final RecyclerView listView;

  @NonNull
  public final View dividerView;

  @NonNull
  public final DragListView dragList;

  private DragListBinding(@NonNull ConstraintLayout rootLayout, @NonNull View dividerView,
      @NonNull RecyclerView listView, @NonNull DragListView dragList) {
    this.rootLayout = rootLayout;
    this.listView = listView;
    this.dividerView = dividerView;
    this.dragList = dragList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static DragListBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.divider_view;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.list_view;
      RecyclerView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.drag_list;
      DragListView dragList = ViewBindings.findChildViewById(rootView, id);
      if (dragList == null) {
        break missingId;
      }

      return new DragListBinding((ConstraintLayout) rootView, dividerView, listView, dragList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static DragListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params for the root
    // from the parent without adding it. The add happens below, only on request.
    View root = inflater.inflate(R.layout.drag_list, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a layout missing a required child throws after its root has
    // already been attached.
    return bind(root);
  }
}
