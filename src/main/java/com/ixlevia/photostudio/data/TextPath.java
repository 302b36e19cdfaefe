/*
 * Describes a text-path item. id selects the raw resource and whether the shape is mirrored, while
 * pathId selects the geometry that TextPathManager builds. buildPath creates the Path on its first
 * call and caches it, flipping it horizontally for ids listed in TextPathManager.reservedIds.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;

import androidx.annotation.Nullable;

import app.context.StudioLib;
import model.ImageModel;
import model.TextPathModel;
import com.ixlevia.photostudio.utils.TextPathManager;

import java.util.Locale;

public class TextPath implements IdentifiedItem {

    private int id;
    private int pathId;
    private final ImageModel model;
    /**
     * Filled lazily by buildPath. Once set, the same Path object goes to every caller, so a caller
     * that changes it changes what later callers get.
     */
    private Path cachedPath;

    public TextPath(int id, int pathId) {
        this.id = id;
        this.pathId = pathId;
        model = new TextPathModel(id);
    }

    @Override
    public int getPackId() {
        return 0;
    }

    @Override
    public void clearFavorite() {

    }

    public int getPathId() {
        return pathId;
    }

    public Path buildPath() {
        if (cachedPath == null) {
            cachedPath = TextPathManager.buildPath(pathId);
            // mirror the listed paths horizontally around their center
            if (TextPathManager.reservedIds.contains(id)) {
                Matrix matrix = new Matrix();
                RectF rect = new RectF();
                cachedPath.computeBounds(rect, false);
                // Scaling x by -1 about the centre of the bounds keeps the flipped path in the
                // same box; with x bounds 10 to 50 the centre is 30, so a point at 10 moves to 50.
                matrix.postScale(-1, 1, rect.centerX(), rect.centerY());
                cachedPath.transform(matrix);
            }
        }
        return cachedPath;
    }

    public Uri getResourceUri() {
        // Builds the resource name from id+1, padded to two digits: id 0 gives txt_path01 and id
        // 11 gives txt_path12. Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        return Uri.parse("android.resource://" + StudioLib.getAppContext().getPackageName() + String.format(Locale.ENGLISH, "/raw/txt_path%1$02d", id + 1));
    }

    @Override
    public int getId() {
        return id;
    }

    @Nullable
    @Override
    public ImageModel getModel() {
        return model;
    }

    @Override
    public String getPath() {
        return null;
    }

}
