/*
 * Gives typed, final access to the views of the aatkit_debug_shake_placement_info layout, whose
 * root is a LinearLayout. Besides a Button and three each of ImageViews, TextViews and
 * ConstraintLayouts, most views come in placement groups sharing a prefix: a TextView, a Barrier,
 * a divider View and a second TextView ending in Text. Both inflate overloads load the layout and
 * hand its root to bind. bind looks every view up by id in a fixed order and calls the private
 * constructor only when all are present. Instances never change after construction, and a missing
 * view ends binding with a NullPointerException naming its id.
 */
package com.intentsoftware.addapptr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixlevia.posters.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Its only constructor is private, so bind is the single place where an instance is built.
 */
public final class AatkitDebugShakePlacementInfoBinding implements ViewBinding {
  /**
   * The view given to bind, cast to LinearLayout; it is reached from outside only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The logo, header and ConstraintLayout fields each come in center, left and right forms. bind
   * checks them in that order, center first, within each kind.
   */
  @NonNull
  public final ImageView appLogoCenter;

  @NonNull
  public final ImageView appLogoLeft;

  @NonNull
  public final ImageView appLogoRight;

  /**
   * The spelling "Hostory" matches the id R.id.button_creatives_hostory that bind looks up
   * for this field.
   */
  @NonNull
  public final Button buttonCreativesHostory;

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

  /**
   * First of six four-view groups: adquality, interval, is loading new ad, last shown ad, loaded
   * ads and type. Each group has a TextView, a Barrier, a divider View and a TextView ending in
   * Text, and the fields, constructor arguments and lookups all follow this order within a group.
   */
  @NonNull
  public final TextView placementAdquality;

  @NonNull
  public final Barrier placementAdqualityBarrier;

  /**
   * Typed as plain View, so bind does no cast for it, and a view of any class with this id
   * satisfies the lookup. The same holds for every Divider field.
   */
  @NonNull
  public final View placementAdqualityDivider;

  @NonNull
  public final TextView placementAdqualityText;

  /**
   * Belongs to no group; bind looks it up between the adquality and interval groups, matching its
   * field position.
   */
  @NonNull
  public final Barrier placementBarrier;

  @NonNull
  public final TextView placementInterval;

  @NonNull
  public final Barrier placementIntervalBarrier;

  @NonNull
  public final View placementIntervalDivider;

  @NonNull
  public final TextView placementIntervalText;

  @NonNull
  public final TextView placementIsLoadingNewAd;

  @NonNull
  public final Barrier placementIsLoadingNewAdBarrier;

  @NonNull
  public final View placementIsLoadingNewAdDivider;

  @NonNull
  public final TextView placementIsLoadingNewAdText;

  @NonNull
  public final TextView placementLastShownAd;

  @NonNull
  public final Barrier placementLastShownAdBarrier;

  @NonNull
  public final View placementLastShownAdDivider;

  @NonNull
  public final TextView placementLastShownAdText;

  @NonNull
  public final TextView placementLoadedAds;

  @NonNull
  public final Barrier placementLoadedAdsBarrier;

  @NonNull
  public final View placementLoadedAdsDivider;

  @NonNull
  public final TextView placementLoadedAdsText;

  /**
   * The name group has only three views and no Barrier, unlike the other placement groups.
   */
  @NonNull
  public final TextView placementName;

  @NonNull
  public final View placementNameDivider;

  @NonNull
  public final TextView placementNameText;

  /**
   * Last group in field order; its four views are also the last four constructor arguments and the
   * last four lookups in bind.
   */
  @NonNull
  public final TextView placementType;

  @NonNull
  public final Barrier placementTypeBarrier;

  @NonNull
  public final View placementTypeDivider;

  @NonNull
  public final TextView placementTypeText;

