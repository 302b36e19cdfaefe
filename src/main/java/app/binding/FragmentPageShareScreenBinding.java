/*
 * Gives typed access to the four views of a share-screen page: an image preview, a media3
 * PlayerView for video, and the play and pause buttons. Inflating builds the layout and hands its
 * root to bind, which looks up the four children in a fixed order and throws on the first one it
 * cannot find, so a binding that exists holds all four views.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

/**
 * Binding for fragment_page_share_screen: one page of the share screen, an image or a video with play and pause.
 */
public final class FragmentPageShareScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final PlayerView videoPreview;

  @NonNull
  public final ImageView play;

  @NonNull
  public final ImageView pause;

  private FragmentPageShareScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imagePreview, @NonNull PlayerView videoPreview, @NonNull ImageView play,
      @NonNull ImageView pause) {
    this.rootView = rootView;
    this.imagePreview = imagePreview;
    this.videoPreview = videoPreview;
    this.play = play;
    this.pause = pause;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPageShareScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPageShareScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than the parent,
    // which is what bind needs; the root is added to the parent only when asked.
    View root = inflater.inflate(R.layout.fragment_page_share_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPageShareScreenBinding bind(@NonNull View rootView) {
    int id;
    // Checks run image, video, play, pause; when several views are missing, the exception names
    // the earliest of them.
    missingId: {
      id = R.id.image_preview;
      ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.video_preview;
      PlayerView videoPreview = ViewBindings.findChildViewById(rootView, id);
      if (videoPreview == null) {
        break missingId;
      }

      id = R.id.play;
      ImageView play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.pause;
      ImageView pause = ViewBindings.findChildViewById(rootView, id);
      if (pause == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, the type getRoot returns.
      return new FragmentPageShareScreenBinding((ConstraintLayout) rootView, imagePreview,
          videoPreview, play, pause);
    }
    // getResourceName turns the numeric id into its resource name, so the message names the view
    // as the layout does.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
