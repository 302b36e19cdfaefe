/*
 * Binds a panel with a BottomBar, a RelativeLayout, a RecyclerView, a LinearLayout and two seek
 * bars, each seek bar paired with an icon, all under a ConstraintLayout root. bind resolves the
 * eight child ids in order and exits to a NullPointerException at the first one missing. The root
 * itself is exposed twice: through getRoot and through the public container field, which hold the
 * same object.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.posters.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ScrollBarsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomBar bottomBar;

  @NonNull
  public final RelativeLayout bottomLayout;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Not a child lookup: bind fills this field with the root view, so container and getRoot return
   * one instance.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final AppCompatSeekBar scrollBar1;

  @NonNull
  public final AppCompatImageView scrollBar1Icon;

  @NonNull
  public final AppCompatSeekBar scrollBar2;

  @NonNull
  public final AppCompatImageView scrollBar2Icon;

  @NonNull
  public final LinearLayout scrollBarsLayout;

  private ScrollBarsBinding(@NonNull ConstraintLayout rootView, @NonNull BottomBar bottomBar,
      @NonNull RelativeLayout bottomLayout, @NonNull RecyclerView recyclerView,
      @NonNull ConstraintLayout container, @NonNull AppCompatSeekBar scrollBar1,
      @NonNull AppCompatImageView scrollBar1Icon, @NonNull AppCompatSeekBar scrollBar2,
      @NonNull AppCompatImageView scrollBar2Icon, @NonNull LinearLayout scrollBarsLayout) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.bottomLayout = bottomLayout;
    this.recyclerView = recyclerView;
    this.container = container;
    this.scrollBar1 = scrollBar1;
    this.scrollBar1Icon = scrollBar1Icon;
    this.scrollBar2 = scrollBar2;
    this.scrollBar2Icon = scrollBar2Icon;
    this.scrollBarsLayout = scrollBarsLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @SuppressWarnings("ParameterNotNullable")
  @NonNull
  public static ScrollBarsBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup so that, after a break, it names the view that failed.
    missingId: {
      id = R.id.bottom_bar;
      BottomBar bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.bottom_layout;
      RelativeLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is cast here, midway through the lookups. A root that is not a ConstraintLayout
      // therefore throws ClassCastException before the seek bars and icons are searched. The same
      // reference is later passed as both rootView and container.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // Each seek bar is looked up just before its icon, so when a bar and its icon are both
      // absent, the bar's id is the one reported.
      id = R.id.scroll_bar_1;
      AppCompatSeekBar scrollBar1 = ViewBindings.findChildViewById(rootView, id);
      if (scrollBar1 == null) {
        break missingId;
      }

      id = R.id.scroll_bar_1_icon;
      AppCompatImageView scrollBar1Icon = ViewBindings.findChildViewById(rootView, id);
      if (scrollBar1Icon == null) {
        break missingId;
      }

      id = R.id.scroll_bar_2;
      AppCompatSeekBar scrollBar2 = ViewBindings.findChildViewById(rootView, id);
      if (scrollBar2 == null) {
        break missingId;
      }

      id = R.id.scroll_bar_2_icon;
      AppCompatImageView scrollBar2Icon = ViewBindings.findChildViewById(rootView, id);
      if (scrollBar2Icon == null) {
        break missingId;
      }

      id = R.id.scroll_bars_layout;
      LinearLayout scrollBarsLayout = ViewBindings.findChildViewById(rootView, id);
      if (scrollBarsLayout == null) {
        break missingId;
      }

      return new ScrollBarsBinding(container, bottomBar, bottomLayout, recyclerView, container,
          scrollBar1, scrollBar1Icon, scrollBar2, scrollBar2Icon, scrollBarsLayout);
    }
    // Only the first missing view is reported. Adding it and binding again may expose the next
    // missing view further down the chain.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
