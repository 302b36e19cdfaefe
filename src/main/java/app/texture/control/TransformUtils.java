package app.texture.control;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.ixlevia.photostudio.data.cookies.CookieTemplate;
import com.ixlevia.photostudio.data.cookies.SvgCookies;

/**
 * Geometry of a sticker layer on its canvas. The cookie keeps its place as fractions of the canvas:
 * leftOffset/topOffset is the top-left corner, the size (x/y, or the template's marginRight and
 * marginBottom) the width and height, and scaleX/scaleY grow or shrink it about its centre.
 */
public final class TransformUtils {

    private TransformUtils() {
    }

    /**
     * The layer's rectangle in canvas pixels, before rotation. A layer at offsets 0.25 with size 0.5
     * and scale 1 on a 1000 x 1000 canvas spans 250..750 on both axes.
     */
    public static RectF calculateBounds(SvgCookies cookie, int canvasWidth, int canvasHeight, float sizeX, float sizeY) {
        RectF rect = new RectF();
        computeBounds(cookie, sizeX, sizeY, cookie.getScaleX(), cookie.getScaleY(), canvasWidth, canvasHeight, rect);
        return rect;
    }

    /**
     * As calculateBounds, with the scale given and the result written into out.
     */
    public static void computeBounds(SvgCookies cookie, float sizeX, float sizeY, float scaleX, float scaleY,
                                     int canvasWidth, int canvasHeight, RectF out) {
        float left = cookie.getLeftOffset() * canvasWidth;
        float top = cookie.getTopOffset() * canvasHeight;
        float width = sizeX * canvasWidth;
        float height = sizeY * canvasHeight;
        float centerX = left + width / 2f;
        float centerY = top + height / 2f;
        out.set(centerX - width * scaleX / 2f, centerY - height * scaleY / 2f,
            centerX + width * scaleX / 2f, centerY + height * scaleY / 2f);
    }

    /**
     * The rectangle of the template's layer, sized by the template's margins.
     */
    public static void computeLayerRect(CookieTemplate template, int canvasWidth, int canvasHeight, RectF out) {
        computeBounds(template.svgLayer, template.marginRight, template.marginBottom,
            template.svgLayer.getScaleX(), template.svgLayer.getScaleY(), canvasWidth, canvasHeight, out);
    }

    /**
     * The turn in degrees from the line (ax, ay) to (x0, y0) to the line (bx, by) to (x1, y1), in
     * -180..180: a point a quarter turn around the same centre gives 90.
     */
    public static float computeAngle(float x0, float y0, float ax, float ay, float x1, float y1, float bx, float by) {
        double before = Math.atan2(y0 - ay, x0 - ax);
        double after = Math.atan2(y1 - by, x1 - bx);
        double degrees = Math.toDegrees(after - before);
        if (degrees > 180) {
            degrees -= 360;
        } else if (degrees < -180) {
            degrees += 360;
        }
        return (float) degrees;
    }

    /**
     * The scale after the fingers moved from startDistance apart to distance apart: the start scale
     * grows in the same ratio. With fitInside the layer is not shrunk below a tenth of its size.
     */
    public static float computeScale(float distance, float startDistance, float startScale, boolean fitInside) {
        float scale = startScale * distance / startDistance;
        return fitInside ? Math.max(scale, 0.1f) : scale;
    }

    /**
     * Keeps the layer's measured size on the cookie, as its preview picture size.
     */
    public static void applyLayerBounds(SvgCookies cookie, RectF layerRect) {
        cookie.setPreviewPictRectWidth(layerRect.width());
        cookie.setPreviewPictRectHeight(layerRect.height());
    }

    /**
     * The size of a layer for its shadow: the diagonal of its rectangle.
     */
    public static double getCookieSize(RectF rect) {
        return Math.hypot(rect.width(), rect.height());
    }

    /**
     * The handle boxes at the middle of the layer's sides, turned with the layer by angle about its
     * centre: a and b on the left and right side (the bars across x), c and d on the top and bottom.
     */
    public static void computeMirrorBoxes(RectF bounds, float angle, Matrix matrix, float barHalfWidth, float barHalfLength,
                                          RectF a, RectF b, RectF c, RectF d) {
        float[] points = {
            bounds.left, bounds.centerY(), bounds.right, bounds.centerY(),
            bounds.centerX(), bounds.top, bounds.centerX(), bounds.bottom
        };
        matrix.reset();
        matrix.postRotate(angle, bounds.centerX(), bounds.centerY());
        matrix.mapPoints(points);
        a.set(points[0] - barHalfWidth, points[1] - barHalfLength, points[0] + barHalfWidth, points[1] + barHalfLength);
        b.set(points[2] - barHalfWidth, points[3] - barHalfLength, points[2] + barHalfWidth, points[3] + barHalfLength);
        c.set(points[4] - barHalfLength, points[5] - barHalfWidth, points[4] + barHalfLength, points[5] + barHalfWidth);
        d.set(points[6] - barHalfLength, points[7] - barHalfWidth, points[6] + barHalfLength, points[7] + barHalfWidth);
    }

    /**
     * Makes the template's size fit the canvas: a side larger than the canvas brings both sides
     * down in the same ratio.
     */
    public static void normalize(CookieTemplate template) {
        float largest = Math.max(template.marginRight, template.marginBottom);
        if (largest > 1f) {
            template.marginRight /= largest;
            template.marginBottom /= largest;
        }
    }

    /** A style's shadow size (0..100, 0 = none) as the cookie's blur size (-50..50, -50 = none). */
    public static int toViewShadowSize(int styleSize) {
        return styleSize + SvgCookies.defaultShadowSize;
    }

    public static int toStyleShadowSize(int viewSize) {
        return viewSize - SvgCookies.defaultShadowSize;
    }
}
