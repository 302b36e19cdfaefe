/*
 * Holds typed references to the add-tag screen's views, made either by inflating fragment_add_tag
 * or by binding an existing root. bind looks up nine children in a fixed order and stops at the
 * first one missing, throwing with its resource name. The error area is wrapped by
 * ErrorLayoutBinding, so its message and retry button are reached through errorLayout. All
 * references are final and set once in the private constructor, so a binding exists only when
 * every view was found.
 */
package com.ixlevia.pixabay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

/**
 * Binding for fragment_add_tag: search field, results and the apply button of the add-tag screen.
 */
public final class FragmentAddTagBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final EditText searchEditText;

  @NonNull
  public final ImageView searchViewClearButton;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * This is a nested binding rather than a View; its own getRoot gives the error container.
   */
  @NonNull
  public final ErrorLayoutBinding errorLayout;

  @NonNull
  public final Button applyButton;

  @NonNull
  public final FrameLayout pixabayLogoBottom;

  private FragmentAddTagBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout contentLayout, @NonNull ImageView backButton,
      @NonNull EditText searchEditText, @NonNull ImageView searchViewClearButton,
      @NonNull RecyclerView recyclerView, @NonNull ProgressBar progressBar,
      @NonNull ErrorLayoutBinding errorLayout, @NonNull Button applyButton,
      @NonNull FrameLayout pixabayLogoBottom) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.backButton = backButton;
    this.searchEditText = searchEditText;
    this.searchViewClearButton = searchViewClearButton;
    this.recyclerView = recyclerView;
    this.progressBar = progressBar;
    this.errorLayout = errorLayout;
    this.applyButton = applyButton;
    this.pixabayLogoBottom = pixabayLogoBottom;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root is not attached and gets no layout parameters from a parent.
   */
  @NonNull
  public static FragmentAddTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root take its layout parameters from
    // parent. addView below does the attach, and when attachToParent is true, parent must not be
    // null.
    View root = inflater.inflate(R.layout.fragment_add_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddTagBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go through ViewBindings.findChildViewById, which searches rootView's descendants but
    // not rootView itself. On a null result, the break skips to the throw with id still set to
    // that view's id.
    missingId: {
      id = R.id.content_layout;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.search_edit_text;
      EditText searchEditText = ViewBindings.findChildViewById(rootView, id);
      if (searchEditText == null) {
        break missingId;
      }

      id = R.id.search_view_clear_button;
      ImageView searchViewClearButton = ViewBindings.findChildViewById(rootView, id);
      if (searchViewClearButton == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.error_layout;
      View errorLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorLayout == null) {
        break missingId;
      }
      // ErrorLayoutBinding.bind may throw on its own for a missing error_text or retry_button. It
      // runs before apply_button is checked, so such a failure is reported ahead of any later
      // missing view.
      ErrorLayoutBinding binding_errorLayout = ErrorLayoutBinding.bind(errorLayout);

      id = R.id.apply_button;
      Button applyButton = ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.pixabay_logo_bottom;
      FrameLayout pixabayLogoBottom = ViewBindings.findChildViewById(rootView, id);
      if (pixabayLogoBottom == null) {
        break missingId;
      }

      return new FragmentAddTagBinding((ConstraintLayout) rootView, contentLayout, backButton,
          searchEditText, searchViewClearButton, recyclerView, progressBar, binding_errorLayout,
          applyButton, pixabayLogoBottom);
    }
    // Example: if only search_edit_text is absent, the first two lookups pass and the third
    // breaks. id then holds R.id.search_edit_text, and the message ends with its full name in
    // package:id/search_edit_text form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
