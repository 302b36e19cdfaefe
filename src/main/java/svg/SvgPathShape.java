package svg;

import android.graphics.Path;
import android.graphics.drawable.shapes.PathShape;

/**
 * The shape of a path-like SVG element (path, polygon, polyline, line), with its path readable.
 */
public class SvgPathShape extends PathShape {
    private final Path path;

    public SvgPathShape(Path path, float stdWidth, float stdHeight) {
        super(path, stdWidth, stdHeight);
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
