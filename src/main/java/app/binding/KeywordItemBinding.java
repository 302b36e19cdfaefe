/*
 * Binds one keyword_view_holder_layout row, a keyword TextView with search and set-top image
 * views, to final fields. inflate builds the row detached from parent and adds it only when asked.
 * bind looks up the three views in order and throws naming the first one absent.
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

import com.ixlevia.posters.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class KeywordItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView keywordText;

  @NonNull
  public final ImageView searchButton;

  @NonNull
  public final ImageView setTopButton;

  private KeywordItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView keywordText,
      @NonNull ImageView searchButton, @NonNull ImageView setTopButton) {
    this.rootView = rootView;
    this.keywordText = keywordText;
    this.searchButton = searchButton;
    this.setTopButton = setTopButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KeywordItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed so the layout params come from it. With attachToParent false the row is
    // returned unattached, leaving its placement to the caller.
    View root = inflater.inflate(R.layout.keyword_view_holder_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KeywordItemBinding bind(@NonNull View rootView) {
    // The first missing view breaks out and is reported by its resource name.
    int id;
    missingId: {
      id = R.id.keyword;
      // Bound from the ID keyword, which differs from the field name keywordText.
      TextView keywordText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (keywordText == null) {
        break missingId;
      }

      id = R.id.searchButton;
      ImageView searchButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.setTopButton;
      ImageView setTopButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (setTopButton == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, and this cast, made after all three lookups, is the
      // only check of that.
      return new KeywordItemBinding((ConstraintLayout) rootView, keywordText, searchButton,
          setTopButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
