/*
 * Holds the settings of one crop as a serializable, copyable value. copy goes through the copy
 * constructor, which clones the points, zoom state and segmentation rectangle, so the copy shares
 * none of these mutable parts with the source. Equality and hashing cover only the geometry and
 * template fields and leave out ratio, the optional flag, the zoom state and the displayed size.
 */
package com.ixlevia.photostudio.data;

import com.ixlevia.photostudio.data.cookies.Copyable;
import com.ixlevia.photostudio.utils.SerializablePointF;
import com.ixlevia.photostudio.utils.SerializableRectF;

import java.util.Objects;

import java.io.Serializable;

public class CropCookies implements Serializable, Copyable {

    private static final long serialVersionUID = -7687669551152819635L;

    private SerializablePointF p1;
    private SerializablePointF p2;
    private final int templateId;
    private final int pow;
    private final float rel;
    private final float angle;
    private float ratio;
    private boolean isOptional;
    private ZoomState zoomState;
    private float displayedWidth;
    private float displayedHeight;
    private SerializableRectF segmentationRect;

    public CropCookies(CropCookies cc) {
        p1 = new SerializablePointF(cc.p1);
        p2 = new SerializablePointF(cc.p2);
        isOptional = cc.isOptional;
        // The source must have a non-null zoom state; only the segmentation rectangle may be null,
        // and it stays null in the copy.
        zoomState = cc.zoomState.copy();
        templateId = cc.templateId;
        pow = cc.pow;
        rel = cc.rel;
        angle = cc.angle;
        ratio = cc.ratio;
        segmentationRect = cc.segmentationRect != null ? new SerializableRectF(cc.segmentationRect) : null;
        displayedWidth = cc.displayedWidth;
        displayedHeight = cc.displayedHeight;
    }

    @Override
    public Copyable copy() {
        return new CropCookies(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (!Objects.equals(p1, ((CropCookies) o).p1)) return false;
        if (templateId != ((CropCookies) o).templateId) return false;
        if (pow != ((CropCookies) o).pow) return false;
        // Comparing bit patterns makes NaN equal to NaN but 0.0f differ from -0.0f, while angle
        // below uses plain ==.
        if (Float.floatToIntBits(((CropCookies) o).rel) != Float.floatToIntBits(rel)) return false;
        if (angle != ((CropCookies) o).angle) return false;
        if (!Objects.equals(segmentationRect, ((CropCookies) o).segmentationRect)) return false;
        return Objects.equals(p2, ((CropCookies) o).p2);
    }

    @Override
    public int hashCode() {
        int result = 0;

        result = 31 * result + (p1 != null ? p1.hashCode() : 0);
        result = 31 * result + (p2 != null ? p2.hashCode() : 0);
        // a negative template id leaves the hash untouched
        result = templateId >= 0 ? 31 * result + templateId : result;
        result = 31 * result + pow;
        // The cast truncates, so angles 45.2 and 45.9 hash alike, which the equals contract
        // allows.
        result = 31 * result + (int) angle;
        // Both 0.0f and -0.0f take the 0 branch, since -0.0f != 0.0f is false.
        result = 31 * result + (rel != 0.0F ? Float.floatToIntBits(rel) : 0);
        result = segmentationRect != null ? 31 * result + segmentationRect.hashCode() : result;

        return  result;
    }
}
