/*
 * Binds a layout whose root is a RelativeLayout and exposes the ViewStub found under it with id
 * native_ad_layout. bind returns a binding only when that stub is found; otherwise it throws a
 * NullPointerException carrying the id's resource name.
 */
package app.binding;

import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class NativeAdStubBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ViewStub nativeAdStub;

  private NativeAdStubBinding(@NonNull RelativeLayout rootView, @NonNull ViewStub nativeAdStub) {
    this.rootView = rootView;
    this.nativeAdStub = nativeAdStub;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NativeAdStubBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block means the view with the current id is missing.
    missingId: {
      id = R.id.native_ad_layout;
      ViewStub nativeAdStub = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdStub == null) {
        break missingId;
      }

      // The root cast comes after the lookup, so a missing stub is reported before a wrong root
      // type would be.
      return new NativeAdStubBinding((RelativeLayout) rootView, nativeAdStub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
