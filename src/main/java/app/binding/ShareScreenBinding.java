/*
 * Binds the activity_share_screen layout: an app bar as a nested AppBarBinding, a ViewPager2 with
 * next and previous page buttons, a bottom bar, a ShadowView, and six image views for share
 * targets. inflate builds the root detached and hands it to bind. bind looks up twelve children by
 * id in field order, takes rootLayout from the root itself, and throws on the first child absent.
 * Once built, the binding only holds these references, and rootView and rootLayout are the same
 * ConstraintLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.ixlevia.posters.R;
import com.ixlevia.posters.ui.view.ShadowView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ShareScreenBinding implements ViewBinding {
  /**
   * Private, but the same object is public as rootLayout, so callers can reach the root either
   * way.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarBinding appbar;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final AppCompatImageView facebook;

  @NonNull
  public final AppCompatImageView instagram;

  @NonNull
  public final AppCompatImageView nextPage;

  @NonNull
  public final AppCompatImageView previousPage;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ShadowView shadow;

  @NonNull
  public final AppCompatImageView share;

  @NonNull
  public final AppCompatImageView twitter;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final AppCompatImageView whatsapp;

  @NonNull
  public final AppCompatImageView youtube;

  private ShareScreenBinding(@NonNull ConstraintLayout rootView, @NonNull AppBarBinding appbar,
      @NonNull LinearLayout bottomBar, @NonNull AppCompatImageView facebook,
      @NonNull AppCompatImageView instagram,
      @NonNull AppCompatImageView nextPage, @NonNull AppCompatImageView previousPage,
      @NonNull ConstraintLayout rootLayout, @NonNull ShadowView shadow,
      @NonNull AppCompatImageView share, @NonNull AppCompatImageView twitter,
      @NonNull ViewPager2 viewPager, @NonNull AppCompatImageView whatsapp,
      @NonNull AppCompatImageView youtube) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.bottomBar = bottomBar;
    this.facebook = facebook;
    this.instagram = instagram;
    this.nextPage = nextPage;
    this.previousPage = previousPage;
    this.rootLayout = rootLayout;
    this.shadow = shadow;
    this.share = share;
    this.twitter = twitter;
    this.viewPager = viewPager;
    this.whatsapp = whatsapp;
    this.youtube = youtube;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives this layout's own root. Passing attachToParent true
    // with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_share_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareScreenBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.appbar;
      View appbar = ViewBindings.findChildViewById(rootView, R.id.appbar);
      if (appbar == null) {
        break missingId;
      }
      // The app bar is bound before the remaining lookups, and callers reach its views through
      // appbar rather than through this class.
      AppBarBinding binding_appbar = AppBarBinding.bind(appbar);

      id = R.id.bottom_bar;
      LinearLayout bottomBar = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.bottom_bar);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.facebook;
      AppCompatImageView facebook = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.facebook);
      if (facebook == null) {
        break missingId;
      }

      id = R.id.instagram;
      AppCompatImageView instagram = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.instagram);
      if (instagram == null) {
        break missingId;
      }

      id = R.id.next_page;
      AppCompatImageView nextPage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.next_page);
      if (nextPage == null) {
        break missingId;
      }

      id = R.id.previous_page;
      AppCompatImageView previousPage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.previous_page);
      if (previousPage == null) {
        break missingId;
      }

      // rootLayout is the root itself, so no id is checked. A root that is not a ConstraintLayout
      // throws a ClassCastException here, before shadow and the later ids are looked up.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.shadow;
      ShadowView shadow = (ShadowView) ViewBindings.findChildViewById(rootView, R.id.shadow);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.share;
      AppCompatImageView share = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.share);
      if (share == null) {
        break missingId;
      }

      id = R.id.twitter;
      AppCompatImageView twitter = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.twitter);
      if (twitter == null) {
        break missingId;
      }

      id = R.id.viewPager;
      // viewPager is cast to ViewPager2, so a layout that uses another pager class under this id
      // fails here with a ClassCastException.
      ViewPager2 viewPager = (ViewPager2) ViewBindings.findChildViewById(rootView, R.id.viewPager);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.whatsapp;
      AppCompatImageView whatsapp = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.whatsapp);
      if (whatsapp == null) {
        break missingId;
      }

      id = R.id.youtube;
      AppCompatImageView youtube = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.youtube);
      if (youtube == null) {
        break missingId;
      }

      // rootLayout fills both the rootView and rootLayout parameters, so getRoot and rootLayout
      // always return the same object. The many AppCompatImageView arguments share one type, so
      // only their order keeps each field on its view.
      return new ShareScreenBinding(rootLayout, binding_appbar, bottomBar,
          facebook, instagram, nextPage, previousPage, rootLayout, shadow,
          share, twitter, viewPager, whatsapp, youtube);
    }
    // For example, with whatsapp and youtube both absent, the checks stop at whatsapp and the
    // message ends in a name of the form package:id/whatsapp.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
