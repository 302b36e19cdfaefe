/*
 * Wraps an inflated pixabay_gallery layout so callers reach its chip group through a typed field
 * instead of a lookup. Both inflate overloads end in bind. bind finds the chip group by id and
 * throws when it is absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.ixlevia.posters.R;

/**
 * Binding for pixabay_gallery: the tag chips above the gallery's child screens.
 */
public final class PixabayGalleryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ChipGroup chipGroupTag;

  private PixabayGalleryBinding(@NonNull ConstraintLayout rootView,
      @NonNull ChipGroup chipGroupTag) {
    this.rootView = rootView;
    this.chipGroupTag = chipGroupTag;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PixabayGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PixabayGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching and added afterwards. With attach true,
    // LayoutInflater would return the parent rather than the inflated root, and bind would then
    // run on the wrong view. Passing attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.pixabay_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PixabayGalleryBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets a failed lookup break out to the shared error below, while a
    // successful lookup returns from inside the block.
    missingId: {
      id = R.id.chip_group_tag;
      ChipGroup chipGroupTag = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupTag == null) {
        break missingId;
      }

      // The root is cast without a check, so a root that is not a ConstraintLayout throws
      // ClassCastException.
      return new PixabayGalleryBinding((ConstraintLayout) rootView, chipGroupTag);
    }
    // The numeric id is turned into its full resource name so the exception message names the view
    // that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
