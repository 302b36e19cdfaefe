/*
 * Binds ten child views of the dialog_fragment_style_dimensions layout, plus a second reference to
 * the root. The children are a dimensions list, width and height inputs, lock, swap, close and
 * create controls, two titles and a divider. inflate builds the tree detached, optionally adds it
 * to parent, and passes the root to bind. bind fills the fields in a fixed order and throws naming
 * the first missing ID, so every field of a returned holder is non-null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.posters.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DimensionsDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView dimensionsRecycler;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final Button createButton;

  @NonNull
  public final TextView dimensionsTitle;

  @NonNull
  public final EditText heightEdit;

  /**
   * Typed as plain View, so any View subclass can stand under this ID and no cast is made for it.
   */
  @NonNull
  public final View dividerLine;

  @NonNull
  public final ImageView lockDimensionsButton;

  /**
   * Refers to the same object as rootView and getRoot; it is not a separate child lookup.
   */
  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final TextView setDimensionsTitle;

  @NonNull
  public final ImageView swapDimensionsButton;

  @NonNull
  public final EditText widthEdit;

  /**
   * Parameters are positional and several share a type (three ImageViews, two EditTexts, two
   * TextViews). A swapped pair would still compile, so the call in bind must keep this order.
   */
  private DimensionsDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView dimensionsRecycler, @NonNull ImageView closeButton,
      @NonNull Button createButton, @NonNull TextView dimensionsTitle,
      @NonNull EditText heightEdit, @NonNull View dividerLine,
      @NonNull ImageView lockDimensionsButton, @NonNull ConstraintLayout contentLayout,
      @NonNull TextView setDimensionsTitle, @NonNull ImageView swapDimensionsButton,
      @NonNull EditText widthEdit) {
    this.rootView = rootView;
    this.dimensionsRecycler = dimensionsRecycler;
    this.closeButton = closeButton;
    this.createButton = createButton;
    this.dimensionsTitle = dimensionsTitle;
    this.heightEdit = heightEdit;
    this.dividerLine = dividerLine;
    this.lockDimensionsButton = lockDimensionsButton;
    this.contentLayout = contentLayout;
    this.setDimensionsTitle = setDimensionsTitle;
    this.swapDimensionsButton = swapDimensionsButton;
    this.widthEdit = widthEdit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DimensionsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_fragment_style_dimensions, parent, false);
    // attachToParent true needs a non-null parent, otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DimensionsDialogBinding bind(@NonNull View rootView) {
    // The first missing view breaks out and is reported by its resource name.
    int id;
    missingId: {
      // Field names do not match the IDs: dimensionsRecycler comes from all_dimensions_recycler,
      // closeButton from close_btn, and so on. The R.id constant alone decides which view each
      // field gets.
      id = R.id.all_dimensions_recycler;
      RecyclerView dimensionsRecycler = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (dimensionsRecycler == null) {
        break missingId;
      }

      id = R.id.close_btn;
      ImageView closeButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.create_btn;
      Button createButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (createButton == null) {
        break missingId;
      }

      id = R.id.dimensions_title;
      TextView dimensionsTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (dimensionsTitle == null) {
        break missingId;
      }

      id = R.id.height_edit;
      EditText heightEdit = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (heightEdit == null) {
        break missingId;
      }

      id = R.id.lineView;
      // findChildViewById already returns View, so unlike its neighbours this lookup needs no cast
      // and cannot fail on type.
      View dividerLine = ViewBindings.findChildViewById(rootView, id);
      if (dividerLine == null) {
        break missingId;
      }

      id = R.id.lock_dimensions_btn;
      ImageView lockDimensionsButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (lockDimensionsButton == null) {
        break missingId;
      }

      // This cast sits between lookups. A root that is not a ConstraintLayout throws
      // ClassCastException here, before set_dimensions_title, swap_dimensions_btn and width_edit
      // are checked, so a later missing view is then never reported.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      id = R.id.set_dimensions_title;
      TextView setDimensionsTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (setDimensionsTitle == null) {
        break missingId;
      }

      id = R.id.swap_dimensions_btn;
      ImageView swapDimensionsButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (swapDimensionsButton == null) {
        break missingId;
      }

      id = R.id.width_edit;
      EditText widthEdit = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (widthEdit == null) {
        break missingId;
      }

      // The root is cast again here and passed both as rootView and as contentLayout, so the two
      // fields hold the same reference.
      return new DimensionsDialogBinding((ConstraintLayout) rootView, dimensionsRecycler,
          closeButton, createButton, dimensionsTitle, heightEdit, dividerLine,
          lockDimensionsButton, contentLayout, setDimensionsTitle, swapDimensionsButton,
          widthEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
