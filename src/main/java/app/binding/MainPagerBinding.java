/*
 * Binds an already-inflated view tree to its bottom bar, pager, tab layout and logo image. There
 * is no inflate here, so the view must be produced elsewhere before bind is called. bind looks up
 * four IDs in order and throws NullPointerException naming the first missing one; otherwise it
 * builds the object.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.posters.R;

public final class MainPagerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomBar bottomBar;

  @NonNull
  public final ViewPager corePager;

  @NonNull
  public final TabLayout coreTabLayout;

  @NonNull
  public final ImageView pixabayLogo;

  /**
   * Same object as rootView. getRoot() and this field both return that one ConstraintLayout, so
   * changes through either affect the same view.
   */
  @NonNull
  public final ConstraintLayout container;

  private MainPagerBinding(@NonNull ConstraintLayout rootView, @NonNull BottomBar bottomBar,
      @NonNull ViewPager corePager, @NonNull TabLayout coreTabLayout,
      @NonNull ImageView pixabayLogo, @NonNull ConstraintLayout container) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.corePager = corePager;
    this.coreTabLayout = coreTabLayout;
    this.pixabayLogo = pixabayLogo;
    this.container = container;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainPagerBinding bind(@NonNull View rootView) {
    int id;
    // Order is bottom_bar, core_pager, core_tab_layout, pixabayLogo; id holds the first one not
    // found when the block is left. No lookup is made for the container, because it is the root.
    missingId: {
      id = R.id.bottom_bar;
      BottomBar bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.core_pager;
      ViewPager corePager = ViewBindings.findChildViewById(rootView, id);
      if (corePager == null) {
        break missingId;
      }

      id = R.id.core_tab_layout;
      TabLayout coreTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (coreTabLayout == null) {
        break missingId;
      }

      id = R.id.pixabayLogo;
      ImageView pixabayLogo = ViewBindings.findChildViewById(rootView, id);
      if (pixabayLogo == null) {
        break missingId;
      }

      // The root view itself is also exposed as the container
      ConstraintLayout container = (ConstraintLayout) rootView;
      // The cast is done once and passed twice, for the root and the container. A root that is not
      // a ConstraintLayout fails with ClassCastException, not the missing-view error.
      return new MainPagerBinding(container, bottomBar, corePager, coreTabLayout, pixabayLogo,
          container);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
