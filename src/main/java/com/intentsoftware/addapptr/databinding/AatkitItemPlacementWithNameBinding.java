/*
 * Binds the placement with name item layout, a ConstraintLayout root holding one FrameLayout and
 * one TextView, to two final fields. Both inflate methods end in bind, which finds the two
 * children by id and throws, naming the first one missing.
 */
package com.intentsoftware.addapptr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

public final class AatkitItemPlacementWithNameBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final FrameLayout frameLayout;
    public final TextView textView;

    private AatkitItemPlacementWithNameBinding(
            final ConstraintLayout rootView,
            final FrameLayout frameLayout,
            final TextView textView
    ) {
        this.rootView = rootView;
        this.frameLayout = frameLayout;
        this.textView = textView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AatkitItemPlacementWithNameBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AatkitItemPlacementWithNameBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent
    ) {
        // Parent only supplies LayoutParams here; attaching happens below and only when asked, so
        // parent must be non-null if attachToParent is true.
        View root = inflater.inflate(R.layout.aatkit_item_placement_with_name, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AatkitItemPlacementWithNameBinding bind(@NonNull final View rootView) {
        // id keeps the last id tried, so a missing text_view after a found frame_layout makes the
        // message name text_view.
        int id;
        id = R.id.frame_layout;
        FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
        if (frameLayout != null) {
            id = R.id.text_view;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView != null) {
                // The root must be a ConstraintLayout or this cast fails.
                return new AatkitItemPlacementWithNameBinding((ConstraintLayout) rootView, frameLayout, textView);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
