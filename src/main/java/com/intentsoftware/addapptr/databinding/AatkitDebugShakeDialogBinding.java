/*
 * Binds the aatkit_debug_shake_dialog layout with one table: bind looks up the ten ids in a loop
 * into a View array, and the private constructor casts each slot to its field by index. The ids
 * array, the array indexes in the constructor and the field types must stay in the same order,
 * since a mismatch casts a view to the wrong type.
 */
package com.intentsoftware.addapptr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

/**
 * View binding for the aatkit_debug_shake_dialog layout: the logo header and the HTML message.
 */
public final class AatkitDebugShakeDialogBinding implements ViewBinding {
    /**
     * Unlike the other bindings, the fields carry no null annotations, though bind only builds the
     * binding once every view is found.
     */
    private final LinearLayout rootView;
    public final ImageView appLogoCenter;
    public final ImageView appLogoLeft;
    public final ImageView appLogoRight;
    public final TextView debugDialogMessage;
    public final TextView headerCenter;
    public final TextView headerLeft;
    public final TextView headerRight;
    public final ConstraintLayout logoCenter;
    public final ConstraintLayout logoLeft;
    public final ConstraintLayout logoRight;

    /**
     * views[i] holds the view for ids[i]; for example, views[3] is the debug_dialog_message
     * TextView.
     */
    private AatkitDebugShakeDialogBinding(LinearLayout rootView, View[] views) {
        this.rootView = rootView;
        appLogoCenter = (ImageView) views[0];
        appLogoLeft = (ImageView) views[1];
        appLogoRight = (ImageView) views[2];
        debugDialogMessage = (TextView) views[3];
        headerCenter = (TextView) views[4];
        headerLeft = (TextView) views[5];
        headerRight = (TextView) views[6];
        logoCenter = (ConstraintLayout) views[7];
        logoLeft = (ConstraintLayout) views[8];
        logoRight = (ConstraintLayout) views[9];
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AatkitDebugShakeDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AatkitDebugShakeDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated unattached, then added to the parent by hand when attachToParent is set.
        View root = inflater.inflate(R.layout.aatkit_debug_shake_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AatkitDebugShakeDialogBinding bind(@NonNull View rootView) {
        int[] ids = {R.id.app_logo_center, R.id.app_logo_left, R.id.app_logo_right, R.id.debug_dialog_message,
                R.id.header_center, R.id.header_left, R.id.header_right, R.id.logo_center, R.id.logo_left, R.id.logo_right};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // The loop stops at the first id with no view and reports its resource name, so later
            // ids are not checked.
            views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
            if (views[i] == null) {
                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(ids[i]));
            }
        }
        // The root is cast to LinearLayout, the layout's expected root type.
        return new AatkitDebugShakeDialogBinding((LinearLayout) rootView, views);
    }
}
