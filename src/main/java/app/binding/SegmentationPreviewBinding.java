/*
 * Binds the fragment_segmentation_preview layout: a title, a close button, positive and negative
 * buttons, two PhotoViews for the preview and its overlay, and a TransparentBackgroundView grid.
 * inflate builds the root detached and passes it to bind. bind resolves the seven children in
 * field order and casts each to its declared type. The binding is created only when all are found,
 * and the root is cast to ConstraintLayout last.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.chrisbanes.photoview.PhotoView;
import com.ixlevia.posters.R;
import com.ixlevia.posters.ui.view.TransparentBackgroundView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class SegmentationPreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView closeButton;

  @NonNull
  public final TransparentBackgroundView grid;

  @NonNull
  public final AppCompatButton negativeButton;

  @NonNull
  public final PhotoView overlayPreview;

  @NonNull
  public final AppCompatButton positiveButton;

  @NonNull
  public final PhotoView preview;

  @NonNull
  public final AppCompatTextView title;

  private SegmentationPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView closeButton, @NonNull TransparentBackgroundView grid,
      @NonNull AppCompatButton negativeButton, @NonNull PhotoView overlayPreview,
      @NonNull AppCompatButton positiveButton, @NonNull PhotoView preview,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.grid = grid;
    this.negativeButton = negativeButton;
    this.overlayPreview = overlayPreview;
    this.positiveButton = positiveButton;
    this.preview = preview;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SegmentationPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to the addView below so bind receives this layout's root. Passing
    // attachToParent true with a null parent throws a NullPointerException there.
    View root = inflater.inflate(R.layout.fragment_segmentation_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SegmentationPreviewBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.btn_close;
      // Resource ids and field names differ here: btn_close fills closeButton, and later
      // negative_btn and positive_btn fill negativeButton and positiveButton. Search by the id
      // name when editing the layout.
      AppCompatImageView closeButton = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.btn_close);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.grid;
      TransparentBackgroundView grid = (TransparentBackgroundView) ViewBindings.findChildViewById(rootView, R.id.grid);
      if (grid == null) {
        break missingId;
      }

      id = R.id.negative_btn;
      AppCompatButton negativeButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, R.id.negative_btn);
      if (negativeButton == null) {
        break missingId;
      }

      id = R.id.overlayPreview;
      // overlayPreview and preview are both PhotoViews and are told apart only by id. A layout
      // that swaps the two ids still binds, with the fields crossed.
      PhotoView overlayPreview = (PhotoView) ViewBindings.findChildViewById(rootView, R.id.overlayPreview);
      if (overlayPreview == null) {
        break missingId;
      }

      id = R.id.positive_btn;
      AppCompatButton positiveButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, R.id.positive_btn);
      if (positiveButton == null) {
        break missingId;
      }

      id = R.id.preview;
      PhotoView preview = (PhotoView) ViewBindings.findChildViewById(rootView, R.id.preview);
      if (preview == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.title);
      if (title == null) {
        break missingId;
      }

      // The two AppCompatButton arguments share a type, as do the two PhotoView arguments, so
      // their order here is what keeps each field on its view.
      return new SegmentationPreviewBinding((ConstraintLayout) rootView, closeButton, grid,
          negativeButton, overlayPreview, positiveButton, preview, title);
    }
    // For example, with both grid and title absent, the checks stop at grid, so the message ends
    // in a name of the form package:id/grid.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
