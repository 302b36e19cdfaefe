/*
 * Binds a layout whose root view is itself the Toolbar, holding a search icon, a text input, a
 * clear button and a content layout. There is no inflate method; FragmentHostBinding calls bind on
 * the toolbar view it finds, so this class is used as a nested binding. bind looks up the four
 * children in order and throws naming the first missing one.
 */
package ui.binding;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class SearchToolbarBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final AppCompatImageView searchIcon;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final AppCompatImageButton clearButton;

  @NonNull
  public final ConstraintLayout contentLayout;

  /**
   * Refers to the same object as rootView, since both come from casting the same root in bind.
   */
  @NonNull
  public final Toolbar toolbar;

  private SearchToolbarBinding(@NonNull Toolbar rootView, @NonNull AppCompatImageView searchIcon,
      @NonNull EditText searchInput, @NonNull AppCompatImageButton clearButton,
      @NonNull ConstraintLayout contentLayout, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.searchIcon = searchIcon;
    this.searchInput = searchInput;
    this.clearButton = clearButton;
    this.contentLayout = contentLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchToolbarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.searchIcon;
      AppCompatImageView searchIcon = ViewBindings.findChildViewById(rootView, id);
      if (searchIcon == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.clearButton;
      AppCompatImageButton clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      // Found under searchContent; contentLayout is only the field's name.
      id = R.id.searchContent;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      // The root view is itself the toolbar
      Toolbar toolbar = (Toolbar) rootView;
      // The root is cast to Toolbar; a root of another type fails here with ClassCastException.
      return new SearchToolbarBinding((Toolbar) rootView, searchIcon, searchInput, clearButton,
          contentLayout, toolbar);
    }
    // Reached only by a break, with id naming the child lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
