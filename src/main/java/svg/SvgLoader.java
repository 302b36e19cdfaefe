/*
 * Streams the XML once with a pull parser, keeping a stack of inherited State. Each element
 * outside SKIPPED subtrees pushes a copy of its parent's state with its own style and transform
 * applied, and its end tag pops it. The outermost svg element supplies the size and viewBox, and a
 * rect with id "bounds" supplies the crop rect. Every other shape becomes a fill item, a stroke
 * item or both, with its path already transformed into the outer svg's user units.
 */
package svg;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.util.Xml;

import androidx.annotation.Nullable;
import androidx.core.graphics.PathParser;

import com.ixlevia.photostudio.utils.FileIOTools;
import com.larvalabs.svgandroid.SVGColors;
import com.larvalabs.svgandroid.SVGParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Logger;

/**
 * Reads SVG files into ImageSource items: path, rect, circle, ellipse, line, polyline and polygon
 * in svg and g elements, with fill, stroke, opacity, fill-rule and transform (as attributes or in
 * style). Path data goes through androidx's PathParser (svg-android's own parser reads String
 * internals that current runtimes do not have), colour names through svg-android. What defs, clipPath, mask, pattern,
 * symbol and gradients hold is not drawn; a fill by url() is drawn black.
 */
public final class SvgLoader {
    /**
     * An element with one of these names opens a subtree that parse counts through without reading
     * any of it.
     */
    private static final List<String> SKIPPED = Arrays.asList("defs", "clipPath", "mask", "pattern", "symbol",
            "linearGradient", "radialGradient", "style", "title", "desc", "metadata");
    /**
     * One match per transform function, with group 1 the name and group 2 its arguments;
     * "translate(10,20) rotate(45)" yields two matches, applied in that order.
     */
    private static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");

    private SvgLoader() {
    }

    /**
     * A raw resource; a missing one throws Resources.NotFoundException, a malformed one
     * SVGParseException.
     */
    public static ImageSource load(Resources resources, int resId) {
        try (InputStream in = resources.openRawResource(resId)) {
            return fromStream(in);
        } catch (IOException e) {
            // A failure while reading or closing the raw resource surfaces as the same unchecked
            // SVGParseException as a parse error.
            throw new SVGParseException(e);
        }
    }

    /**
     * A raw resource when resId is not 0, else the file at uri or filePath. Returns null when it
     * cannot be read or parsed.
     */
    @Nullable
    public static ImageSource load(Context context, String filePath, @Nullable Uri uri, int resId) {
        try {
            // A resource id wins, and filePath and uri are then ignored.
            if (resId != 0) return load(context.getResources(), resId);
            InputStream in = FileIOTools.openStream(context, filePath, uri);
            if (in == null) return null;
            try (InputStream stream = in) {
                return fromStream(stream);
            }
        } catch (IOException | RuntimeException e) {
            // SVGParseException is unchecked here (no method declares it), so parse errors also
            // land in this catch and are logged with filePath.
            Logger.logError(e, "svg %s", filePath);
            return null;
        }
    }

    /**
     * Throws SVGParseException for a file that is not well-formed XML or holds malformed numbers or
     * path data.
     */
    public static ImageSource fromStream(InputStream in) {
        try {
            return parse(in);
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            // A RuntimeException from number parsing, colour parsing or PathParser is wrapped as
            // well, so callers see one exception type.
            throw new SVGParseException(e);
        }
    }

    /**
     * Inherited presentation state of an element.
     */
    private static final class State {
        /**
         * These are the initial values of SVG: an element that names neither fill nor stroke is
         * filled black and not stroked.
         */
        Integer fill = Color.BLACK;
        Integer stroke;
        float strokeWidth = 1;
        float fillOpacity = 1;
        float strokeOpacity = 1;
        float opacity = 1;
        boolean evenOdd;
        final Matrix matrix = new Matrix();

        /**
         * opacity stays at 1 in the copy; parse sets it from the parent's value right after
         * copying.
         */
        State copy() {
            State s = new State();
            s.fill = fill;
            s.stroke = stroke;
            s.strokeWidth = strokeWidth;
            s.fillOpacity = fillOpacity;
            s.strokeOpacity = strokeOpacity;
            s.evenOdd = evenOdd;
            s.matrix.set(matrix);
            return s;
        }
    }

