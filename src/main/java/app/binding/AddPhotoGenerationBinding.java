/*
 * Holds typed references to the eight named children of the fragment_add_photo_generation layout,
 * whose root is a ConstraintLayout. inflate builds the view tree and hands its root to bind. bind
 * looks each child up by resource ID and either builds the holder or throws, naming the first ID
 * it could not find. Every field is final and set once in the private constructor, so a holder can
 * only come from bind and its references stay fixed for its lifetime.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.posters.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class AddPhotoGenerationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout browsePhotoButton;

  @NonNull
  public final ConstraintLayout cameraButton;

  @NonNull
  public final ImageView cameraIcon;

  @NonNull
  public final TextView orText;

  @NonNull
  public final ImageView photoIcon;

  @NonNull
  public final RecyclerView photosList;

  @NonNull
  public final TextView selectedText;

  @NonNull
  public final TextView title;

  private AddPhotoGenerationBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout browsePhotoButton, @NonNull ConstraintLayout cameraButton,
      @NonNull ImageView cameraIcon, @NonNull TextView orText, @NonNull ImageView photoIcon,
      @NonNull RecyclerView photosList, @NonNull TextView selectedText,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.browsePhotoButton = browsePhotoButton;
    this.cameraButton = cameraButton;
    this.cameraIcon = cameraIcon;
    this.orText = orText;
    this.photoIcon = photoIcon;
    this.photosList = photosList;
    this.selectedText = selectedText;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddPhotoGenerationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from the parent
    // without adding the view. The attach is done by hand below, so bind always receives the
    // layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_add_photo_generation, parent, false);
    // When attachToParent is true, parent must be non-null despite the @Nullable mark, otherwise
    // addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddPhotoGenerationBinding bind(@NonNull View rootView) {
    // The first missing view breaks out and is reported by its resource name.
    int id;
    // Each lookup writes its ID into id first, so after a break id holds exactly the one that
    // failed. For example, if browsePhotoButton and cameraButton are found but cameraIcon is not,
    // the block is left with id equal to R.id.cameraIcon and the message ends with id/cameraIcon.
    missingId: {
      id = R.id.browsePhotoButton;
      ConstraintLayout browsePhotoButton = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (browsePhotoButton == null) {
        break missingId;
      }

      id = R.id.cameraButton;
      ConstraintLayout cameraButton = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.cameraIcon;
      ImageView cameraIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (cameraIcon == null) {
        break missingId;
      }

      id = R.id.orText;
      TextView orText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (orText == null) {
        break missingId;
      }

      id = R.id.photoIcon;
      ImageView photoIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (photoIcon == null) {
        break missingId;
      }

      id = R.id.photosList;
      RecyclerView photosList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (photosList == null) {
        break missingId;
      }

      id = R.id.selectedText;
      TextView selectedText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (selectedText == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root cast runs only after all eight lookups succeed, so a missing child is reported
      // before a root of the wrong type would fail with ClassCastException.
      return new AddPhotoGenerationBinding((ConstraintLayout) rootView, browsePhotoButton,
          cameraButton, cameraIcon, orText, photoIcon, photosList, selectedText, title);
    }
    // getResourceName turns the numeric ID into its package:type/entry form, so the exception
    // names the view instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
