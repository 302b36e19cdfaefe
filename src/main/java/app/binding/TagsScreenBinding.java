/*
 * Binds a LinearLayout-rooted screen made of an app bar, a ScrollView and a TagLayout. The app bar
 * is not kept as a view. Instead, the child found under appBar is wrapped in its own
 * AppBarBinding, so callers reach the app bar's contents through that nested holder.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.ixlevia.photostudio.visual.components.TagLayout;
import com.ixlevia.posters.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TagsScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarBinding appBar;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TagLayout tagLayout;

  private TagsScreenBinding(@NonNull LinearLayout rootView, @NonNull AppBarBinding appBar,
      @NonNull ScrollView scrollView, @NonNull TagLayout tagLayout) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.scrollView = scrollView;
    this.tagLayout = tagLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TagsScreenBinding bind(@NonNull View rootView) {
    // The first missing view breaks out and is reported by its resource name.
    int id;
    missingId: {
      id = R.id.appBar;
      // Fetched as a plain View because it is handed to AppBarBinding.bind rather than stored
      // directly.
      View appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }
      // The nested bind runs before the remaining lookups. Anything it throws propagates out of
      // this method unchanged, bypassing the labeled block's message.
      AppBarBinding binding_appBar = AppBarBinding.bind(appBar);

      id = R.id.scrollView;
      ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tagLayout;
      TagLayout tagLayout = (TagLayout) ViewBindings.findChildViewById(rootView, id);
      if (tagLayout == null) {
        break missingId;
      }

      // Here the root is cast to LinearLayout, matching getRoot's return type, and only after the
      // app bar, scroll view and tag layout have all been found.
      return new TagsScreenBinding((LinearLayout) rootView, binding_appBar, scrollView, tagLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
