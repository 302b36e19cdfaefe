/*
 * Binds the text_label layout, whose LinearLayout root holds a separator and a text view. inflate
 * creates the tree without attaching it, adds it to parent when asked, and calls bind, which finds
 * both children by ID or throws an exception naming the first missing one.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class TextLabelBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final View separatorView;

    @NonNull
    public final AppCompatTextView textView;

    private TextLabelBinding(
            @NonNull LinearLayout rootView,
            @NonNull View separatorView,
            @NonNull AppCompatTextView textView
    ) {
        this.rootView = rootView;
        this.separatorView = separatorView;
        this.textView = textView;
    }

    @NonNull
    public static TextLabelBinding bind(@NonNull View rootView) {
        // separator_view is checked before text_view, so when both are missing the exception names
        // separator_view.
        int id;

        id = R.id.separator_view;
        View separatorView = ViewBindings.findChildViewById(rootView, id);
        if (separatorView != null) {
            id = R.id.text_view;
            AppCompatTextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView != null) {
                return new TextLabelBinding((LinearLayout) rootView, separatorView, textView);
            }
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static TextLabelBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // When attachToParent is true, parent must be non-null because addView is called on it;
        // otherwise parent only supplies layout parameters.
        View root = inflater.inflate(R.layout.text_label, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
