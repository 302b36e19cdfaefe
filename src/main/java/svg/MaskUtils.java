package svg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.larvalabs.svgandroid.SVGBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * SVG masks drawn into bitmaps.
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
            new Canvas(target).drawPicture(new SVGBuilder().readFromInputStream(in).build().getPicture(), new Rect(0, 0, width, height));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
