package svg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * SVG masks: drawn into bitmaps, or read as an outline path with the rotation of the mask shape.
 */
public final class MaskUtils {
    private MaskUtils() {
    }

    /**
     * Draws the SVG file at path into target, scaled to width x height from the top-left corner.
     * A file that cannot be read throws UncheckedIOException, a malformed one SVGParseException.
     */
    public static void renderSvgToBitmap(Context context, String path, Bitmap target, int width, int height) {
        try (InputStream in = new FileInputStream(path)) {
            new Canvas(target).drawPicture(SvgLoader.fromStream(in).getPicture(), new Rect(0, 0, width, height));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The SVG file at path, or null when it cannot be read or parsed.
     */
    @Nullable
    public static ImageSource loadImageSource(Context context, String path) {
        return SvgLoader.load(context, path, null, 0);
    }

    public static Path createPath(ImageSource source, int width, int height) {
        return createPath(source, width, height, 0f, 0f);
    }

    /**
     * The union of the mask's items with their rotation (getRotation) undone about the centre of
     * their bounds, scaled from the SVG's size to maskWidth x maskHeight, or to width x height where
     * those are 0.
     */
    public static Path createPath(ImageSource source, int width, int height, float maskWidth, float maskHeight) {
        Path path = new Path();
        for (PathItem item : source.getPathGroup().getItems()) {
            path.addPath(item.getPath());
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        Matrix m = new Matrix();
        m.setRotate(-getRotation(source), bounds.centerX(), bounds.centerY());
        RectF box = source.hasViewBox() ? source.getViewBox() : new RectF(0, 0, source.getSize().getWidth(), source.getSize().getHeight());
        m.postTranslate(-box.left, -box.top);
        m.postScale((maskWidth != 0 ? maskWidth : width) / box.width(), (maskHeight != 0 ? maskHeight : height) / box.height());
        path.transform(m);
        return path;
    }

    /**
     * The rotation in degrees of the mask's first item; 0 for an empty mask.
     */
    public static float getRotation(ImageSource source) {
        return source.getPathGroup().getItems().isEmpty() ? 0f : source.getPathGroup().getItems().get(0).rotation;
    }

    /**
     * The opacity (0..1) of the mask's first item; 0 for an empty mask.
     */
    public static float getAlpha(ImageSource source) {
        return source.getPathGroup().getItems().isEmpty() ? 0f : Color.alpha(source.getPathGroup().getItems().get(0).getPaint().getColor()) / 255f;
    }
}
