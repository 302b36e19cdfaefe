/*
 * Binds the activity_layers_menu layout so callers reach its app bar and drag list as fields
 * instead of repeated id lookups. Both inflate forms inflate the layout detached and pass its root
 * to bind. bind finds each required child in a fixed order and throws on the first one absent.
 * getRoot returns the LinearLayout root, which the caller sets as content or adds to a parent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixlevia.posters.R;
import com.woxthebox.draglistview.DragListView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class LayersMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarBinding appbar;

  @NonNull
  public final DragListView layersList;

  private LayersMenuBinding(@NonNull LinearLayout rootView, @NonNull AppBarBinding appbar,
      @NonNull DragListView layersList) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.layersList = layersList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayersMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayersMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so bind always receives this layout's own root rather than the
    // parent. When attachToParent is true the root is added by hand, and a null parent then throws
    // a NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_layers_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayersMenuBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.appbar;
      View appbar = ViewBindings.findChildViewById(rootView, R.id.appbar);
      if (appbar == null) {
        break missingId;
      }
      AppBarBinding binding_appbar = AppBarBinding.bind(appbar);

      id = R.id.layersList;
      DragListView layersList = (DragListView) ViewBindings.findChildViewById(rootView, R.id.layersList);
      if (layersList == null) {
        break missingId;
      }

      // The root is cast only after both children are found, so a layout whose root is not a
      // LinearLayout fails here with a ClassCastException rather than the missing-view error.
      return new LayersMenuBinding((LinearLayout) rootView, binding_appbar, layersList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
