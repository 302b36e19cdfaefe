package svg;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.SizeF;

import androidx.annotation.Nullable;

import com.ixlevia.photostudio.data.cookies.SvgCookies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed SVG (see SvgLoader): its drawn items in document order, its size and viewBox, and the
 * look set over them (fill colour, alpha, replaced colours, outline, glow). getPicture records the
 * items with that look at the SVG's size; the renderer draws them into a rect, where a gradient or
 * a texture can fill them.
 */
public class ImageSource {

    /**
     * The items of the file, with an opacity over the colours they bring.
     */
    public class PathGroup {
        final List<PathItem> items = new ArrayList<>();
        private int alpha = 255;

        public List<PathItem> getItems() {
            return items;
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
            picture = null;
        }
    }

    private final PathGroup pathGroup = new PathGroup();
    private final float width;
    private final float height;
    @Nullable private final RectF viewBox;
    @Nullable private final RectF bounds;
    private final boolean pattern;
    private final Renderer renderer = new Renderer();

    // 0: the items keep their own colours
    private int color;
    private int alpha = 255;
    private final Map<Integer, Integer> replacedColors = new HashMap<>();
    private int outlineColor;
    private float outlineWidth;
    private int outlineAlpha = 255;
    private int glowColor;
    private int glowAlpha;
    private float glowSize;

    private Picture picture;

    ImageSource(List<PathItem> items, float width, float height, @Nullable RectF viewBox, @Nullable RectF bounds, boolean pattern) {
        pathGroup.items.addAll(items);
        this.width = width;
        this.height = height;
        this.viewBox = viewBox;
        this.bounds = bounds;
        this.pattern = pattern;
    }

