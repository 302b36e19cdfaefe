/*
 * Binds the imageText layout, a FrameLayout holding a leading icon, two text views and a trailing
 * icon. Only the three-argument inflate is offered, so a caller must pass a parent or pass null
 * explicitly; bind then resolves the four children in order and either returns all of them or
 * throws naming the first missing id.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class ImageTextBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageView iconStart;

  @NonNull
  public final TextView primaryText;

  @NonNull
  public final TextView secondaryText;

  @NonNull
  public final AppCompatImageView iconEnd;

  private ImageTextBinding(@NonNull FrameLayout rootView, @NonNull AppCompatImageView iconStart,
      @NonNull TextView primaryText, @NonNull TextView secondaryText,
      @NonNull AppCompatImageView iconEnd) {
    this.rootView = rootView;
    this.iconStart = iconStart;
    this.primaryText = primaryText;
    this.secondaryText = secondaryText;
    this.iconEnd = iconEnd;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With attachToParent false the root is returned detached; with true the parent must be
   * non-null, because addView is called on it.
   */
  @NonNull
  public static ImageTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.imageText, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageTextBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets every failed lookup share one throw; id records which lookup ran
    // last.
    missingId: {
      id = R.id.iconStart;
      AppCompatImageView iconStart = ViewBindings.findChildViewById(rootView, id);
      if (iconStart == null) {
        break missingId;
      }

      id = R.id.primaryText;
      TextView primaryText = ViewBindings.findChildViewById(rootView, id);
      if (primaryText == null) {
        break missingId;
      }

      id = R.id.secondaryText;
      TextView secondaryText = ViewBindings.findChildViewById(rootView, id);
      if (secondaryText == null) {
        break missingId;
      }

      id = R.id.iconEnd;
      AppCompatImageView iconEnd = ViewBindings.findChildViewById(rootView, id);
      if (iconEnd == null) {
        break missingId;
      }

      // Casts the root to FrameLayout, the type getRoot promises.
      return new ImageTextBinding((FrameLayout) rootView, iconStart, primaryText, secondaryText,
          iconEnd);
    }
    // For a missing secondaryText, for instance, id holds R.id.secondaryText and the message
    // carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
