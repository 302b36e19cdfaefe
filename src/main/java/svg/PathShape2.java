package svg;

import android.graphics.Path;
import android.graphics.drawable.shapes.PathShape;

/**
 * The shape of a path-like SVG element (path, polygon, polyline, line), with its path readable.
 */
public class PathShape2 extends PathShape {
    private final Path path;

    public PathShape2(Path path, float stdWidth, float stdHeight) {
        super(path, stdWidth, stdHeight);
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
