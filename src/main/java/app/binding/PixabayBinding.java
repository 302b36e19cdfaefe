/*
 * Binds the activity_pixabay layout, exposing its app bar as a nested AppBarBinding plus a
 * fragment container and a logo image. The inflate forms inflate the layout detached and call
 * bind. bind looks up appbar, fragmentContainer and pixabayLogo in that order and throws naming
 * the first one not found. The binding holds only these references and no other state.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixlevia.posters.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PixabayBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarBinding appbar;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView pixabayLogo;

  private PixabayBinding(@NonNull ConstraintLayout rootView, @NonNull AppBarBinding appbar,
      @NonNull FrameLayout fragmentContainer, @NonNull ImageView pixabayLogo) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.fragmentContainer = fragmentContainer;
    this.pixabayLogo = pixabayLogo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PixabayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PixabayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps the returned view as this layout's root, so bind
    // can cast it. The optional addView then attaches it, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_pixabay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PixabayBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.appbar;
      View appbar = ViewBindings.findChildViewById(rootView, R.id.appbar);
      if (appbar == null) {
        break missingId;
      }
      // The app bar is bound as a nested binding, so callers reach its children through appbar
      // rather than through this class.
      AppBarBinding binding_appbar = AppBarBinding.bind(appbar);

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.fragmentContainer);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.pixabayLogo;
      ImageView pixabayLogo = (ImageView) ViewBindings.findChildViewById(rootView, R.id.pixabayLogo);
      if (pixabayLogo == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout passes every lookup and fails only at this cast,
      // with a ClassCastException.
      return new PixabayBinding((ConstraintLayout) rootView, binding_appbar, fragmentContainer,
          pixabayLogo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
