/*
 * Binds the activity_search layout: a text input with back and remove buttons, a results
 * RecyclerView with a no-result text, a top line, and an ad area wrapped as a nested
 * NativeAdStubBinding. bind checks the eight children in field order and casts each to its
 * declared type. It builds the binding only when all are present, so every public field is
 * non-null once construction succeeds. A missing child stops the checks at the first absent id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class SearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final NativeAdStubBinding bottomAdLayout;

  @NonNull
  public final TextView noResultText;

  @NonNull
  public final ImageView removeButton;

  @NonNull
  public final ConstraintLayout stylesFragmentLayout;

  @NonNull
  public final RecyclerView stylesList;

  @NonNull
  public final EditText textInput;

  @NonNull
  public final View topLine;

  private SearchBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView backButton,
      @NonNull NativeAdStubBinding bottomAdLayout, @NonNull TextView noResultText,
      @NonNull ImageView removeButton, @NonNull ConstraintLayout stylesFragmentLayout,
      @NonNull RecyclerView stylesList, @NonNull EditText textInput, @NonNull View topLine) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.bottomAdLayout = bottomAdLayout;
    this.noResultText = noResultText;
    this.removeButton = removeButton;
    this.stylesFragmentLayout = stylesFragmentLayout;
    this.stylesList = stylesList;
    this.textInput = textInput;
    this.topLine = topLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The root is inflated unattached and attached afterwards only on request, so bind sees the
    // layout root itself. Passing attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.backButton;
      ImageView backButton = (ImageView) ViewBindings.findChildViewById(rootView, R.id.backButton);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bottom_ad_layout;
      // Fetched as a plain View because the field holds the NativeAdStubBinding made from it, not
      // the view itself; callers reach the ad views through bottomAdLayout.
      View bottomAdLayout = ViewBindings.findChildViewById(rootView, R.id.bottom_ad_layout);
      if (bottomAdLayout == null) {
        break missingId;
      }
      NativeAdStubBinding binding_bottomAdLayout = NativeAdStubBinding.bind(bottomAdLayout);

      id = R.id.noResultText;
      TextView noResultText = (TextView) ViewBindings.findChildViewById(rootView, R.id.noResultText);
      if (noResultText == null) {
        break missingId;
      }

      id = R.id.removeButton;
      ImageView removeButton = (ImageView) ViewBindings.findChildViewById(rootView, R.id.removeButton);
      if (removeButton == null) {
        break missingId;
      }

      id = R.id.stylesFragmentLayout;
      // stylesFragmentLayout is a ConstraintLayout found by id among the root's descendants; the
      // root itself is reached only through getRoot.
      ConstraintLayout stylesFragmentLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, R.id.stylesFragmentLayout);
      if (stylesFragmentLayout == null) {
        break missingId;
      }

      id = R.id.stylesList;
      RecyclerView stylesList = (RecyclerView) ViewBindings.findChildViewById(rootView, R.id.stylesList);
      if (stylesList == null) {
        break missingId;
      }

      id = R.id.textInput;
      EditText textInput = (EditText) ViewBindings.findChildViewById(rootView, R.id.textInput);
      if (textInput == null) {
        break missingId;
      }

      id = R.id.topLine;
      // topLine is kept as a plain View, so any view type with this id is accepted and no cast can
      // fail for it.
      View topLine = ViewBindings.findChildViewById(rootView, R.id.topLine);
      if (topLine == null) {
        break missingId;
      }

      return new SearchBinding((ConstraintLayout) rootView, backButton, binding_bottomAdLayout,
          noResultText, removeButton, stylesFragmentLayout, stylesList, textInput, topLine);
    }
    // If, for example, textInput is absent, id still holds R.id.textInput, and the message reads
    // Missing required view with ID: followed by a name of the form package:id/textInput.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
