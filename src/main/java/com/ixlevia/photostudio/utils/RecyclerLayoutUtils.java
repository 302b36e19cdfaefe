/*
 * Static helpers that configure a RecyclerView's layout manager and spacing decoration. The auto
 * variants choose orientation from the screen: in landscape the list scrolls vertically with
 * spacing on the vertical axis, in portrait it scrolls horizontally with spacing on the horizontal
 * axis. Every setup method first removes the spacing decorations it knows, so calling setup again
 * on the same view does not stack spacing.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.context.StudioLib;
import app.ui.decor.GridItemDecoration;
import app.ui.decor2.LinearSpacingDecoration;

public final class RecyclerLayoutUtils {

    /**
     * All members are static; the public constructor creates an instance with no state.
     */
    public RecyclerLayoutUtils() {
    }

    @NonNull
    public static RecyclerView.LayoutManager createGridLayout(@NonNull Context ctx, int spanCount) {
        GridLayoutManager lm = new GridLayoutManager(ctx, spanCount);
        lm.setSmoothScrollbarEnabled(true);
        return lm;
    }

    @NonNull
    public static RecyclerView.LayoutManager createHorizontalLayout(@NonNull Context ctx) {
        LinearLayoutManager lm = new LinearLayoutManager(ctx);
        lm.setOrientation(RecyclerView.HORIZONTAL);
        lm.setSmoothScrollbarEnabled(true);
        return lm;
    }

    @NonNull
    public static RecyclerView.LayoutManager createAutoLayout(@NonNull Context ctx) {
        // Landscape gives a vertical list and portrait a horizontal one.
        return StudioLib.isLandscape() ? createVerticalLayout(ctx) : createHorizontalLayout(ctx);
    }

    @NonNull
    public static RecyclerView.LayoutManager createVerticalLayout(@NonNull Context ctx) {
        LinearLayoutManager lm = new LinearLayoutManager(ctx);
        lm.setOrientation(RecyclerView.VERTICAL);
        lm.setSmoothScrollbarEnabled(true);
        return lm;
    }

    @NonNull
    public static GridItemDecoration createSpacingDecoration(int spacing) {
        return new GridItemDecoration(spacing);
    }

    @NonNull
    public static LinearSpacingDecoration createItemDecoration(int spacing) {
        return createItemDecorationWithEdges(spacing, false);
    }

    @NonNull
    public static LinearSpacingDecoration createItemDecorationWithEdges(int spacing, boolean includeEdges) {
        // Spacing goes only on the scroll axis; for example spacing 8 gives horizontal 8 and
        // vertical 0 in portrait, and the reverse in landscape.
        int horizontalSpacing = StudioLib.isLandscape() ? 0 : spacing;
        int verticalSpacing = StudioLib.isLandscape() ? spacing : 0;
        // The third argument is 1 in landscape and 0 in portrait, the same values as
        // RecyclerView.VERTICAL and HORIZONTAL.
        return new LinearSpacingDecoration(horizontalSpacing, verticalSpacing, StudioLib.isLandscape() ? 1 : 0,
                includeEdges);
    }

    public static void setupGrid(@NonNull RecyclerView rv, int spanCount) {
        // Uses the top bar height as the grid spacing.
        setupGridWithSpacing(rv, spanCount, StudioLib.getTopBarHeight());
    }

    public static void setupGridWithSpacing(@NonNull RecyclerView rv, int spanCount, int spacing) {
        // Removing old spacing first keeps a re-setup from adding a second decoration on top of
        // the first.
        removeDecorations(rv);
        rv.setLayoutManager(createGridLayout(rv.getContext(), spanCount));
        rv.addItemDecoration(createSpacingDecoration(spacing));
    }

    public static void setupHorizontal(@NonNull RecyclerView rv, int spacing) {
        // Routes through setupAuto, so in landscape this still yields a vertical list, with edge
        // spacing included.
        setupAuto(rv, spacing, true);
    }

    public static void setupAuto(@NonNull RecyclerView rv, int spacing, boolean includeEdges) {
        removeDecorations(rv);
        rv.setLayoutManager(createAutoLayout(rv.getContext()));
        // A spacing of 0 or less adds no decoration at all.
        if (spacing > 0) {
            rv.addItemDecoration(createItemDecorationWithEdges(spacing, includeEdges));
        }
    }

    public static void setupVertical(@NonNull RecyclerView rv, int spacing) {
        removeDecorations(rv);
        rv.setLayoutManager(createVerticalLayout(rv.getContext()));
        if (spacing > 0) {
            // Vertical list with spacing only between rows, orientation 1 and no edges.
            rv.addItemDecoration(new LinearSpacingDecoration(0, spacing, 1, false));
        }
    }

    /**
     * Only LinearSpacingDecoration and GridItemDecoration are removed; any other decoration on the
     * view stays.
     */
    public static void removeDecorations(@NonNull RecyclerView rv) {
        List<RecyclerView.ItemDecoration> decorationsToRemove = new ArrayList<>();

        // Decorations are collected first and removed after the loop, since removing inside the
        // loop would shift the indexes being read.
        for (int i = 0; i < rv.getItemDecorationCount(); ++i) {
            RecyclerView.ItemDecoration decoration = rv.getItemDecorationAt(i);
            if (decoration instanceof LinearSpacingDecoration
                    || decoration instanceof GridItemDecoration) {
                decorationsToRemove.add(decoration);
            }
        }

        for (RecyclerView.ItemDecoration decoration : decorationsToRemove) {
            rv.removeItemDecoration(decoration);
        }
    }
}
