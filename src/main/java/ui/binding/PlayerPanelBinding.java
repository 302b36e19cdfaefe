/*
 * Binds a ConstraintLayout-rooted media panel to typed fields: an image, a PercentProgressBar, a
 * media3 PlayerView, a spacer, an icon, a loading ProgressBar and an action button, plus the root
 * itself as contentLayout. bind looks up the seven children under the root in order and casts the
 * root partway through. It builds the binding once all are found and otherwise throws for the
 * first missing id. Callers use the public fields to reach the player, the progress indicators and
 * the controls.
 */
package ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

import com.ixlevia.photostudio.visual.components.PercentProgressBar;

public final class PlayerPanelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootLayout;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final PercentProgressBar progressBar;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final View spacerView;

  @NonNull
  public final AppCompatImageView iconView;

  @NonNull
  public final ProgressBar loadingBar;

  /**
   * Same object as rootLayout, since bind assigns the root to both.
   */
  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final AppCompatButton actionButton;

  /**
   * imageView is declared as ImageView and iconView as AppCompatImageView, which extends
   * ImageView, so an AppCompatImageView fits either slot. Keep bind's argument order aligned with
   * these parameters.
   */
  private PlayerPanelBinding(@NonNull ConstraintLayout rootLayout, @NonNull ImageView imageView,
      @NonNull PercentProgressBar progressBar, @NonNull PlayerView playerView,
      @NonNull View spacerView, @NonNull AppCompatImageView iconView,
      @NonNull ProgressBar loadingBar, @NonNull ConstraintLayout contentLayout,
      @NonNull AppCompatButton actionButton) {
    this.rootLayout = rootLayout;
    this.imageView = imageView;
    this.progressBar = progressBar;
    this.playerView = playerView;
    this.spacerView = spacerView;
    this.iconView = iconView;
    this.loadingBar = loadingBar;
    this.contentLayout = contentLayout;
    this.actionButton = actionButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static PlayerPanelBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.percent_progress;
      // The view with id percent_progress must be a PercentProgressBar. A view of another class
      // there fails with ClassCastException at this assignment, not with the missing-view
      // exception.
      PercentProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.spacer_view;
      View spacerView = ViewBindings.findChildViewById(rootView, id);
      if (spacerView == null) {
        break missingId;
      }

      id = R.id.icon_view;
      AppCompatImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.loading_bar;
      ProgressBar loadingBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingBar == null) {
        break missingId;
      }

      // The lookup skips the root, so contentLayout is taken from rootView directly. This cast
      // comes before the action_button lookup, so a root that is not a ConstraintLayout and has no
      // action button throws ClassCastException instead of naming action_button.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      id = R.id.action_button;
      AppCompatButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      return new PlayerPanelBinding((ConstraintLayout) rootView, imageView, progressBar, playerView,
          spacerView, iconView, loadingBar, contentLayout, actionButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