  /**
   * Takes the root and every bound view in field order. Being private, it is reached only from
   * bind once no lookup has returned null.
   */
  private AatkitDebugShakePlacementInfoBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView appLogoCenter, @NonNull ImageView appLogoLeft,
      @NonNull ImageView appLogoRight, @NonNull Button buttonCreativesHostory,
      @NonNull TextView headerCenter, @NonNull TextView headerLeft, @NonNull TextView headerRight,
      @NonNull ConstraintLayout logoCenter, @NonNull ConstraintLayout logoLeft,
      @NonNull ConstraintLayout logoRight, @NonNull TextView placementAdquality,
      @NonNull Barrier placementAdqualityBarrier, @NonNull View placementAdqualityDivider,
      @NonNull TextView placementAdqualityText, @NonNull Barrier placementBarrier,
      @NonNull TextView placementInterval, @NonNull Barrier placementIntervalBarrier,
      @NonNull View placementIntervalDivider, @NonNull TextView placementIntervalText,
      @NonNull TextView placementIsLoadingNewAd, @NonNull Barrier placementIsLoadingNewAdBarrier,
      @NonNull View placementIsLoadingNewAdDivider,
      @NonNull TextView placementIsLoadingNewAdText, @NonNull TextView placementLastShownAd,
      @NonNull Barrier placementLastShownAdBarrier, @NonNull View placementLastShownAdDivider,
      @NonNull TextView placementLastShownAdText, @NonNull TextView placementLoadedAds,
      @NonNull Barrier placementLoadedAdsBarrier, @NonNull View placementLoadedAdsDivider,
      @NonNull TextView placementLoadedAdsText, @NonNull TextView placementName,
      @NonNull View placementNameDivider, @NonNull TextView placementNameText,
      @NonNull TextView placementType, @NonNull Barrier placementTypeBarrier,
      @NonNull View placementTypeDivider, @NonNull TextView placementTypeText) {
    // Plain assignments with no checks of their own; non-null values rely on bind having rejected
    // every null result first.
    this.rootView = rootView;
    this.appLogoCenter = appLogoCenter;
    this.appLogoLeft = appLogoLeft;
    this.appLogoRight = appLogoRight;
    this.buttonCreativesHostory = buttonCreativesHostory;
    this.headerCenter = headerCenter;
    this.headerLeft = headerLeft;
    this.headerRight = headerRight;
    this.logoCenter = logoCenter;
    this.logoLeft = logoLeft;
    this.logoRight = logoRight;
    this.placementAdquality = placementAdquality;
    this.placementAdqualityBarrier = placementAdqualityBarrier;
    this.placementAdqualityDivider = placementAdqualityDivider;
    this.placementAdqualityText = placementAdqualityText;
    this.placementBarrier = placementBarrier;
    this.placementInterval = placementInterval;
    this.placementIntervalBarrier = placementIntervalBarrier;
    this.placementIntervalDivider = placementIntervalDivider;
    this.placementIntervalText = placementIntervalText;
    this.placementIsLoadingNewAd = placementIsLoadingNewAd;
    this.placementIsLoadingNewAdBarrier = placementIsLoadingNewAdBarrier;
    this.placementIsLoadingNewAdDivider = placementIsLoadingNewAdDivider;
    this.placementIsLoadingNewAdText = placementIsLoadingNewAdText;
    this.placementLastShownAd = placementLastShownAd;
    this.placementLastShownAdBarrier = placementLastShownAdBarrier;
    this.placementLastShownAdDivider = placementLastShownAdDivider;
    this.placementLastShownAdText = placementLastShownAdText;
    this.placementLoadedAds = placementLoadedAds;
    this.placementLoadedAdsBarrier = placementLoadedAdsBarrier;
    this.placementLoadedAdsDivider = placementLoadedAdsDivider;
    this.placementLoadedAdsText = placementLoadedAdsText;
    this.placementName = placementName;
    this.placementNameDivider = placementNameDivider;
    this.placementNameText = placementNameText;
    this.placementType = placementType;
    this.placementTypeBarrier = placementTypeBarrier;
    this.placementTypeDivider = placementTypeDivider;
    this.placementTypeText = placementTypeText;
  }

  /**
   * Returns the same object bind received, typed as LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the layout is built detached, with no parent to supply
   * layout params for its root.
   */
  @NonNull
  public static AatkitDebugShakePlacementInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AatkitDebugShakePlacementInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. Passing parent only gives it a source for layout
    // params, and the returned view is the layout root, not parent.
    View root = inflater.inflate(R.layout.aatkit_debug_shake_placement_info, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it. Adding happens
    // before bind, so if bind throws, the root stays in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Whether or not it was attached, the inflated root is what bind receives, so getRoot later
    // returns it and not parent.
    return bind(root);
  }

  /**
   * Checks all 38 required views in field order and stops at the first one for which findChildViewById returns
   * null. When several are missing, only the earliest in this order is reported. A view found with
   * the wrong type throws ClassCastException instead.
   */
  @NonNull
  public static AatkitDebugShakePlacementInfoBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still held in "id".
    int id;
    // The only exit that yields a binding is the return at the end of this block. Every break
    // skips that return and falls through to the exception below.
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

      // Looked up by the id spelled the same way as its field. A Button passes the cast, while a
      // view of a class that is not a Button fails it before the null check.
      id = R.id.button_creatives_hostory;
      Button buttonCreativesHostory = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonCreativesHostory == null) {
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

      // From here the lookups run through the groups in field order. For example, if both
      // placement_interval_text and placement_type are missing, the reported id is
      // placement_interval_text.
      id = R.id.placement_adquality;
      TextView placementAdquality = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementAdquality == null) {
        break missingId;
      }

      id = R.id.placement_adquality_barrier;
      Barrier placementAdqualityBarrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (placementAdqualityBarrier == null) {
        break missingId;
      }

      id = R.id.placement_adquality_divider;
      // The result is kept as returned, with no cast, since the field is a plain View.
      View placementAdqualityDivider = ViewBindings.findChildViewById(rootView, id);
      if (placementAdqualityDivider == null) {
        break missingId;
      }

      id = R.id.placement_adquality_text;
      TextView placementAdqualityText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementAdqualityText == null) {
        break missingId;
      }

      id = R.id.placement_barrier;
      Barrier placementBarrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (placementBarrier == null) {
        break missingId;
      }

      id = R.id.placement_interval;
      TextView placementInterval = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementInterval == null) {
        break missingId;
      }

      id = R.id.placement_interval_barrier;
      Barrier placementIntervalBarrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (placementIntervalBarrier == null) {
        break missingId;
      }

      id = R.id.placement_interval_divider;
      View placementIntervalDivider = ViewBindings.findChildViewById(rootView, id);
      if (placementIntervalDivider == null) {
        break missingId;
      }

      id = R.id.placement_interval_text;
      TextView placementIntervalText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementIntervalText == null) {
        break missingId;
      }

      id = R.id.placement_is_loading_new_ad;
      TextView placementIsLoadingNewAd = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementIsLoadingNewAd == null) {
        break missingId;
      }

      id = R.id.placement_is_loading_new_ad_barrier;
      Barrier placementIsLoadingNewAdBarrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (placementIsLoadingNewAdBarrier == null) {
        break missingId;
      }

      id = R.id.placement_is_loading_new_ad_divider;
      View placementIsLoadingNewAdDivider = ViewBindings.findChildViewById(rootView, id);
      if (placementIsLoadingNewAdDivider == null) {
        break missingId;
      }

      id = R.id.placement_is_loading_new_ad_text;
      TextView placementIsLoadingNewAdText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementIsLoadingNewAdText == null) {
        break missingId;
      }

      id = R.id.placement_last_shown_ad;
      TextView placementLastShownAd = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementLastShownAd == null) {
        break missingId;
      }

      id = R.id.placement_last_shown_ad_barrier;
      Barrier placementLastShownAdBarrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (placementLastShownAdBarrier == null) {
        break missingId;
      }

      id = R.id.placement_last_shown_ad_divider;
      View placementLastShownAdDivider = ViewBindings.findChildViewById(rootView, id);
      if (placementLastShownAdDivider == null) {
        break missingId;
      }

      id = R.id.placement_last_shown_ad_text;
      TextView placementLastShownAdText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementLastShownAdText == null) {
        break missingId;
      }

      id = R.id.placement_loaded_ads;
      TextView placementLoadedAds = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementLoadedAds == null) {
        break missingId;
      }

      id = R.id.placement_loaded_ads_barrier;
      Barrier placementLoadedAdsBarrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (placementLoadedAdsBarrier == null) {
        break missingId;
      }

      id = R.id.placement_loaded_ads_divider;
      View placementLoadedAdsDivider = ViewBindings.findChildViewById(rootView, id);
      if (placementLoadedAdsDivider == null) {
        break missingId;
      }

      id = R.id.placement_loaded_ads_text;
      TextView placementLoadedAdsText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementLoadedAdsText == null) {
        break missingId;
      }

      id = R.id.placement_name;
      TextView placementName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementName == null) {
        break missingId;
      }

      id = R.id.placement_name_divider;
      View placementNameDivider = ViewBindings.findChildViewById(rootView, id);
      if (placementNameDivider == null) {
        break missingId;
      }

      id = R.id.placement_name_text;
      TextView placementNameText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementNameText == null) {
        break missingId;
      }

      // The type group is checked last, so its views are reported missing only when every earlier
      // view exists.
      id = R.id.placement_type;
      TextView placementType = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementType == null) {
        break missingId;
      }

      id = R.id.placement_type_barrier;
      Barrier placementTypeBarrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (placementTypeBarrier == null) {
        break missingId;
      }

      id = R.id.placement_type_divider;
      View placementTypeDivider = ViewBindings.findChildViewById(rootView, id);
      if (placementTypeDivider == null) {
        break missingId;
      }

      // Last lookup; only when it returns non-null does control reach the return below.
      id = R.id.placement_type_text;
      TextView placementTypeText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (placementTypeText == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only at this point, so a root of another class throws
      // ClassCastException after every child lookup has already succeeded.
      return new AatkitDebugShakePlacementInfoBinding((LinearLayout) rootView, appLogoCenter,
          appLogoLeft, appLogoRight, buttonCreativesHostory, headerCenter, headerLeft, headerRight,
          logoCenter, logoLeft, logoRight, placementAdquality, placementAdqualityBarrier,
          placementAdqualityDivider, placementAdqualityText, placementBarrier, placementInterval,
          placementIntervalBarrier, placementIntervalDivider, placementIntervalText,
          placementIsLoadingNewAd, placementIsLoadingNewAdBarrier, placementIsLoadingNewAdDivider,
          placementIsLoadingNewAdText, placementLastShownAd, placementLastShownAdBarrier,
          placementLastShownAdDivider, placementLastShownAdText, placementLoadedAds,
          placementLoadedAdsBarrier, placementLoadedAdsDivider, placementLoadedAdsText,
          placementName, placementNameDivider, placementNameText, placementType,
          placementTypeBarrier, placementTypeDivider, placementTypeText);
    }
    // getResourceName gives the full resource name, of the form package:id/entry, for whichever id
    // the break left behind. For example, a missing placement_type_divider yields the entry
    // placement_type_divider.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is unchecked, so bind and both inflate overloads declare no throws
    // clause. All views found before the failure are discarded.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
