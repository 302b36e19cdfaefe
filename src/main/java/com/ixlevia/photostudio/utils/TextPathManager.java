/*
 * A singleton that, when built, finds raw resources named txt_path01 to txt_path35 by name and
 * wraps each one found in a TextPath with a zero-based id. The paths are kept in a SparseArray for
 * lookup by id, and in a Vector of Miniature that follows ascending id order for listing.
 * buildPath turns a single SVG resource into an Android Path.
 */
package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.graphics.Path;
import android.util.SparseArray;

import app.context.StudioLib;

import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.TextPath;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import svg.SvgLoader;
import svg.PathItem;
import svg.SvgPathShape;

public final class TextPathManager {
    public static HashSet<Integer> reservedIds = new HashSet<>(Arrays.asList(15, 16, 17, 32));

    private static final TextPathManager INSTANCE = new TextPathManager();

    private SparseArray<TextPath> pathsById = new SparseArray<>();
    private Vector<Miniature> pathList;

    private TextPathManager() {
        // loadPaths must fill pathsById before the list is built from it.
        loadPaths();
        pathList = new Vector<>();
        for (int i = 0; i < pathsById.size(); i++) {
            Miniature miniature = pathsById.valueAt(i);
            if (miniature != null) {
                pathList.add(miniature);
            }
        }
    }

    /**
     * Only the first SvgPathShape child of the SVG root is used. With none, the returned path is
     * empty.
     */
    public static Path buildPath(int pathResourceId) {
        Resources resources = StudioLib.getAppContext().getResources();
        Path path = new Path();
        for (PathItem item : SvgLoader.load(resources, pathResourceId).getPathGroup().getItems()) {
            if (item.getShape() instanceof SvgPathShape) {
                path.addPath(((SvgPathShape) item.getShape()).getPath());
                break;
            }
        }
        return path;
    }

    public static TextPathManager getInstance() {
        return INSTANCE;
    }

    private void loadPaths() {
        Resources res = StudioLib.getAppContext().getResources();
        // %1$02d pads to two digits, so i = 0 gives txt_path01 and i = 34 gives txt_path35. The
        // name already carries the package and type, so getIdentifier gets null for both.
        final String template = StudioLib.getAppContext().getPackageName() + ":raw/txt_path%1$02d";

        // Resource names are numbered from 1, ids from 0
        for (int i = 0; i < 35; i++) {
            int resId = res.getIdentifier(String.format(Locale.ENGLISH, template, i + 1), null, null);
            // getIdentifier returns 0 when no resource has that name, so that id is skipped and
            // leaves a gap.
            if (resId != 0) {
                pathsById.put(i, new TextPath(i, resId));
            }
        }
    }

    public TextPath getPath(int id) {
        // Returns null for an id with no loaded resource.
        return pathsById.get(id);
    }

    public Vector<Miniature> getPathList() {
        return pathList;
    }

}
