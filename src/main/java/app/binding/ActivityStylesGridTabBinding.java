/*
 * Binds the activity_styles_grid_tab layout, a CoordinatorLayout holding an app bar, toolbar, tab
 * layout, view pager, tags list and top and bottom ad areas, to typed fields. inflate creates the
 * root from the layout resource and passes it to bind. bind checks seven IDs in a fixed order and
 * throws NullPointerException naming the first one absent. The bottom ad area is wrapped in a
 * nested LayoutBottomAdBinding, while the other six are stored as the views themselves.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.ixlevia.posters.R;

public final class ActivityStylesGridTabBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  /**
   * A nested binding built from the view with ID bottom_ad_layout; the raw view is not kept as a
   * separate field, so it is reached through this binding.
   */
  @NonNull
  public final LayoutBottomAdBinding bottomAdLayout;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final RecyclerView tagsList;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final RelativeLayout topAdLayout;

  private ActivityStylesGridTabBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull LayoutBottomAdBinding bottomAdLayout,
      @NonNull ViewPager pager, @NonNull TabLayout tabLayout, @NonNull RecyclerView tagsList,
      @NonNull Toolbar toolbar, @NonNull RelativeLayout topAdLayout) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bottomAdLayout = bottomAdLayout;
    this.pager = pager;
    this.tabLayout = tabLayout;
    this.tagsList = tagsList;
    this.toolbar = toolbar;
    this.topAdLayout = topAdLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStylesGridTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStylesGridTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout's root rather than the parent, which
    // bind needs. Attaching, when requested, happens on the next lines.
    View root = inflater.inflate(R.layout.activity_styles_grid_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStylesGridTabBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this order: appbar, bottom_ad_layout, pager, tab_layout, tagsList, toolbar,
    // top_ad_layout. Because the block exits at the first null, only one ID is ever reported. If
    // both pager and toolbar are absent, the message names pager.
    missingId: {
      id = R.id.appbar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bottom_ad_layout;
      View bottomAdLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomAdLayout == null) {
        break missingId;
      }
      // The nested binding is created only after the null check, so it never receives null. It
      // runs before the remaining lookups, so any failure it raises comes before a later missing
      // view could be reported.
      LayoutBottomAdBinding binding_bottomAdLayout = LayoutBottomAdBinding.bind(bottomAdLayout);

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tagsList;
      RecyclerView tagsList = ViewBindings.findChildViewById(rootView, id);
      if (tagsList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.top_ad_layout;
      RelativeLayout topAdLayout = ViewBindings.findChildViewById(rootView, id);
      if (topAdLayout == null) {
        break missingId;
      }

      // Requires the root to be a CoordinatorLayout; otherwise the cast throws ClassCastException.
      return new ActivityStylesGridTabBinding((CoordinatorLayout) rootView, appBar,
          binding_bottomAdLayout, pager, tabLayout, tagsList, toolbar, topAdLayout);
    }
    // Reached only through a break. getResourceName turns the integer ID left in id into a
    // readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
