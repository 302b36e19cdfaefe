/*
 * Binds the eighteen child views of the placement creative history item layout, under a
 * ConstraintLayout root, to final public fields so callers reach each one without their own id
 * lookups. A caller either inflates the layout through one of the two inflate methods or passes an
 * already inflated root to bind, and both inflate paths end in bind. bind looks each child up by
 * id in a fixed order and builds the object only when every one is found; otherwise it throws,
 * naming the first missing id. Fields are set once in the private constructor and never change.
 */
package com.intentsoftware.addapptr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlevia.posters.R;

/**
 * Instances come only from bind, since the constructor is private, so every field is non-null once
 * an object exists.
 */
public final class AatkitItemPlacementCreativeHistoryBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
     * ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    /**
     * Each public field gives direct access to one child; the names follow the layout ids, for
     * example network_key becomes networkKey.
     */
    public final ImageView bitmap;
    public final View dividerEnd;
    public final TextView networkAdditionalInfo;
    /**
     * The Barrier fields are ConstraintLayout helpers, looked up and required by bind just like
     * the visible views.
     */
    public final Barrier networkCreativeBarrier;
    public final TextView networkCreativeText;
    public final TextView networkKey;
    public final Barrier networkKeyBarrier;
    public final TextView networkKeyText;
    public final TextView networkTime;
    public final Barrier networkTimeBarrier;
    public final TextView networkTimeText;
    public final View placementAdqualityDivider;
    public final Barrier placementBarrier;
    public final View placementIntervalDivider;
    public final TextView placementName;
    public final View placementNameDivider;
    public final TextView placementNameText;
    public final View placementTypeDivider;

    /**
     * Takes the views already found by bind, in the same order as the fields, and performs no
     * checks of its own.
     */
    private AatkitItemPlacementCreativeHistoryBinding(
            final ConstraintLayout rootView,
            final ImageView bitmap,
            final View dividerEnd,
            final TextView networkAdditionalInfo,
            final Barrier networkCreativeBarrier,
            final TextView networkCreativeText,
            final TextView networkKey,
            final Barrier networkKeyBarrier,
            final TextView networkKeyText,
            final TextView networkTime,
            final Barrier networkTimeBarrier,
            final TextView networkTimeText,
            final View placementAdqualityDivider,
            final Barrier placementBarrier,
            final View placementIntervalDivider,
            final TextView placementName,
            final View placementNameDivider,
            final TextView placementNameText,
            final View placementTypeDivider
    ) {
        this.rootView = rootView;
        this.bitmap = bitmap;
        this.dividerEnd = dividerEnd;
        this.networkAdditionalInfo = networkAdditionalInfo;
        this.networkCreativeBarrier = networkCreativeBarrier;
        this.networkCreativeText = networkCreativeText;
        this.networkKey = networkKey;
        this.networkKeyBarrier = networkKeyBarrier;
        this.networkKeyText = networkKeyText;
        this.networkTime = networkTime;
        this.networkTimeBarrier = networkTimeBarrier;
        this.networkTimeText = networkTimeText;
        this.placementAdqualityDivider = placementAdqualityDivider;
        this.placementBarrier = placementBarrier;
        this.placementIntervalDivider = placementIntervalDivider;
        this.placementName = placementName;
        this.placementNameDivider = placementNameDivider;
        this.placementNameText = placementNameText;
        this.placementTypeDivider = placementTypeDivider;
    }

    /**
     * Returns the very view that was passed to bind and cast to ConstraintLayout there.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent and without attaching, so the root's layout attributes get no
     * parent to form LayoutParams from, and the caller must add the view to a hierarchy itself.
     */
    @NonNull
    public static AatkitItemPlacementCreativeHistoryBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because the view is added to it
     * directly.
     */
    @NonNull
    public static AatkitItemPlacementCreativeHistoryBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent
    ) {
        // Passing parent while forcing attach to false lets the inflater build LayoutParams for
        // the root from parent without adding it yet, so attaching stays under this method's
        // control.
        View root = inflater.inflate(R.layout.aatkit_item_placement_creative_history, parent, false);
        // Adding after inflation gives the same result as inflating with attach true, but it keeps
        // the inflated root as the returned view rather than the parent, which is what bind needs.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Requires rootView to be a ConstraintLayout whose subtree holds all eighteen ids; a root of
     * another type fails the cast when the object is built. ViewBindings.findChildViewById
     * searches below rootView, so rootView's own id does not count as a match.
     */
    @NonNull
    public static AatkitItemPlacementCreativeHistoryBinding bind(@NonNull final View rootView) {
        // id always holds the last id looked up, so when a lookup fails the throw below names
        // exactly that view. Example: bitmap is found but divider_end is absent, which leaves id
        // at R.id.divider_end, and the message names that resource.
        int id;
        id = R.id.bitmap;
        ImageView bitmap = ViewBindings.findChildViewById(rootView, id);
        // Each nested check runs only after the previous view was found, so lookups stop at the
        // first missing view and later ids are never queried.
        if (bitmap != null) {
            id = R.id.divider_end;
            View dividerEnd = ViewBindings.findChildViewById(rootView, id);
            if (dividerEnd != null) {
                id = R.id.network_additional_info;
                TextView networkAdditionalInfo = ViewBindings.findChildViewById(rootView, id);
                if (networkAdditionalInfo != null) {
                    id = R.id.network_creative_barrier;
                    Barrier networkCreativeBarrier = ViewBindings.findChildViewById(rootView, id);
                    if (networkCreativeBarrier != null) {
                        id = R.id.network_creative_text;
                        TextView networkCreativeText = ViewBindings.findChildViewById(rootView, id);
                        if (networkCreativeText != null) {
                            id = R.id.network_key;
                            TextView networkKey = ViewBindings.findChildViewById(rootView, id);
                            if (networkKey != null) {
                                id = R.id.network_key_barrier;
                                Barrier networkKeyBarrier = ViewBindings.findChildViewById(rootView, id);
                                if (networkKeyBarrier != null) {
                                    id = R.id.network_key_text;
                                    TextView networkKeyText = ViewBindings.findChildViewById(rootView, id);
                                    if (networkKeyText != null) {
                                        id = R.id.network_time;
                                        TextView networkTime = ViewBindings.findChildViewById(rootView, id);
                                        if (networkTime != null) {
                                            id = R.id.network_time_barrier;
                                            Barrier networkTimeBarrier = ViewBindings.findChildViewById(rootView, id);
                                            if (networkTimeBarrier != null) {
                                                id = R.id.network_time_text;
                                                TextView networkTimeText = ViewBindings.findChildViewById(rootView, id);
                                                if (networkTimeText != null) {
                                                    id = R.id.placement_adquality_divider;
                                                    View placementAdqualityDivider = ViewBindings.findChildViewById(rootView, id);
                                                    if (placementAdqualityDivider != null) {
                                                        id = R.id.placement_barrier;
                                                        Barrier placementBarrier = ViewBindings.findChildViewById(rootView, id);
                                                        if (placementBarrier != null) {
                                                            id = R.id.placement_interval_divider;
                                                            View placementIntervalDivider = ViewBindings.findChildViewById(rootView, id);
                                                            if (placementIntervalDivider != null) {
                                                                id = R.id.placement_name;
                                                                TextView placementName = ViewBindings.findChildViewById(rootView, id);
                                                                if (placementName != null) {
                                                                    id = R.id.placement_name_divider;
                                                                    View placementNameDivider = ViewBindings.findChildViewById(rootView, id);
                                                                    if (placementNameDivider != null) {
                                                                        id = R.id.placement_name_text;
                                                                        TextView placementNameText = ViewBindings.findChildViewById(rootView, id);
                                                                        if (placementNameText != null) {
                                                                            id = R.id.placement_type_divider;
                                                                            View placementTypeDivider = ViewBindings.findChildViewById(rootView, id);
                                                                            if (placementTypeDivider != null) {
                                                                                // Reached only when all eighteen lookups returned
                                                                                // non-null; the cast here is where a root of the
                                                                                // wrong type would fail with ClassCastException.
                                                                                return new AatkitItemPlacementCreativeHistoryBinding(
                                                                                        (ConstraintLayout) rootView, bitmap, dividerEnd, networkAdditionalInfo, networkCreativeBarrier,
                                                                                        networkCreativeText, networkKey, networkKeyBarrier, networkKeyText, networkTime, networkTimeBarrier,
                                                                                        networkTimeText, placementAdqualityDivider, placementBarrier, placementIntervalDivider, placementName,
                                                                                        placementNameDivider, placementNameText, placementTypeDivider);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached from any failed check; the message appends the full resource name of id, in
        // package:type/entry form, taken from the root's resources.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
