/*
 * Binds a ConstraintLayout-rooted options panel to twenty-two typed child views: three
 * ConstraintLayout rows, three labels, three check boxes, a RadioGroup, three radio buttons, four
 * text views, two icons, a preview image, a seek bar and a scroll view. bind is the only way to
 * build an instance. It resolves every child by id under the root in a fixed sequence and builds
 * the binding only when all are present; otherwise it throws for the first missing id. Callers
 * then read the public fields directly, and the binding holds no other state.
 */
package ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class OptionsPanelBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot. It is the rootView passed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootLayout;

  /**
   * Each radio button is bound on its own, separately from optionGroup. Whether it sits inside
   * that group depends on the layout, not on this binding.
   */
  @NonNull
  public final AppCompatRadioButton radioButtonOne;

  /**
   * firstRow, secondRow and thirdRow are separate children found by their own ids. The lookup does
   * not check that a row contains the label or check box with the matching name.
   */
  @NonNull
  public final ConstraintLayout secondRow;

  @NonNull
  public final TextView valueView;

  @NonNull
  public final AppCompatCheckBox firstCheckBox;

  @NonNull
  public final ConstraintLayout thirdRow;

  @NonNull
  public final AppCompatTextView firstRowLabel;

  @NonNull
  public final AppCompatCheckBox thirdCheckBox;

  @NonNull
  public final ImageView iconSecond;

  @NonNull
  public final AppCompatTextView secondLabel;

  /**
   * detailView, summaryView, labelView and valueView are all plain TextViews, told apart only by
   * their ids.
   */
  @NonNull
  public final TextView detailView;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final ConstraintLayout firstRow;

  @NonNull
  public final AppCompatRadioButton radioButtonTwo;

  @NonNull
  public final AppCompatCheckBox secondCheckBox;

  @NonNull
  public final AppCompatRadioButton radioButtonThree;

  @NonNull
  public final TextView labelView;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final ImageView iconFirst;

  @NonNull
  public final AppCompatTextView thirdLabel;

  @NonNull
  public final TextView summaryView;

  @NonNull
  public final AppCompatSeekBar seekBar;

  @NonNull
  public final RadioGroup optionGroup;

  /**
   * Twenty-three positional parameters with many repeated types: four TextViews and three each of
   * ImageView, AppCompatRadioButton, AppCompatCheckBox and AppCompatTextView. A swapped argument
   * in bind would compile silently, so keep bind's call in exactly this order.
   */
  private OptionsPanelBinding(@NonNull ConstraintLayout rootLayout,
      @NonNull TextView labelView, @NonNull TextView valueView,
      @NonNull AppCompatRadioButton radioButtonOne, @NonNull ConstraintLayout firstRow,
      @NonNull AppCompatTextView firstRowLabel, @NonNull AppCompatCheckBox firstCheckBox,
      @NonNull AppCompatTextView secondLabel, @NonNull AppCompatCheckBox secondCheckBox,
      @NonNull ConstraintLayout secondRow, @NonNull AppCompatRadioButton radioButtonTwo,
      @NonNull ImageView iconFirst, @NonNull ImageView iconSecond, @NonNull RadioGroup optionGroup,
      @NonNull AppCompatCheckBox thirdCheckBox, @NonNull ConstraintLayout thirdRow,
      @NonNull AppCompatTextView thirdLabel, @NonNull ScrollView scrollView,
      @NonNull TextView summaryView, @NonNull AppCompatRadioButton radioButtonThree,
      @NonNull TextView detailView, @NonNull AppCompatSeekBar seekBar,
      @NonNull ImageView previewImage) {
    this.rootLayout = rootLayout;
    this.radioButtonOne = radioButtonOne;
    this.secondRow = secondRow;
    this.valueView = valueView;
    this.firstCheckBox = firstCheckBox;
    this.thirdRow = thirdRow;
    this.firstRowLabel = firstRowLabel;
    this.thirdCheckBox = thirdCheckBox;
    this.iconSecond = iconSecond;
    this.secondLabel = secondLabel;
    this.detailView = detailView;
    this.scrollView = scrollView;
    this.firstRow = firstRow;
    this.radioButtonTwo = radioButtonTwo;
    this.secondCheckBox = secondCheckBox;
    this.radioButtonThree = radioButtonThree;
    this.labelView = labelView;
    this.previewImage = previewImage;
    this.iconFirst = iconFirst;
    this.thirdLabel = thirdLabel;
    this.summaryView = summaryView;
    this.seekBar = seekBar;
    this.optionGroup = optionGroup;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static OptionsPanelBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    missingId: {
      // Lookups follow this sequence, not the field order. With label_view and seek_bar both
      // missing, the first break happens at label_view and the message names it.
      id = R.id.label_view;
      TextView labelView = ViewBindings.findChildViewById(rootView, id);
      if (labelView == null) {
        break missingId;
      }

      id = R.id.value_view;
      TextView valueView = ViewBindings.findChildViewById(rootView, id);
      if (valueView == null) {
        break missingId;
      }

      id = R.id.radio_button_one;
      AppCompatRadioButton radioButtonOne = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonOne == null) {
        break missingId;
      }

      id = R.id.first_row;
      ConstraintLayout firstRow = ViewBindings.findChildViewById(rootView, id);
      if (firstRow == null) {
        break missingId;
      }

      id = R.id.first_row_label;
      AppCompatTextView firstRowLabel = ViewBindings.findChildViewById(rootView, id);
      if (firstRowLabel == null) {
        break missingId;
      }

      id = R.id.first_check_box;
      AppCompatCheckBox firstCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (firstCheckBox == null) {
        break missingId;
      }

      id = R.id.second_label;
      AppCompatTextView secondLabel = ViewBindings.findChildViewById(rootView, id);
      if (secondLabel == null) {
        break missingId;
      }

      id = R.id.second_check_box;
      AppCompatCheckBox secondCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (secondCheckBox == null) {
        break missingId;
      }

      id = R.id.second_row;
      ConstraintLayout secondRow = ViewBindings.findChildViewById(rootView, id);
      if (secondRow == null) {
        break missingId;
      }

      id = R.id.radio_button_two;
      AppCompatRadioButton radioButtonTwo = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonTwo == null) {
        break missingId;
      }

      id = R.id.icon_first;
      ImageView iconFirst = ViewBindings.findChildViewById(rootView, id);
      if (iconFirst == null) {
        break missingId;
      }

      id = R.id.icon_second;
      ImageView iconSecond = ViewBindings.findChildViewById(rootView, id);
      if (iconSecond == null) {
        break missingId;
      }

      // optionGroup is looked up after the two icons and before thirdCheckBox. Reordering these
      // steps changes only which id is reported when several children are missing.
      id = R.id.option_group;
      RadioGroup optionGroup = ViewBindings.findChildViewById(rootView, id);
      if (optionGroup == null) {
        break missingId;
      }

      id = R.id.third_check_box;
      AppCompatCheckBox thirdCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (thirdCheckBox == null) {
        break missingId;
      }

      id = R.id.third_row;
      ConstraintLayout thirdRow = ViewBindings.findChildViewById(rootView, id);
      if (thirdRow == null) {
        break missingId;
      }

      id = R.id.third_label;
      AppCompatTextView thirdLabel = ViewBindings.findChildViewById(rootView, id);
      if (thirdLabel == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.summary_view;
      TextView summaryView = ViewBindings.findChildViewById(rootView, id);
      if (summaryView == null) {
        break missingId;
      }

      id = R.id.radio_button_three;
      AppCompatRadioButton radioButtonThree = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonThree == null) {
        break missingId;
      }

      id = R.id.detail_view;
      TextView detailView = ViewBindings.findChildViewById(rootView, id);
      if (detailView == null) {
        break missingId;
      }

      // seekBar is bound as AppCompatSeekBar. A view with id seek_bar of another class would fail
      // with ClassCastException at this assignment rather than with the missing-view error.
      id = R.id.seek_bar;
      AppCompatSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.preview_image;
      ImageView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups succeed. The root is cast here, so a root that is
      // not a ConstraintLayout throws ClassCastException rather than the missing-view exception.
      return new OptionsPanelBinding((ConstraintLayout) rootView, labelView, valueView,
          radioButtonOne, firstRow, firstRowLabel, firstCheckBox, secondLabel, secondCheckBox,
          secondRow, radioButtonTwo, iconFirst, iconSecond, optionGroup, thirdCheckBox, thirdRow,
          thirdLabel, scrollView, summaryView, radioButtonThree, detailView, seekBar, previewImage);
    }
    // id holds the id set just before the failing lookup, for example R.id.option_group if only
    // that group is absent. getResourceName renders it as a package:id/option_group style name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