    public PathGroup getPathGroup() {
        return pathGroup;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    /**
     * The items with the current look, at the SVG's size. The recording is kept until the look
     * changes.
     */
    public Picture getPicture() {
        if (picture == null) {
            picture = record(null, 0, alpha);
        }
        return picture;
    }

    /**
     * Records the picture ahead of the first draw.
     */
    public void prepare() {
        getPicture();
    }

    /**
     * Every item drawn with paint, as for a silhouette.
     */
    public Picture createPicture(Paint paint) {
        return record(paint, 0, 255);
    }

    /**
     * Every item drawn in color, the whole at alpha.
     */
    public Picture createPicture(int color, int alpha) {
        return record(null, color, alpha);
    }

    private Picture record(@Nullable Paint paint, int tint, int alpha) {
        Picture result = new Picture();
        Canvas canvas = result.beginRecording(Math.round(width), Math.round(height));
        drawItems(canvas, toPicture(), paint, null, tint, alpha);
        result.endRecording();
        return result;
    }

    /**
     * Maps SVG user units to the picture: the viewBox is fitted into width x height, centred.
     */
    private Matrix toPicture() {
        Matrix m = new Matrix();
        if (viewBox != null) {
            m.setRectToRect(viewBox, new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        }
        return m;
    }

    private void drawItems(Canvas canvas, Matrix m, @Nullable Paint silhouette, @Nullable Shader fill, int tint, int alpha) {
        Path path = new Path();
        for (PathItem item : pathGroup.items) {
            item.path.transform(m, path);
            if (silhouette != null) {
                canvas.drawPath(path, silhouette);
                continue;
            }
            boolean filled = item.paint.getStyle() == Paint.Style.FILL;
            if (filled && glowSize > 0 && glowAlpha > 0) {
                Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
                glow.setColor(glowColor);
                glow.setAlpha(glowAlpha * alpha / 255);
                glow.setMaskFilter(new BlurMaskFilter(glowSize, BlurMaskFilter.Blur.NORMAL));
                canvas.drawPath(path, glow);
            }
            if (filled && outlineWidth > 0) {
                // Drawn under the fill at twice the width, so outlineWidth shows outside the shape.
                Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
                outline.setStyle(Paint.Style.STROKE);
                outline.setStrokeJoin(Paint.Join.ROUND);
                outline.setStrokeWidth(outlineWidth * 2);
                outline.setColor(outlineColor);
                outline.setAlpha(Color.alpha(outlineColor) * outlineAlpha / 255 * alpha / 255);
                canvas.drawPath(path, outline);
            }
            Paint paint = new Paint(item.paint);
            int own = item.paint.getColor();
            Integer replaced = replacedColors.get(own | 0xFF000000);
            if (tint != 0 || color != 0) {
                paint.setColor(tint != 0 ? tint : color);
                paint.setAlpha(Color.alpha(paint.getColor()) * alpha / 255);
            } else {
                paint.setColor(replaced != null ? (replaced & 0xFFFFFF) | (own & 0xFF000000) : own);
                paint.setAlpha(Color.alpha(own) * pathGroup.alpha / 255 * alpha / 255);
            }
            if (!filled) {
                paint.setStrokeWidth(m.mapRadius(item.paint.getStrokeWidth()));
            } else if (fill != null) {
                paint.setShader(fill);
            }
            canvas.drawPath(path, paint);
        }
    }

    /**
     * The rect marked by a rect with id "bounds" in the file, in picture units; null without one.
     */
    @Nullable
    public RectF getBounds() {
        if (bounds == null) return null;
        RectF r = new RectF(bounds);
        toPicture().mapRect(r);
        return r;
    }

    public boolean isCropped() {
        return bounds != null;
    }

    /**
     * The area the items cover, in picture units.
     */
    public RectF getContentBounds() {
        RectF result = new RectF();
        RectF r = new RectF();
        for (PathItem item : pathGroup.items) {
            item.path.computeBounds(r, true);
            result.union(r);
        }
        toPicture().mapRect(result);
        return result;
    }

    public boolean hasViewBox() {
        return viewBox != null;
    }

    @Nullable
    public RectF getViewBox() {
        return viewBox;
    }

    public SizeF getSize() {
        return new SizeF(width, height);
    }

    /**
     * True when the file has items and all of them are painted in one colour.
     */
    public boolean isSingleColor() {
        List<PathItem> items = pathGroup.items;
        for (PathItem item : items) {
            if (item.paint.getColor() != items.get(0).paint.getColor()) return false;
        }
        return !items.isEmpty();
    }

    /**
     * True when the file declares a pattern.
     */
    public boolean isPattern() {
        return pattern;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        picture = null;
    }

    /**
     * A colour other than 0 paints every item; 0 gives the items their own colours back.
     */
    public void setColor(int color) {
        this.color = color;
        picture = null;
    }

    /**
     * Items painted in from (alpha aside) are drawn in to, with their own alpha.
     */
    public void replaceColor(int from, int to) {
        replacedColors.put(from | 0xFF000000, to);
        picture = null;
    }

    public void setOutlineColor(int color) {
        outlineColor = color;
        picture = null;
    }

    public void setOutlineAlpha(int alpha) {
        outlineAlpha = alpha;
        picture = null;
    }

    public void setOutlineWidth(float width) {
        outlineWidth = width;
        picture = null;
    }

    public void setBorder(int color, int size) {
        outlineColor = color;
        outlineWidth = size;
        picture = null;
    }

    public void setGlowAlpha(int alpha) {
        glowAlpha = alpha;
        picture = null;
    }

    /**
     * Takes the cookie's colour (0 keeps the file's), alpha, border as the outline, and glow.
     */
    public void applyCookies(SvgCookies cookies) {
        color = cookies.getNewColor();
        alpha = cookies.getAlpha();
        outlineColor = cookies.getBorderColor();
        outlineWidth = cookies.getBorderSize();
        glowColor = cookies.getGlowColor();
        glowAlpha = cookies.getGlowAlpha();
        glowSize = cookies.getGlowSize();
        picture = null;
    }

    /**
     * applyCookies, and the cookie's texture scale for the renderer.
     */
    public void applyCookiesWithPlacement(SvgCookies cookies) {
        applyCookies(cookies);
        renderer.setTextureScale(cookies.getTextureScaleX(), cookies.getTextureScaleY());
    }

    /**
     * Draws the items into a rect with the current look, filled by a gradient shader or a texture
     * bitmap when one is set.
     */
    public class Renderer {
        @Nullable private Shader shader;
        @Nullable private Bitmap texture;
        @Nullable private Matrix textureMatrix;
        private final Matrix placement = new Matrix();

        /**
         * A gradient made for the size of the drawn rect; it replaces any texture.
         */
        public void setShader(Shader shader) {
            this.shader = shader;
            texture = null;
        }

        /**
         * A texture bitmap, placed by matrix in the canvas's units (null: scaled to cover the
         * rect); it replaces any gradient.
         */
        public void setContent(@Nullable Bitmap bitmap, @Nullable Matrix matrix) {
            texture = bitmap;
            textureMatrix = matrix;
            shader = null;
        }

        public void setMatrix(@Nullable Matrix matrix) {
            textureMatrix = matrix;
        }

        public void setTextureScale(float scaleX, float scaleY) {
            placement.setScale(scaleX, scaleY);
        }

        /**
         * Scales the covering texture about the centre of a width x height rect, then moves it.
         */
        public void setTextureTransform(float width, float height, float scaleX, float scaleY, float dx, float dy) {
            placement.setScale(scaleX, scaleY, width / 2, height / 2);
            placement.postTranslate(dx, dy);
        }

        public void resetTexture() {
            placement.reset();
        }

        /**
         * width and height (when above 0) are the size the covering texture is fitted to, centred
         * on rect.
         */
        public void draw(Canvas canvas, RectF rect, float width, float height) {
            drawWithColor(canvas, rect, width, height, false, 0);
        }

        /**
         * As draw; with tint, every item is drawn in color.
         */
        public void drawWithColor(Canvas canvas, RectF rect, float width, float height, boolean tint, int color) {
            Matrix m = toPicture();
            m.postScale(rect.width() / ImageSource.this.width, rect.height() / ImageSource.this.height);
            m.postTranslate(rect.left, rect.top);
            drawItems(canvas, m, null, fill(rect, width, height), tint ? color : 0, alpha);
        }

        @Nullable
        private Shader fill(RectF rect, float width, float height) {
            Matrix local = new Matrix();
            if (shader != null) {
                local.setTranslate(rect.left, rect.top);
                shader.setLocalMatrix(local);
                return shader;
            }
            if (texture == null) return null;
            if (textureMatrix != null) {
                local.set(textureMatrix);
            } else {
                float w = width > 0 ? width : rect.width();
                float h = height > 0 ? height : rect.height();
                float scale = Math.max(w / texture.getWidth(), h / texture.getHeight());
                local.setScale(scale, scale);
                local.postTranslate((rect.width() - texture.getWidth() * scale) / 2, (rect.height() - texture.getHeight() * scale) / 2);
                local.postConcat(placement);
                local.postTranslate(rect.left, rect.top);
            }
            BitmapShader result = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            result.setLocalMatrix(local);
            return result;
        }
    }
}
