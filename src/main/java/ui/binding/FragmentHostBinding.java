/*
 * Binds the fragmentHost layout, whose LinearLayout root holds two FragmentContainerView slots, a
 * frame and a toolbar that has its own binding. bind looks up the direct children by id, then
 * hands the toolbar view to SearchToolbarBinding.bind, so the search controls are reached through
 * toolbarBinding rather than through fields here. A miss at either level throws, so a returned
 * binding is complete at both levels.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class FragmentHostBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FragmentContainerView topFragment;

  @NonNull
  public final FragmentContainerView bottomFragment;

  @NonNull
  public final FrameLayout frame;

  /**
   * Holds a nested binding, not a view; its getRoot returns the view found under the toolbar id.
   */
  @NonNull
  public final SearchToolbarBinding toolbarBinding;

  private FragmentHostBinding(@NonNull LinearLayout rootView,
      @NonNull FragmentContainerView topFragment,
      @NonNull FragmentContainerView bottomFragment, @NonNull FrameLayout frame,
      @NonNull SearchToolbarBinding toolbarBinding) {
    this.rootView = rootView;
    this.topFragment = topFragment;
    this.bottomFragment = bottomFragment;
    this.frame = frame;
    this.toolbarBinding = toolbarBinding;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragmentHost, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHostBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.topFragment;
      FragmentContainerView topFragment = ViewBindings.findChildViewById(rootView, id);
      if (topFragment == null) {
        break missingId;
      }

      id = R.id.bottomFragment;
      FragmentContainerView bottomFragment = ViewBindings.findChildViewById(rootView, id);
      if (bottomFragment == null) {
        break missingId;
      }

      // The field is named frame but the layout id is hostFrame, so renaming either side alone
      // breaks the lookup.
      id = R.id.hostFrame;
      FrameLayout frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Typed as a plain View because it is only passed on to the nested bind, which casts it to
      // Toolbar itself.
      View toolbarBinding = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBinding == null) {
        break missingId;
      }
      // This call can throw its own exception naming a missing search child, such as searchInput,
      // even though every id looked up in this layout was found.
      SearchToolbarBinding binding_toolbarBinding = SearchToolbarBinding.bind(toolbarBinding);

      return new FragmentHostBinding((LinearLayout) rootView, topFragment, bottomFragment, frame,
          binding_toolbarBinding);
    }
    // id still holds the last id assigned, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
