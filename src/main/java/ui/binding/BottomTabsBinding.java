/*
 * Binds the bottomTabs layout to typed view references: inflate builds the view tree and hands its
 * root to bind, which looks up six required children by id and packs them into a holder whose
 * fields never change. If any child is absent, bind throws instead of returning a partly filled
 * binding, so every public field is non-null once an instance exists. The layout's root must be a
 * ConstraintLayout, because bind casts it.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.ixlevia.photostudio.visual.components.BottomBar;

import com.ixlevia.posters.R;

public final class BottomTabsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final BottomBar bottomBar;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ViewPager pager;

  /**
   * Private so that instances come only from bind, after every lookup has succeeded.
   */
  private BottomTabsBinding(@NonNull ConstraintLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull BottomBar bottomBar, @NonNull TabLayout tabs, @NonNull Toolbar toolbar,
      @NonNull RelativeLayout container, @NonNull ViewPager pager) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bottomBar = bottomBar;
    this.tabs = tabs;
    this.toolbar = toolbar;
    this.container = container;
    this.pager = pager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomTabsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent, so the returned root is detached and gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but with attachToParent false lets the inflater build layout
    // params from the parent without adding the view; the add happens just below, so with
    // attachToParent true the parent must be non-null or addView fails.
    View root = inflater.inflate(R.layout.bottomTabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomTabsBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so breaking out of this labelled block leaves id
    // naming the first child that was not found; for example, if appBar and bottomBar are found
    // but tabs is not, the exception names the tabs id and toolbar, container and pager are never
    // searched.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      BottomBar bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.container;
      RelativeLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      return new BottomTabsBinding((ConstraintLayout) rootView, appBar, bottomBar, tabs, toolbar,
          container, pager);
    }
    // getResourceName turns the numeric id into its full resource name for the message; this line
    // is reached only through a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
