/*
 * Wraps an inflated action-list layout whose root is a ConstraintLayout and exposes its button,
 * check box, list, title and footer as typed final fields. The static bind call is the only way to
 * build an instance. It resolves every child by id; callers then read the public fields and pass
 * getRoot to whatever displays the view. An instance only holds references and does no work after
 * construction.
 */
package ui.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class ActionListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootLayout;

  @NonNull
  public final AppCompatButton actionButton;

  @NonNull
  public final AppCompatCheckBox checkBox;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final RelativeLayout footerLayout;

  /**
   * Parameters are positional and in a different order from the field declarations, so bind must
   * pass the views in exactly this order.
   */
  private ActionListBinding(@NonNull ConstraintLayout rootLayout,
      @NonNull AppCompatButton actionButton, @NonNull AppCompatCheckBox checkBox,
      @NonNull ConstraintLayout contentLayout, @NonNull RecyclerView recyclerView,
      @NonNull RelativeLayout footerLayout, @NonNull TextView titleView) {
    this.rootLayout = rootLayout;
    this.actionButton = actionButton;
    this.checkBox = checkBox;
    this.recyclerView = recyclerView;
    this.contentLayout = contentLayout;
    this.titleView = titleView;
    this.footerLayout = footerLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static ActionListBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.list_action_button;
      AppCompatButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.check_box;
      AppCompatCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      // The root serves as contentLayout because findChildViewById skips the view it starts from.
      // The cast throws ClassCastException if the root is not a ConstraintLayout. It runs before
      // the list lookup, so such a root fails here even when later children are also missing.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      id = R.id.action_recycler;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.footer_layout;
      RelativeLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.list_title;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      return new ActionListBinding((ConstraintLayout) rootView, actionButton, checkBox, contentLayout, recyclerView, footerLayout, titleView);
    }
    // id still holds the last id set before the break, for example R.id.check_box when the check
    // box is absent. getResourceName turns it into a readable package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