    private static ImageSource parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, null);
        List<PathItem> items = new ArrayList<>();
        Deque<State> states = new ArrayDeque<>();
        states.push(new State());
        float width = 0;
        float height = 0;
        RectF viewBox = null;
        RectF bounds = null;
        boolean pattern = false;
        // How deep parse is inside a skipped subtree; while it is above 0, start and end tags only
        // move this count.
        int skipDepth = 0;
        for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
            if (event == XmlPullParser.END_TAG) {
                // Every start tag either pushes exactly one state, before any continue, or raises
                // skipDepth, so each end tag undoes the matching step and the stack stays
                // balanced.
                if (skipDepth > 0) skipDepth--;
                else states.pop();
                continue;
            }
            if (event != XmlPullParser.START_TAG) continue;
            String tag = p.getName();
            pattern |= "pattern".equals(tag);
            if (skipDepth > 0 || SKIPPED.contains(tag)) {
                skipDepth++;
                continue;
            }
            State s = states.peek().copy();
            // opacity does not inherit: it multiplies down the tree
            s.opacity = states.peek().opacity * number(attr(p, "opacity"), 1);
            applyStyle(s, p);
            states.push(s);
            // Size 2 means the root state plus this one, so only the outermost svg sets the size;
            // a nested svg acts as a group.
            if ("svg".equals(tag) && states.size() == 2) {
                float[] box = numbers(p.getAttributeValue(null, "viewBox"));
                // viewBox lists min-x, min-y, width and height, so "10 20 100 50" becomes left 10,
                // top 20, right 110, bottom 70; any other count of numbers leaves it null.
                if (box.length == 4) viewBox = new RectF(box[0], box[1], box[0] + box[2], box[1] + box[3]);
                // A missing or percentage width falls back to the viewBox width, else to 0, which
                // the end of parse fills in.
                width = number(p.getAttributeValue(null, "width"), viewBox != null ? viewBox.width() : 0);
                height = number(p.getAttributeValue(null, "height"), viewBox != null ? viewBox.height() : 0);
                continue;
            }
            Path path = shapePath(tag, p);
            if (path == null) continue;
            // The bounds rect is kept in its own coordinates without the element's transform, and
            // it is not drawn; ImageSource maps it through the viewBox.
            if ("rect".equals(tag) && "bounds".equals(p.getAttributeValue(null, "id"))) {
                bounds = new RectF();
                path.computeBounds(bounds, true);
                continue;
            }
            path.transform(s.matrix);
            if (s.evenOdd) path.setFillType(Path.FillType.EVEN_ODD);
            RectF r = new RectF();
            path.computeBounds(r, true);
            // rect gets a RectShape and circle or ellipse an OvalShape; every other tag gets an
            // SvgPathShape of the path with the right and bottom edges of its transformed bounds.
            Shape shape = "rect".equals(tag) ? new RectShape()
                    : "circle".equals(tag) || "ellipse".equals(tag) ? new OvalShape()
                    : new SvgPathShape(path, r.right, r.bottom);
            float[] v = new float[9];
            s.matrix.getValues(v);
            // This is the angle of the transform's x axis: for rotate(30) the matrix holds cos 30
            // at MSCALE_X and sin 30 at MSKEW_Y, giving 30 degrees; a uniform scale leaves it
            // unchanged.
            float rotation = (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
            if (s.fill != null && !"line".equals(tag) && !"polyline".equals(tag)) {
                // The fill item comes first, so the stroke item, which shares the same Path
                // object, draws over it.
                items.add(new PathItem(path, paint(Paint.Style.FILL, s.fill, s.fillOpacity * s.opacity, 0), shape, rotation));
            }
            if (s.stroke != null) {
                items.add(new PathItem(path, paint(Paint.Style.STROKE, s.stroke, s.strokeOpacity * s.opacity, s.strokeWidth), shape, rotation));
            }
        }
        // For example, with no width and no viewBox, items whose bounds end at x = 120 give width
        // 120, measured from 0; with no items both stay 0.
        if (width == 0 || height == 0) {
            // Without a size the picture reaches to the right and bottom of what is drawn
            RectF content = new RectF();
            RectF r = new RectF();
            for (PathItem item : items) {
                item.path.computeBounds(r, true);
                content.union(r);
            }
            width = width == 0 ? content.right : width;
            height = height == 0 ? content.bottom : height;
        }
        return new ImageSource(items, width, height, viewBox, bounds, pattern);
    }

    private static Paint paint(Paint.Style style, int color, float opacity, float strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(style);
        paint.setColor(color);
        // Opacity scales the colour's own alpha, so an opaque fill with fill-opacity 0.25 gets
        // round(255 × 0.25) = 64.
        paint.setAlpha(Math.round(Color.alpha(color) * opacity));
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    /**
     * A presentation value from the style attribute, else from the attribute of that name.
     */
    @Nullable
    private static String attr(XmlPullParser p, String name) {
        String style = p.getAttributeValue(null, "style");
        if (style != null) {
            // Declarations are split on ";", so "fill:red; stroke:none" gives "red" for fill, and
            // a style value wins over an attribute of the same name.
            for (String declaration : style.split(";")) {
                int colon = declaration.indexOf(':');
                if (colon > 0 && declaration.substring(0, colon).trim().equals(name)) {
                    return declaration.substring(colon + 1).trim();
                }
            }
        }
        return p.getAttributeValue(null, name);
    }

    private static void applyStyle(State s, XmlPullParser p) {
        String fill = attr(p, "fill");
        if (fill != null) s.fill = color(fill);
        String stroke = attr(p, "stroke");
        if (stroke != null) s.stroke = color(stroke);
        s.strokeWidth = number(attr(p, "stroke-width"), s.strokeWidth);
        s.fillOpacity = number(attr(p, "fill-opacity"), s.fillOpacity);
        s.strokeOpacity = number(attr(p, "stroke-opacity"), s.strokeOpacity);
        String rule = attr(p, "fill-rule");
        if (rule != null) s.evenOdd = "evenodd".equals(rule);
        String transform = p.getAttributeValue(null, "transform");
        if (transform != null) {
            Matcher m = TRANSFORM.matcher(transform);
            while (m.find()) {
                // preConcat makes each later function act first on the points, as SVG lists them:
                // for "translate(10,0) scale(2)" a point is scaled, then moved.
                s.matrix.preConcat(transform(m.group(1), numbers(m.group(2))));
            }
        }
    }

    /**
     * SVG's matrix(a,b,c,d,e,f) is read column by column, while setValues takes rows: a c e / b d
     * f / 0 0 1. An unknown name gives the identity; too few arguments throw and end up as
     * SVGParseException.
     */
    private static Matrix transform(String name, float[] a) {
        Matrix m = new Matrix();
        switch (name) {
            case "matrix":
                m.setValues(new float[]{a[0], a[2], a[4], a[1], a[3], a[5], 0, 0, 1});
                break;
            case "translate":
                m.setTranslate(a[0], a.length > 1 ? a[1] : 0);
                break;
            case "scale":
                m.setScale(a[0], a.length > 1 ? a[1] : a[0]);
                break;
            case "rotate":
                if (a.length > 2) m.setRotate(a[0], a[1], a[2]);
                else m.setRotate(a[0]);
                break;
            case "skewX":
                m.setSkew((float) Math.tan(Math.toRadians(a[0])), 0);
                break;
            case "skewY":
                m.setSkew(0, (float) Math.tan(Math.toRadians(a[0])));
                break;
        }
        return m;
    }

    @Nullable
    private static Path shapePath(String tag, XmlPullParser p) {
        Path path = new Path();
        switch (tag) {
            case "path":
                String d = p.getAttributeValue(null, "d");
                // Malformed path data makes PathParser throw, which reaches fromStream; a path
                // with no d is ignored.
                return d == null ? null : PathParser.createPathFromPathData(d);
            case "rect":
                float x = number(p.getAttributeValue(null, "x"), 0);
                float y = number(p.getAttributeValue(null, "y"), 0);
                RectF r = new RectF(x, y, x + number(p.getAttributeValue(null, "width"), 0), y + number(p.getAttributeValue(null, "height"), 0));
                float rx = number(p.getAttributeValue(null, "rx"), 0);
                float ry = number(p.getAttributeValue(null, "ry"), rx);
                path.addRoundRect(r, rx, ry, Path.Direction.CW);
                return path;
            case "circle":
                path.addCircle(number(p.getAttributeValue(null, "cx"), 0), number(p.getAttributeValue(null, "cy"), 0),
                        number(p.getAttributeValue(null, "r"), 0), Path.Direction.CW);
                return path;
            case "ellipse":
                float cx = number(p.getAttributeValue(null, "cx"), 0);
                float cy = number(p.getAttributeValue(null, "cy"), 0);
                float erx = number(p.getAttributeValue(null, "rx"), 0);
                float ery = number(p.getAttributeValue(null, "ry"), 0);
                path.addOval(new RectF(cx - erx, cy - ery, cx + erx, cy + ery), Path.Direction.CW);
                return path;
            case "line":
                path.moveTo(number(p.getAttributeValue(null, "x1"), 0), number(p.getAttributeValue(null, "y1"), 0));
                path.lineTo(number(p.getAttributeValue(null, "x2"), 0), number(p.getAttributeValue(null, "y2"), 0));
                return path;
            case "polyline":
            case "polygon":
                float[] points = numbers(p.getAttributeValue(null, "points"));
                if (points.length < 2) return null;
                path.moveTo(points[0], points[1]);
                // The condition i + 1 < length drops an odd last number, so "0,0 10,0 10" draws
                // one segment to (10,0).
                for (int i = 2; i + 1 < points.length; i += 2) {
                    path.lineTo(points[i], points[i + 1]);
                }
                if ("polygon".equals(tag)) path.close();
                return path;
            default:
                return null;
        }
    }

    /**
     * "none" gives null; #rgb, #rrggbb, rgb(r, g, b) with numbers or percentages, and colour names.
     */
    @Nullable
    private static Integer color(String value) {
        if (value.equals("none")) return null;
        if (value.startsWith("#") && value.length() == 4) {
            char[] c = value.toCharArray();
            value = new String(new char[]{'#', c[1], c[1], c[2], c[2], c[3], c[3]});
        }
        if (value.startsWith("#")) return Color.parseColor(value);
        if (value.startsWith("rgb(")) {
            // The text between "rgb(" and the last character is split on commas, and percentages
            // scale by 2.55, so "rgb(100%, 0, 20%)" gives 255, 0, 51.
            String[] parts = value.substring(4, value.length() - 1).split(",");
            int[] rgb = new int[3];
            for (int i = 0; i < 3; i++) {
                String v = parts[i].trim();
                rgb[i] = v.endsWith("%") ? Math.round(Float.parseFloat(v.substring(0, v.length() - 1)) * 2.55f) : Integer.parseInt(v);
            }
            return Color.rgb(rgb[0], rgb[1], rgb[2]);
        }
        Integer named = SVGColors.mapColour(value);
        return named != null ? named : Color.BLACK;
    }

    /**
     * A length or number with any unit dropped; percentages and missing values give fallback.
     */
    private static float number(@Nullable String value, float fallback) {
        if (value == null || value.endsWith("%")) return fallback;
        // Units are stripped, not converted: "12px" and "12mm" both give 12, while "50%" returns
        // fallback.
        String n = value.trim().replaceAll("[a-zA-Z]+$", "");
        return n.isEmpty() ? fallback : Float.parseFloat(n);
    }

    private static float[] numbers(@Nullable String value) {
        if (value == null || value.trim().isEmpty()) return new float[0];
        // Separators are any run of spaces and commas, so "0, 0 24,24" gives four numbers; a token
        // that is not a number throws NumberFormatException.
        String[] parts = value.trim().split("[\\s,]+");
        float[] result = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Float.parseFloat(parts[i]);
        }
        return result;
    }
}
