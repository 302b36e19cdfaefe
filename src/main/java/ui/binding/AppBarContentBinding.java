/*
 * Binds a layout with three RoundedFrameLayout cards, a LinearLayout row, a ConstraintLayout, a
 * fragment container and an optional AppBarLayout to typed fields. bind resolves each child under
 * the given root. It leaves the app bar null when absent and throws for any other missing child.
 * The root is kept as a plain View and never cast, so bind accepts a root of any class.
 */
package ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.ixlevia.photostudio.visual.layouts.RoundedFrameLayout;

import com.ixlevia.posters.R;

public final class AppBarContentBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Null when the bound layout has no view with id app_bar, so callers must check it before use.
   */
  @Nullable
  public final AppBarLayout appBarLayout;

  @NonNull
  public final LinearLayout actionsRow;

  @NonNull
  public final RoundedFrameLayout secondaryCard;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final ConstraintLayout mainContent;

  @NonNull
  public final RoundedFrameLayout tertiaryCard;

  @NonNull
  public final RoundedFrameLayout primaryCard;

  /**
   * Three parameters share the RoundedFrameLayout type, so swapping arguments in bind would still
   * compile but attach the wrong cards.
   */
  private AppBarContentBinding(@NonNull View rootView, @Nullable AppBarLayout appBarLayout,
      @NonNull RoundedFrameLayout primaryCard, @NonNull RoundedFrameLayout secondaryCard,
      @NonNull RoundedFrameLayout tertiaryCard, @NonNull LinearLayout actionsRow,
      @NonNull ConstraintLayout mainContent, @NonNull FragmentContainerView fragmentContainer) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.actionsRow = actionsRow;
    this.secondaryCard = secondaryCard;
    this.fragmentContainer = fragmentContainer;
    this.mainContent = mainContent;
    this.tertiaryCard = tertiaryCard;
    this.primaryCard = primaryCard;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static AppBarContentBinding bind(@NonNull View rootView) {
    // The app bar is optional; each other child is required and the first missing one is reported below.
    int id;
    missingId: {
      // This step assigns no id and has no break, so a missing app bar is never reported. id is
      // first set on the next step. Every break must follow an assignment, or the getResourceName
      // call would read an unassigned variable and fail to compile.
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, R.id.app_bar);

      id = R.id.btn_cancel;
      // primaryCard is the view with id btn_cancel, secondaryCard is btn_erase and tertiaryCard is
      // btn_save; the field names do not follow the ids.
      RoundedFrameLayout primaryCard = ViewBindings.findChildViewById(rootView, id);
      if (primaryCard == null) {
        break missingId;
      }

      id = R.id.btn_erase;
      RoundedFrameLayout secondaryCard = ViewBindings.findChildViewById(rootView, id);
      if (secondaryCard == null) {
        break missingId;
      }

      id = R.id.btn_save;
      RoundedFrameLayout tertiaryCard = ViewBindings.findChildViewById(rootView, id);
      if (tertiaryCard == null) {
        break missingId;
      }

      id = R.id.buttons;
      LinearLayout actionsRow = ViewBindings.findChildViewById(rootView, id);
      if (actionsRow == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      return new AppBarContentBinding(rootView, appBarLayout, primaryCard, secondaryCard,
          tertiaryCard, actionsRow, mainContent, fragmentContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
