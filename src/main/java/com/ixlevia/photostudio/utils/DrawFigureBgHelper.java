/*
 * Draws a figure (rectangle, rounded rectangle, circle, parallelogram, rhombus or full-width band,
 * filled or outlined) around a region r that lies in a larger frame mr. computePadding decides how
 * far the figure reaches past r on each side; getPaddedRect returns that box and drawFigure paints
 * into it with a tiled bitmap, a flat color or a blurred copy of the source image. The static
 * defaultWidth and defaultHeight, set through their setters, feed the full-width cases, and
 * fitPictureRect scales a picture so its content bounds cover a rectangle.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import app.edit.filter.BitmapEffects;
import svg.ImageSource;

public class DrawFigureBgHelper {
    // Line in the form y = slope * x + intercept
    private static class Line {
        final float slope;
        final float intercept;

        private Line(float slope, float intercept) {
            this.slope = slope;
            this.intercept = intercept;
        }

        /**
         * Turns the slope back into an angle with atan, subtracts 90 degrees and builds the line
         * through the point; a 45-degree line gives a perpendicular of slope tan(-45°) = -1.
         */
        static Line perpendicularAt(Line line, float atX, float atY) {
            return withAngleThrough((float) Math.toDegrees(Math.atan(line.slope)) - 90, atX, atY);
        }

        /**
         * The intercept solves y = slope * x + b for the given point.
         */
        static Line withAngleThrough(float angleDeg, float throughX, float throughY) {
            float slope = (float) Math.tan(Math.toRadians(angleDeg));
            return new Line(slope, throughY - slope * throughX);
        }
    }

    /**
     * After both lines are negated, the first expression equals (i2 - i1) / (s1 - s2), the
     * crossing's x-coordinate, and the second equals s1 times that plus i1, its y-coordinate; the
     * PointF holds them as (second, first). Its only callers measure distances between two such
     * points, which come out the same in either axis order.
     */
    private static PointF intersect(Line line1, Line line2) {
        line1 = new Line(-line1.slope / 1, -line1.intercept / 1);
        line2 = new Line(-line2.slope / 1, -line2.intercept / 1);

        float y = (line1.intercept - line2.intercept) / (line2.slope - line1.slope);
        float x = -(line1.slope * y + line1.intercept) / 1;
        return new PointF(x, y);
    }

    /**
     * Extra extent added to each side of r; the two-argument constructor pads only left and right.
     */
    private static class Padding {
        final float left;
        final float right;
        final float top;
        final float bottom;

        private Padding(float sideLeft, float sideRight) {
            this.left = sideLeft;
            this.right = sideRight;
            this.top = 0;
            this.bottom = 0;
        }

        private Padding(float left, float right, float top, float bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }
    }

    /**
     * Shapes without their own case, RECTANGLE and NONE among them, fall to default and get zero
     * padding.
     */
    private static Padding computePadding(ShapeType shape, RectF r, Rect mr, float rotate, float marginCenterX, float marginCenterY, boolean flip) {
        switch (shape) {
            case FULL_WIDTH_FIGURE:
            case FULL_WIDTH_FIGURE_EMPTY: {
                // The flip flag adds 90 degrees, turning a horizontal band vertical; figSize is
                // how far mr reaches along the band's direction.
                float degRotation = (flip ? 90 : 0) + rotate;
                // Length of the figure along the rotated axis, enough to cover the whole image
                float figSize;
                // At exact multiples of 90 the band runs along an edge: multiples of 180 take mr's
                // width, the others its height.
                if (Float.compare(0, Math.abs(degRotation % 90)) == 0) {
                    figSize = Float.compare(0, Math.abs(degRotation % 180)) == 0 ? mr == null ? defaultWidth : mr.width() : mr == null ? defaultHeight : mr.height();
                } else {
                    // Otherwise each corner of mr drops a perpendicular onto a line at the band
                    // angle, and the farther-apart diagonal pair of foot points gives mr's extent
                    // along the band. A 100x100 mr at 45 degrees puts top-left and bottom-right
                    // 141.4 apart and the other pair 0 apart, so figSize is 141.4.
                    Line line = Line.withAngleThrough(degRotation, mr.left + r.left, mr.top + r.top + r.height() / 2);
                    Line lineLeftTop = Line.perpendicularAt(line, mr.left, mr.top);
                    Line lineRightTop = Line.perpendicularAt(line, mr.right, mr.top);
                    Line lineLeftBottom = Line.perpendicularAt(line, mr.left, mr.bottom);
                    Line lineRightBottom = Line.perpendicularAt(line, mr.right, mr.bottom);
                    PointF pontLeftTop = intersect(line, lineLeftTop);
                    PointF pontRightTop = intersect(line, lineRightTop);
                    PointF pontLeftBottom = intersect(line, lineLeftBottom);
                    PointF pontRightBottom = intersect(line, lineRightBottom);
                    float dw1 = pointDistance(pontLeftTop, pontRightBottom);
                    float dw2 = pointDistance(pontLeftBottom, pontRightTop);
                    figSize = Math.max(dw1, dw2);
                }

                // Java's % keeps the sign, so negatives are shifted into [0, 360); -30 becomes
                // 330.
                rotate = degRotation % 360;
                if (rotate < 0) {
                    rotate += 360;
                }
                // The band's start corner follows the quadrant: below 90 top-left, below 180
                // top-right, below 270 bottom-right, otherwise bottom-left.
                float figRotatePointX, figRotatePointY;
                if (rotate >= 0 && rotate < 90) {
                    figRotatePointX = mr.left;
                    figRotatePointY = mr.top;
                } else if (rotate >= 90 && rotate < 180) {
                    figRotatePointX = mr.right;
                    figRotatePointY = mr.top;
                } else if (rotate >= 180 && rotate < 270) {
                    figRotatePointX = mr.right;
                    figRotatePointY = mr.bottom;
                } else {
                    figRotatePointX = mr.left;
                    figRotatePointY = mr.bottom;
                }

                // dBefore projects the corner-to-margin-centre vector onto the band direction;
                // subtracting the centre's distance from r.left gives r's left edge measured from
                // the start corner. Left padding adds 20% of mr's width and right padding fills
                // the rest of figSize plus 40%. Example: rotate 0, mr (0,0,200,100), r
                // (50,40,150,60), centre (100,50) give figSize 200, dBefore 100, dAfter 50 and
                // paddings 90 and 90, so the band spans -40 to 240, 40 past each side of mr.
                double rotateRad = Math.toRadians(rotate);
                double rotateDx = Math.cos(rotateRad);
                double rotateDy = Math.sin(rotateRad);
                double marginDx = marginCenterX - figRotatePointX;
                double marginDy = marginCenterY - figRotatePointY;
                double dBefore = marginDx * rotateDx + marginDy * rotateDy;
                double dAfter = dBefore - (marginCenterX - r.left);
                float leftPadding = (float) dAfter + mr.width() * 0.2f;
                float rightPadding = figSize - leftPadding - r.width() + mr.width() * 0.4f;
                // Flipped, the same lengths are applied vertically as top and bottom padding.
                if (flip) {
                    return new Padding(0, 0, leftPadding, rightPadding);
                }
                return new Padding(leftPadding, rightPadding);
            }
            case ROUND_RECT:
            case CIRCLE_EMPTY:
            case ROUND_RECT_EMPTY: {
                return new Padding(0, 0);
            }
            case RHOMBUS:
            case RHOMBUS_EMPTY: {
                if (flip) {
                    // Flipped rhombuses point up and down, so the padding comes from the width;
                    // unflipped, a height of 100 gives 50 * 0.5 / 1.732 ≈ 14.43 per side.
                    float padding = (float) (r.width() / 2 * 0.5f / Math.tan(Math.toRadians(60)));
                    return new Padding(0, 0, padding, padding);
                }
                float padding = (float) (r.height() / 2 * 0.5f / Math.tan(Math.toRadians(60)));
                return new Padding(padding, padding);
            }
            case PARALLELOGRAM:
            case PARALLELOGRAM_EMPTY: {
                // A height of 100 gives about 43.3 per side; createParallelogramPath turns this
                // into sides sloped at 60 degrees.
                float figLeftRightPadding = (float) (r.height() * 0.75f / Math.tan(Math.toRadians(60)));
                return new Padding(figLeftRightPadding, figLeftRightPadding);
            }
            case CIRCLE: {
                // Both sides grow to the diagonal, making the padded box a square that holds a
                // circle of radius half the diagonal; 300x400 gives 500, so 100 left and right and
                // 50 top and bottom.
                float w = r.width();
                float h = r.height();
                float diagonal = (float) Math.sqrt(w * w + h * h);
                float dw = diagonal - w;
                float dh = diagonal - h;
                return new Padding(dw / 2, dw / 2, dh / 2, dh / 2);
            }
            default:
            case RECTANGLE_EMPTY:
                return new Padding(0, 0);
        }
    }

    private static float distanceBetween(float xA, float yA, float xB, float yB) {
        float xDiff = xB - xA;
        float yDiff = yB - yA;
        return (float) Math.sqrt((xDiff * xDiff + yDiff * yDiff));
    }

    private static float pointDistance(PointF a, PointF b) {
        return distanceBetween(a.x, a.y, b.x, b.y);
    }

    /**
     * The same box drawFigure starts from, but kept in float and without the int truncation, path
     * bounds or default-size stretch that drawFigure may apply to the rect it returns.
     */
    public static RectF getPaddedRect(ShapeType shape, RectF r, Rect mr, float rotate, float marginCenterX, float marginCenterY, boolean flip) {
        Padding p = computePadding(shape, r, mr, rotate, marginCenterX, marginCenterY, flip);
        return new RectF(r.left - p.left, r.top - p.top, r.right + p.right, r.bottom + p.bottom);
    }

    /**
     * isMirroredV negates the x scale and isMirroredH the y scale, both about f's centre, so the
     * picture flips in place; save and restore drop the scale afterwards.
     */
    public static void drawMirroredPicture(Canvas canvas, RectF f, Picture p, ImageSource pictureSource, boolean isMirroredV, boolean isMirroredH) {
        RectF bounds = fitPictureRect(f, pictureSource);
        float sx = isMirroredV ? -1 : 1;
        float sy = isMirroredH ? -1 : 1;
        canvas.save();
        canvas.scale(sx, sy, f.centerX(), f.centerY());
        canvas.drawPicture(p, bounds);
        canvas.restore();
    }

    /**
     * drawFigure's BLUR branch passes its fillColor argument here as the radius.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius) {
        return BitmapEffects.blur(bitmap, radius);
    }

    /**
     * Draws with the canvas shifted to the padded box's top-left, so every shape is built from
     * (0,0) at dstWidth x dstHeight; sizes and offsets are truncated to int, and the shift is
     * undone before returning the rect moved back into canvas coordinates.
     */
    public static RectF drawFigure(Canvas canvas, ShapeType shape, Bitmap srcBitmap, RectF r, Rect mr, float rotate, float marginCenterX, float marginCenterY, DrawType drawType, Bitmap fillBitmap, int fillColor, int frameColor, int alpha, float strokeWidth, boolean flip) {
        Padding padding = computePadding(shape, r, mr, rotate, marginCenterX, marginCenterY, flip);
        int dstWidth = (int) (r.width() + padding.left + padding.right);
        int dstHeight = (int) (r.height() + padding.top + padding.bottom);
        int translateX = (int) (r.left - padding.left);
        int translateY = (int) (r.top - padding.top);
        canvas.translate(translateX, translateY);
        Paint paint = new Paint();
        Paint strokePaint = createStrokePaint(frameColor, strokeWidth);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Any shape whose constant name contains EMPTY is drawn in COLOR mode, and SVG is handled
        // as COLOR, so only IMAGE and BLUR can set a shader.
        DrawType type = shape.toString().contains("EMPTY") ? DrawType.COLOR : drawType;
        type = type == DrawType.SVG ? DrawType.COLOR : type;
        switch (type) {
            case IMAGE: {
                paint.setAlpha(alpha);
                break;
            }
            case COLOR: {
                // setColor replaces the alpha too, so setAlpha must follow it; clearing fillBitmap
                // keeps the shader step below from running.
                paint.setColor(frameColor);
                paint.setAlpha(alpha);
                strokePaint.setColor(frameColor);
                strokePaint.setAlpha(alpha);
                fillBitmap = null;
                break;
            }
            case BLUR: {
                // Render the source image into the padded area, then blur it
                Bitmap imageBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(imageBitmap);
                if (srcBitmap != null) {
                    // The source is scaled to mr's size, moved so mr's top-left sits at its offset
                    // from the padded origin, then rotated by -rotate about the margin centre in
                    // those same local coordinates.
                    Matrix matrix = new Matrix();
                    matrix.reset();
                    matrix.preScale((float) mr.width() / srcBitmap.getWidth(), (float) mr.height() / srcBitmap.getHeight());
                    matrix.postTranslate(mr.left - r.left + padding.left, mr.top - r.top + padding.top);
                    matrix.postRotate(-rotate, marginCenterX - r.left + padding.left, marginCenterY - r.top + padding.top);
                    bitmapCanvas.drawBitmap(srcBitmap, matrix, new Paint(Paint.ANTI_ALIAS_FLAG));
                }
                // The blurred bitmap is exactly the padded box's size, so the shader below maps it
                // one-to-one onto the box.
                fillBitmap = blurBitmap(imageBitmap, fillColor);
                break;
            }
        }
        // The shader is set after the translate, so the tiled fill bitmap starts at the padded
        // box's top-left.
        if (type != DrawType.COLOR && fillBitmap != null) {
            paint.setShader(new BitmapShader(fillBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }

        RectF paddedRect = new RectF(0, 0, dstWidth, dstHeight);
        int fullWidth = mr.width();
        int h = mr.height();
        // Integer 5% of mr's larger side; 1080x1920 gives 96.
        int roundRectRadius = calcRoundRadius(fullWidth, h);
        switch (shape) {
            case RECTANGLE: {
                canvas.drawRect(paddedRect, paint);
                break;
            }
            case CIRCLE: {
                canvas.drawCircle(paddedRect.centerX(), paddedRect.centerY(), calcCircleRadius(r), paint);
                break;
            }
            case ROUND_RECT: {
                canvas.drawRoundRect(paddedRect, roundRectRadius, roundRectRadius, paint);
                break;
            }
            case PARALLELOGRAM: {
                Path parallelogramPath = createParallelogramPath(padding, r, strokeWidth);
                // computeBounds overwrites paddedRect, so for parallelograms and rhombuses the
                // returned rect is the outline's own bounds.
                parallelogramPath.computeBounds(paddedRect, true);
                canvas.drawPath(parallelogramPath, paint);
                break;
            }
            case RHOMBUS: {
                Path rhombusPath = createRhombusPath(padding, r, strokeWidth, flip);
                rhombusPath.computeBounds(paddedRect, true);
                canvas.drawPath(rhombusPath, paint);
                break;
            }
            case FULL_WIDTH_FIGURE: {
                canvas.drawRect(paddedRect, paint);
                break;
            }
            case FULL_WIDTH_FIGURE_EMPTY: {
                // The outlined band is stretched past both ends along its own axis by the static
                // default size.
                if (flip) {
                    paddedRect.top -= defaultHeight;
                    paddedRect.bottom += defaultHeight;
                } else {
                    paddedRect.left -= defaultWidth;
                    paddedRect.right += defaultWidth;
                }
                canvas.drawRect(paddedRect, strokePaint);
                break;
            }
            case RECTANGLE_EMPTY: {
                canvas.drawRect(paddedRect, strokePaint);
                break;
            }
            case CIRCLE_EMPTY: {
                canvas.drawCircle(paddedRect.centerX(), paddedRect.centerY(), calcCircleRadius(r), strokePaint);
                break;
            }
            case ROUND_RECT_EMPTY: {
                canvas.drawRoundRect(paddedRect, roundRectRadius, roundRectRadius, strokePaint);
                break;
            }
            case PARALLELOGRAM_EMPTY: {
                Path parallelogramPath = createParallelogramPath(padding, r, strokeWidth);
                parallelogramPath.computeBounds(paddedRect, true);
                canvas.drawPath(parallelogramPath, strokePaint);
                break;
            }
            case RHOMBUS_EMPTY: {
                Path rhombusPath = createRhombusPath(padding, r, strokeWidth, flip);
                rhombusPath.computeBounds(paddedRect, true);
                canvas.drawPath(rhombusPath, strokePaint);
                break;
            }
            case NONE: {
                break;
            }
        }

        // Undoes exactly the int offsets applied above, restoring the caller's canvas matrix.
        canvas.translate(-translateX, -translateY);
        paddedRect.offset(translateX, translateY);
        return paddedRect;
    }

    /**
     * Color and alpha are set later in drawFigure's COLOR branch; each stroked shape is an EMPTY
     * one, which forces that branch.
     */
    private static Paint createStrokePaint(int frameColor, float strokeWidth) {
        final Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        return strokePaint;
    }

    /**
     * With p = padding.left, sinWidth is p/3, so the top edge runs from 4p/3 to width + 2p and the
     * bottom from 0 to width + 2p/3; since p = 0.75 * height / tan 60°, that 4p/3 shift gives
     * 60-degree sides. A height of 100 gives p ≈ 43.3 and a top-left x of about 57.7. The path is
     * not closed and starts and ends offset by strokeWidth/3 plus 3 around that corner.
     */
    private static Path createParallelogramPath(Padding padding, RectF r, float strokeWidth) {
        final Path parallelogramPath = new Path();
        float sinWidth = padding.left / 0.75f * 0.25f;
        parallelogramPath.moveTo(sinWidth + padding.left - strokeWidth / 3 - 3, 0);
        parallelogramPath.lineTo(r.width() + padding.left * 2, 0);
        parallelogramPath.lineTo(r.width() + padding.left - sinWidth, r.height());
        parallelogramPath.lineTo(0, r.height());
        parallelogramPath.lineTo(sinWidth + padding.left, -strokeWidth / 3 + 3);
        return parallelogramPath;
    }

    /**
     * The /0.5f * 0.5f steps leave the paddings unchanged; with both equal to s, the unflipped
     * outline has points at the middle of the left and right sides (x 0 and width + 2s) and flat
     * edges from 2s to width, and the flipped one is the same shape turned to point up and down. A
     * height of 100 gives s ≈ 14.43, so the top edge starts at about 28.9.
     */
    private static Path createRhombusPath(Padding padding, RectF r, float strokeWidth, boolean flip) {
        final Path path = new Path();
        if (flip) {
            float verticalSinHeight = padding.top / 0.5f * 0.5f;
            float verticalSinHeightBottom = padding.bottom / 0.5f * 0.5f;
            float verticalRhombusPadding = verticalSinHeight + verticalSinHeightBottom;
            path.moveTo(0, verticalRhombusPadding - strokeWidth / 3 - 3);
            path.lineTo(0, r.height() + verticalSinHeight - verticalSinHeightBottom);
            path.lineTo(r.width() / 2, r.height() + verticalSinHeight * 2);
            path.lineTo(r.width(), r.height() + verticalSinHeightBottom - verticalSinHeight);
            path.lineTo(r.width(), verticalRhombusPadding);
            path.lineTo(r.width() / 2, 0);
            path.lineTo(-strokeWidth / 3 + 3, verticalRhombusPadding);
        } else {
            float sinWidth = padding.left / 0.5f * 0.5f;
            float sinWidthRight = padding.right / 0.5f * 0.5f;
            float horizontalRhombusPadding = sinWidth + sinWidthRight;
            path.moveTo(horizontalRhombusPadding - strokeWidth / 3 - 3, 0);
            path.lineTo(r.width() + sinWidthRight - sinWidth, 0);
            path.lineTo(r.width() + sinWidthRight * 2, r.height() / 2);
            path.lineTo(r.width() + sinWidthRight - sinWidth, r.height());
            path.lineTo(horizontalRhombusPadding, r.height());
            path.lineTo(0, r.height() / 2);
            path.lineTo(horizontalRhombusPadding, -strokeWidth / 3 + 3);
        }
        return path;
    }

    private static int calcRoundRadius(int fullWidth, int h) {
        return Math.max(fullWidth, h) * 50 / 1000;
    }

    private static float calcCircleRadius(RectF r) {
        float w = r.width();
        float h = r.height();
        return (float) (Math.sqrt(w * w + h * h) / 2);
    }

    /**
     * Content bounds become margins as fractions of the picture size, and the picture is scaled so
     * its content covers rect: matched on rect's relatively longer axis, overflow centred on the
     * other. A 100x100 picture with content (10,10,90,90) and rect (0,0,100,200) matches height,
     * giving top -25 and bottom 225, a 250-wide picture with 200 of content centred, so
     * (-75,-25,175,225).
     */
    public static RectF fitPictureRect(RectF rect, ImageSource picture) {
        RectF ps = picture.getContentBounds();
        float ph = picture.getPicture().getHeight();
        float pw = picture.getPicture().getWidth();
        float rectAspect = (float) rect.height() / rect.width();
        float pictureAspect = ph / pw;
        float psAspect = ps.height() / ps.width();
        float psBoundsLeft = ps.left / pw;
        float psBoundsRight = (pw - ps.right) / pw;
        float psBoundsTop = ps.top / ph;
        float psBoundsBottom = (ph - ps.bottom) / ph;
        float top, bottom, left, right;
        if (rectAspect > psAspect) {
            top = rect.top - (rect.height() / (1 - psBoundsTop - psBoundsBottom)) * psBoundsTop;
            bottom = rect.bottom + (rect.height() / (1 - psBoundsTop - psBoundsBottom)) * psBoundsBottom;
            float pWidth = (bottom - top) / pictureAspect;
            float contentPWidth = pWidth * (1 - psBoundsLeft - psBoundsRight);
            left = rect.left - pWidth * psBoundsLeft - (contentPWidth - rect.width()) / 2;
            right = rect.right + pWidth * psBoundsRight + (contentPWidth - rect.width()) / 2;
        } else {
            left = rect.left - (rect.width() / (1 - psBoundsLeft - psBoundsRight)) * psBoundsLeft;
            right = rect.right + (rect.width() / (1 - psBoundsLeft - psBoundsRight)) * psBoundsRight;

            float pHeight = (right - left) * pictureAspect;
            float contentPHeight = pHeight * (1 - psBoundsTop - psBoundsBottom);
            top = rect.top - pHeight * psBoundsTop - (contentPHeight - rect.height()) / 2;
            bottom = rect.bottom + pHeight * psBoundsBottom + (contentPHeight - rect.height()) / 2;
        }
        return new RectF(left, top, right, bottom);
    }

    /**
     * Indices follow ShapeType declaration order; anything outside it gives NONE.
     */
    public static ShapeType getShapeType(int index) {
        if (index > -1 && index < ShapeType.values().length) {
            return ShapeType.values()[index];
        }
        return ShapeType.NONE;
    }

    /**
     * Shared by all callers and zero until the setters run.
     */
    private static int defaultWidth, defaultHeight;

    public static void setDefaultHeight(int defaultHeight) {
        DrawFigureBgHelper.defaultHeight = defaultHeight;
    }

    public static void setDefaultWidth(int defaultWidth) {
        DrawFigureBgHelper.defaultWidth = defaultWidth;
    }

    public enum DrawType {
        BLUR,
        IMAGE,
        COLOR,
        SVG
    }

    /**
     * drawFigure spots outline shapes by EMPTY in the constant name and getShapeType maps ordinals
     * to constants, so renaming or reordering changes behaviour.
     */
    public enum ShapeType {
        FULL_WIDTH_FIGURE_EMPTY, CIRCLE_EMPTY, ROUND_RECT_EMPTY, PARALLELOGRAM_EMPTY, RHOMBUS_EMPTY, RECTANGLE_EMPTY, FULL_WIDTH_FIGURE, CIRCLE, ROUND_RECT, PARALLELOGRAM, RHOMBUS, RECTANGLE, NONE
    }
}
