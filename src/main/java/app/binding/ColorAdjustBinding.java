/*
 * Collects the controls of a colour adjustment panel from a view tree that is already built. These
 * are an apply image, a reset image and seven icon and seek-bar pairs: brightness, contrast,
 * highlights, midtones, saturation, shadows and temperature. There is no inflate method, so the
 * caller must inflate or include the layout elsewhere and pass its ConstraintLayout root to bind.
 * bind resolves the sixteen children in a fixed order, stops at the first absent one and throws
 * with its resource name, and only when all are present builds the holder through the private
 * constructor.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixlevia.posters.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ColorAdjustBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound from the ID applyBtn, so renaming that ID in the layout breaks the lookup regardless of
   * this field's name.
   */
  @NonNull
  public final AppCompatImageView applyButton;

  @NonNull
  public final AppCompatImageView brightnessIcon;

  /**
   * Each seek bar sits next to its icon only by position in this class; nothing here links their
   * state or reads progress values.
   */
  @NonNull
  public final AppCompatSeekBar brightnessSeekBar;

  @NonNull
  public final AppCompatImageView contrastIcon;

  @NonNull
  public final AppCompatSeekBar contrastSeekBar;

  @NonNull
  public final AppCompatImageView highlightsIcon;

  @NonNull
  public final AppCompatSeekBar highlightsSeekBar;

  @NonNull
  public final AppCompatImageView midtonesIcon;

  @NonNull
  public final AppCompatSeekBar midtonesSeekBar;

  /**
   * Bound from the ID reset, not from an ID named resetButton.
   */
  @NonNull
  public final AppCompatImageView resetButton;

  @NonNull
  public final AppCompatImageView saturationIcon;

  @NonNull
  public final AppCompatSeekBar saturationSeekBar;

  @NonNull
  public final AppCompatImageView shadowsIcon;

  @NonNull
  public final AppCompatSeekBar shadowsSeekBar;

  @NonNull
  public final AppCompatImageView temperatureIcon;

  @NonNull
  public final AppCompatSeekBar temperatureSeekBar;

  /**
   * Arguments are taken by position, and many neighbouring parameters share a type. Swapping two
   * of the same type in a call would still compile, so the argument order in bind must follow this
   * list.
   */
  private ColorAdjustBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView applyButton, @NonNull AppCompatImageView brightnessIcon,
      @NonNull AppCompatSeekBar brightnessSeekBar, @NonNull AppCompatImageView contrastIcon,
      @NonNull AppCompatSeekBar contrastSeekBar, @NonNull AppCompatImageView highlightsIcon,
      @NonNull AppCompatSeekBar highlightsSeekBar, @NonNull AppCompatImageView midtonesIcon,
      @NonNull AppCompatSeekBar midtonesSeekBar, @NonNull AppCompatImageView resetButton,
      @NonNull AppCompatImageView saturationIcon, @NonNull AppCompatSeekBar saturationSeekBar,
      @NonNull AppCompatImageView shadowsIcon, @NonNull AppCompatSeekBar shadowsSeekBar,
      @NonNull AppCompatImageView temperatureIcon,
      @NonNull AppCompatSeekBar temperatureSeekBar) {
    this.rootView = rootView;
    this.applyButton = applyButton;
    this.brightnessIcon = brightnessIcon;
    this.brightnessSeekBar = brightnessSeekBar;
    this.contrastIcon = contrastIcon;
    this.contrastSeekBar = contrastSeekBar;
    this.highlightsIcon = highlightsIcon;
    this.highlightsSeekBar = highlightsSeekBar;
    this.midtonesIcon = midtonesIcon;
    this.midtonesSeekBar = midtonesSeekBar;
    this.resetButton = resetButton;
    this.saturationIcon = saturationIcon;
    this.saturationSeekBar = saturationSeekBar;
    this.shadowsIcon = shadowsIcon;
    this.shadowsSeekBar = shadowsSeekBar;
    this.temperatureIcon = temperatureIcon;
    this.temperatureSeekBar = temperatureSeekBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Each call returns a new holder. Two calls on the same root give two holders whose fields point
   * to the same view objects.
   */
  @NonNull
  public static ColorAdjustBinding bind(@NonNull View rootView) {
    // The first missing view breaks out and is reported by its resource name.
    int id;
    // id is rewritten before every lookup, so when a view is absent the block is left holding that
    // view's ID. For example, if the first five views are found and highlights_icon is not, id
    // equals R.id.highlights_icon and the message ends with id/highlights_icon.
    missingId: {
      id = R.id.applyBtn;
      // The casts assume AppCompat types; a plain ImageView or SeekBar under one of these IDs
      // fails with ClassCastException instead of the missing-view message.
      AppCompatImageView applyButton = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.brightness_icon;
      AppCompatImageView brightnessIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (brightnessIcon == null) {
        break missingId;
      }

      id = R.id.brightness_seek_bar;
      AppCompatSeekBar brightnessSeekBar = (AppCompatSeekBar) ViewBindings.findChildViewById(rootView, id);
      if (brightnessSeekBar == null) {
        break missingId;
      }

      id = R.id.contrast_icon;
      AppCompatImageView contrastIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (contrastIcon == null) {
        break missingId;
      }

      id = R.id.contrast_seek_bar;
      AppCompatSeekBar contrastSeekBar = (AppCompatSeekBar) ViewBindings.findChildViewById(rootView, id);
      if (contrastSeekBar == null) {
        break missingId;
      }

      id = R.id.highlights_icon;
      AppCompatImageView highlightsIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (highlightsIcon == null) {
        break missingId;
      }

      id = R.id.highlights_seek_bar;
      AppCompatSeekBar highlightsSeekBar = (AppCompatSeekBar) ViewBindings.findChildViewById(rootView, id);
      if (highlightsSeekBar == null) {
        break missingId;
      }

      id = R.id.midtones_icon;
      AppCompatImageView midtonesIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (midtonesIcon == null) {
        break missingId;
      }

      id = R.id.midtones_seek_bar;
      AppCompatSeekBar midtonesSeekBar = (AppCompatSeekBar) ViewBindings.findChildViewById(rootView, id);
      if (midtonesSeekBar == null) {
        break missingId;
      }

      id = R.id.reset;
      AppCompatImageView resetButton = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (resetButton == null) {
        break missingId;
      }

      id = R.id.saturation_icon;
      AppCompatImageView saturationIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (saturationIcon == null) {
        break missingId;
      }

      id = R.id.saturation_seek_bar;
      AppCompatSeekBar saturationSeekBar = (AppCompatSeekBar) ViewBindings.findChildViewById(rootView, id);
      if (saturationSeekBar == null) {
        break missingId;
      }

      id = R.id.shadows_icon;
      AppCompatImageView shadowsIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (shadowsIcon == null) {
        break missingId;
      }

      id = R.id.shadows_seek_bar;
      AppCompatSeekBar shadowsSeekBar = (AppCompatSeekBar) ViewBindings.findChildViewById(rootView, id);
      if (shadowsSeekBar == null) {
        break missingId;
      }

      id = R.id.temperature_icon;
      AppCompatImageView temperatureIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (temperatureIcon == null) {
        break missingId;
      }

      id = R.id.temperature_seek_bar;
      AppCompatSeekBar temperatureSeekBar = (AppCompatSeekBar) ViewBindings.findChildViewById(rootView, id);
      if (temperatureSeekBar == null) {
        break missingId;
      }

      // The root cast comes last, after all sixteen lookups. It throws ClassCastException only
      // when every child exists but the root is not a ConstraintLayout.
      return new ColorAdjustBinding((ConstraintLayout) rootView, applyButton, brightnessIcon,
          brightnessSeekBar, contrastIcon, contrastSeekBar, highlightsIcon, highlightsSeekBar,
          midtonesIcon, midtonesSeekBar, resetButton, saturationIcon, saturationSeekBar,
          shadowsIcon, shadowsSeekBar, temperatureIcon, temperatureSeekBar);
    }
    // Reached only through a break, so id is always one of the sixteen IDs assigned above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
