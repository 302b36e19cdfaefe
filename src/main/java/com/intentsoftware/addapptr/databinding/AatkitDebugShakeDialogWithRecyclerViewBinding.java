/*
 * Gives typed, final access to the views of the aatkit_debug_shake_dialog_with_recycler_view
 * layout, whose root is a LinearLayout holding three ConstraintLayouts, three ImageViews, three
 * TextViews and a RecyclerView. Both inflate overloads load that layout and pass its root to bind.
 * bind looks each view up by id and calls the private constructor only once all ten are present,
 * so bind is the only way to get an instance. Fields never change after construction, and getRoot
 * returns the root that bind received. A missing view ends binding with a NullPointerException
 * naming its id.
 */
package com.intentsoftware.addapptr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.posters.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class AatkitDebugShakeDialogWithRecyclerViewBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout; it is kept private and reached only through
   * getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView appLogoCenter;

  @NonNull
  public final ImageView appLogoLeft;

  @NonNull
  public final ImageView appLogoRight;

  @NonNull
  public final TextView headerCenter;

  @NonNull
  public final TextView headerLeft;

  @NonNull
  public final TextView headerRight;

  @NonNull
  public final ConstraintLayout logoCenter;

  @NonNull
  public final ConstraintLayout logoLeft;

  @NonNull
  public final ConstraintLayout logoRight;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Private, so instances come only from bind, after each of the ten lookups has returned
   * non-null.
   */
  private AatkitDebugShakeDialogWithRecyclerViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView appLogoCenter, @NonNull ImageView appLogoLeft,
      @NonNull ImageView appLogoRight, @NonNull TextView headerCenter, @NonNull TextView headerLeft,
      @NonNull TextView headerRight, @NonNull ConstraintLayout logoCenter,
      @NonNull ConstraintLayout logoLeft, @NonNull ConstraintLayout logoRight,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.appLogoCenter = appLogoCenter;
    this.appLogoLeft = appLogoLeft;
    this.appLogoRight = appLogoRight;
    this.headerCenter = headerCenter;
    this.headerLeft = headerLeft;
    this.headerRight = headerRight;
    this.logoCenter = logoCenter;
    this.logoLeft = logoLeft;
    this.logoRight = logoRight;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. Without a parent, LayoutInflater cannot build
   * layout params for the root, so its layout_ attributes go unused until the caller adds it
   * somewhere.
   */
  @NonNull
  public static AatkitDebugShakeDialogWithRecyclerViewBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AatkitDebugShakeDialogWithRecyclerViewBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the call returns the inflated root itself rather than
    // parent, while a non-null parent still lets the inflater create matching layout params.
    View root = inflater.inflate(R.layout.aatkit_debug_shake_dialog_with_recycler_view, parent, false);
    // When true, parent must be non-null, because addView is called on it directly. The view is
    // added before bind runs, so if bind throws, the root stays in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the required views in field order and reports the first one for which findChildViewById returns
   * null. A view of the wrong type throws ClassCastException, not NullPointerException.
   */
  @NonNull
  public static AatkitDebugShakeDialogWithRecyclerViewBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still held in "id".
    int id;
    // Control leaves this block either by the return at its end or by a break, so the lines after
    // it run only for a missing view.
    missingId: {
      id = R.id.app_logo_center;
      ImageView appLogoCenter = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (appLogoCenter == null) {
        break missingId;
      }

      id = R.id.app_logo_left;
      ImageView appLogoLeft = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (appLogoLeft == null) {
        break missingId;
      }

      id = R.id.app_logo_right;
      ImageView appLogoRight = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (appLogoRight == null) {
        break missingId;
      }

      id = R.id.header_center;
      TextView headerCenter = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (headerCenter == null) {
        break missingId;
      }

      id = R.id.header_left;
      TextView headerLeft = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (headerLeft == null) {
        break missingId;
      }

      id = R.id.header_right;
      TextView headerRight = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (headerRight == null) {
        break missingId;
      }

      id = R.id.logo_center;
      ConstraintLayout logoCenter = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (logoCenter == null) {
        break missingId;
      }

      id = R.id.logo_left;
      ConstraintLayout logoLeft = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (logoLeft == null) {
        break missingId;
      }

      id = R.id.logo_right;
      ConstraintLayout logoRight = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (logoRight == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups, so a root that is not a LinearLayout throws
      // ClassCastException even when every child exists.
      return new AatkitDebugShakeDialogWithRecyclerViewBinding((LinearLayout) rootView,
          appLogoCenter, appLogoLeft, appLogoRight, headerCenter, headerLeft, headerRight,
          logoCenter, logoLeft, logoRight, recyclerView);
    }
    // getResourceName turns the int id into a full name of the form package:id/entry. If
    // header_left was the failing lookup, the entry is header_left, and the five views found
    // before it are discarded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
