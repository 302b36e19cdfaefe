/*
 * Wraps an inflated layout whose root is a ConstraintLayout and exposes its core ViewPager and
 * TabLayout as final fields fixed at construction. Instances come only from bind, because the
 * constructor is private. Bind checks each view for null first, so every field a caller reads is
 * non-null.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixlevia.posters.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CorePagerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ViewPager corePager;

  @NonNull
  public final TabLayout coreTabLayout;

  private CorePagerBinding(@NonNull ConstraintLayout rootView, @NonNull ViewPager corePager,
      @NonNull TabLayout coreTabLayout) {
    this.rootView = rootView;
    this.corePager = corePager;
    this.coreTabLayout = coreTabLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @SuppressWarnings("ParameterNotNullable")
  @NonNull
  public static CorePagerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The pager is looked up first, so when both views are absent the exception reports
      // core_pager.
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

      return new CorePagerBinding((ConstraintLayout) rootView, corePager, coreTabLayout);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message. An id
    // unknown to the resources would throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
