/*
 * Builds view and transition-name pairs for an activity shared-element transition. The window's
 * status bar and navigation bar backgrounds come first, then any pairs the caller passes.
 */
package com.ixlevia.posters.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SharedElementsHelper {

    /**
     * Views that were not found are skipped. The pair takes the view's transition name, which
     * ViewCompat returns as null when none is set.
     */
    private static void addSharedElement(View v, List<Pair<View, String>> sharedElements) {
        if (v == null) {
            return;
        }

        sharedElements.add(new Pair<>(v, ViewCompat.getTransitionName(v)));
    }

    @TargetApi(21)
    public static Pair<View, String>[] createSharedElementPairs(@NonNull Activity activity, boolean includeStatusBar, @Nullable Pair<View, String>... transitions) {
        List<Pair<View, String>> sharedElements = new ArrayList<>(3);
        View decor = activity.getWindow().getDecorView();
        // Only the status bar is optional; the navigation bar is always looked up and added when
        // present.
        View statusBar = includeStatusBar ? decor.findViewById(android.R.id.statusBarBackground) : null;
        View navigationBar = decor.findViewById(android.R.id.navigationBarBackground);

        addSharedElement(statusBar, sharedElements);
        addSharedElement(navigationBar, sharedElements);

        // A varargs call with a single null pair counts as no pairs, so (activity, true, (Pair)
        // null) returns only the bar views. Nulls inside longer arrays are copied as they are.
        if (transitions != null && (transitions.length != 1 || transitions[0] != null)) {
            sharedElements.addAll(Arrays.asList(transitions));
        }

        //noinspection unchecked
        return sharedElements.toArray(new Pair[sharedElements.size()]);
    }
}
