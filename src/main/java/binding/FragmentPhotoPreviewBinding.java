/*
 * Binds the fragment_photo_preview layout the same way: inflate hands the new root to bind, which
 * checks nine children in the order of the fields and returns a binding only when all of them are
 * found. Fields are final and set once in the private constructor.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.ixlevia.posters.R;

/**
 * Binding for fragment_photo_preview: the photo, its cut-out over a transparency grid, and the choice buttons.
 */
public final class FragmentPhotoPreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView closeButton;

  @NonNull
  public final AppCompatTextView suggestionTitle;

  @NonNull
  public final AppCompatTextView suggestionSubtitle;

  /**
   * Typed as a plain View, so any view class in the layout under this id passes the lookup.
   */
  @NonNull
  public final View grid;

  /**
   * preview and overlayPreview are separate PhotoView instances; nothing here links their zoom or
   * pan.
   */
  @NonNull
  public final PhotoView preview;

  @NonNull
  public final PhotoView overlayPreview;

  /**
   * The binding only exposes this checkbox; reading or storing its state is left to the caller.
   */
  @NonNull
  public final AppCompatCheckBox doNotShowAgain;

  @NonNull
  public final AppCompatButton applyButton;

  @NonNull
  public final AppCompatButton laterButton;

  /**
   * The private constructor only stores references; bind is the one place that creates a binding.
   */
  private FragmentPhotoPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView closeButton, @NonNull AppCompatTextView suggestionTitle,
      @NonNull AppCompatTextView suggestionSubtitle, @NonNull View grid, @NonNull PhotoView preview,
      @NonNull PhotoView overlayPreview, @NonNull AppCompatCheckBox doNotShowAgain,
      @NonNull AppCompatButton applyButton, @NonNull AppCompatButton laterButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.suggestionTitle = suggestionTitle;
    this.suggestionSubtitle = suggestionSubtitle;
    this.grid = grid;
    this.preview = preview;
    this.overlayPreview = overlayPreview;
    this.doNotShowAgain = doNotShowAgain;
    this.applyButton = applyButton;
    this.laterButton = laterButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhotoPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, with the parent used only for layout parameters; attachToParent then
    // adds the root itself, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_photo_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoPreviewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and stop at the first miss; id is updated before each one, so the
    // thrown message names exactly that view.
    missingId: {
      id = R.id.close_button;
      AppCompatImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.suggestion_title;
      AppCompatTextView suggestionTitle = ViewBindings.findChildViewById(rootView, id);
      if (suggestionTitle == null) {
        break missingId;
      }

      id = R.id.suggestion_subtitle;
      AppCompatTextView suggestionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (suggestionSubtitle == null) {
        break missingId;
      }

      id = R.id.grid;
      View grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.preview;
      PhotoView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.overlay_preview;
      PhotoView overlayPreview = ViewBindings.findChildViewById(rootView, id);
      if (overlayPreview == null) {
        break missingId;
      }

      id = R.id.do_not_show_again;
      AppCompatCheckBox doNotShowAgain = ViewBindings.findChildViewById(rootView, id);
      if (doNotShowAgain == null) {
        break missingId;
      }

      id = R.id.apply_button;
      AppCompatButton applyButton = ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.later_button;
      AppCompatButton laterButton = ViewBindings.findChildViewById(rootView, id);
      if (laterButton == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; the root is cast to ConstraintLayout, the
      // layout's expected root type.
      return new FragmentPhotoPreviewBinding((ConstraintLayout) rootView, closeButton,
          suggestionTitle, suggestionSubtitle, grid, preview, overlayPreview, doNotShowAgain,
          applyButton, laterButton);
    }
    // The NullPointerException carries the resource name, so a layout missing any of these ids
    // fails at bind time rather than later at first use.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
