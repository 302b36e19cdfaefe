package svg;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.Shape;

/**
 * One drawn part of an SVG: its outline in SVG user units (element transforms applied), the paint
 * the file gives it (a fill or a stroke), the element's shape and the rotation of its transform.
 */
public class PathItem {
    final Path path;
    final Paint paint;
    final Shape shape;
    final float rotation;

    PathItem(Path path, Paint paint, Shape shape, float rotation) {
        this.path = path;
        this.paint = paint;
        this.shape = shape;
        this.rotation = rotation;
    }

    public Paint getPaint() {
        return paint;
    }

    public Shape getShape() {
        return shape;
    }

    public Path getPath() {
        return path;
    }
}
