/*
 * Gives typed access to the bottom ad container and the ViewStub inside it. Unlike the other
 * bindings it offers only the three-argument inflate, which builds the layout and passes its root
 * to bind; bind requires the stub and throws naming it when absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

/**
 * Binding for layout_bottom_ad, the bottom ad container: a RelativeLayout whose stub the native ad
 * is inflated into.
 */
public final class LayoutBottomAdBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holds the stub itself; after ViewStub.inflate replaces it in the hierarchy, this field still
   * points at the stub, not the inflated ad.
   */
  @NonNull
  public final ViewStub nativeAdLayout;

  private LayoutBottomAdBinding(@NonNull RelativeLayout rootView, @NonNull ViewStub nativeAdLayout) {
    this.rootView = rootView;
    this.nativeAdLayout = nativeAdLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBottomAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_bottom_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBottomAdBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.native_ad_layout;
      ViewStub nativeAdLayout = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdLayout == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, the type getRoot returns.
      return new LayoutBottomAdBinding((RelativeLayout) rootView, nativeAdLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
