/*
 * Builds linear-gradient shaders, drawables and bitmaps from an angle and a ColorPosition array.
 * createGradientShader turns the angle into start and end points inside a width-by-height box.
 * createGradientDrawable wraps it in a PaintDrawable whose shader factory rebuilds the shader for
 * the current bounds. renderGradientBitmap draws that drawable across a whole bitmap. The Safe and
 * Default variants feed in the spec's default angle, and the Safe one turns any exception into a
 * null result.
 */
package gradient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.StaticLayout;

import androidx.annotation.NonNull;

import com.ixlevia.photostudio.utils.BitmapUtils;

public class GradientUtils {

    private static double cosDegrees(double deg) {
        return Math.cos(Math.toRadians(deg));
    }

    private static double sinDegrees(double deg) {
        return Math.sin(Math.toRadians(deg));
    }

    public static Bitmap renderGradientBitmap(int w, int h, double angle, GradientSpec gradient, Bitmap toReuse) {
        final Drawable gradDrawable = createGradientDrawable(angle, gradient.getColors());
        final Bitmap bmp;

        // Only a bitmap of exactly w by h is passed to BitmapUtils.copyBitmapViaExternalFile to be
        // drawn on; any other size, or null, gets a fresh ARGB_8888 bitmap.
        if (toReuse != null && toReuse.getWidth() == w && toReuse.getHeight() == h) {
            bmp = BitmapUtils.copyBitmapViaExternalFile(toReuse);
        } else {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(bmp);
        // Setting the bounds makes the ShapeDrawable call the shader factory's resize with the
        // canvas size, so the gradient spans the full bitmap.
        gradDrawable.setBounds(0,0, canvas.getWidth(), canvas.getHeight());
        gradDrawable.draw(canvas);
        return bmp;
    }

    public static  Bitmap renderGradientBitmapDefault(int w, int h, GradientSpec gradient) {
        return renderGradientBitmapSafe(w, h, gradient, null);
    }

    public static Bitmap renderGradientBitmapSafe(int w, int h, GradientSpec gradient, Bitmap toReuse) {
        try {
            return renderGradientBitmap(w, h, gradient.getDefaultAngle(), gradient, toReuse);
        } catch (Exception e) {
            return null;
        }
    }

    public static Drawable createGradientDrawable(double angle, ColorPosition... colors) {
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return createGradientShader(width, height, angle, colors);
            }
        };

        PaintDrawable drawable = new PaintDrawable();
        drawable.setDither(true);
        drawable.setShape(new RectShape());
        drawable.setShaderFactory(shaderFactory);

        return drawable;
    }

    @NonNull
    public static Shader createGradientShader(int width, int height, double angle, ColorPosition[] colors) {
        // Java's % keeps the sign, so -30 becomes -30 and then 330, and 450 becomes 90; after this
        // step angle lies in [0, 360).
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        // Colors and thresholds form parallel arrays; LinearGradient needs at least two colors and
        // a positions array of the same length.
        int[] colorValues = new int[colors.length];
        float[] stopValues = new float[colors.length];
        for (int i = 0; i < colors.length; i++) {
            colorValues[i] = colors[i].getColor();
            stopValues[i] = colors[i].getThreshold();
        }
        float widthF = width;
        float heightF = height;
        double r = Math.sqrt(widthF * widthF + heightF * heightF);
        // centerAngle is the diagonal's angle above horizontal, for example 45 for a square box.
        double centerAngle = Math.toDegrees(Math.atan(heightF / widthF));
        // the start point begins at the bottom-right corner and is moved per quadrant
        float x0 = widthF;
        float y0 = heightF;
        double x1;
        double y1;
        // Starts at the bottom-left corner; for a 100x100 box at angle 0, deltaRadius is
        // 141.42*sin(45)=100, giving (0,100) to (100,100), a left-to-right gradient, and at 90 it
        // gives (0,100) to (0,0), bottom to top.
        if (angle <= 90) {
            double startAngle = centerAngle - angle;
            double deltaRadius = r * sinDegrees(startAngle);
            y1 = deltaRadius * cosDegrees(angle);
            x1 = widthF + sinDegrees(angle) * deltaRadius;
            x0 = 0;

        } else if (angle > 90 && angle <= 180) {
            double startAngleY = 180 - centerAngle - angle;
            double deltaRadiusY = r * Math.sin(Math.toRadians(startAngleY));
            double quadrantAngle = angle - 90;
            x1 = deltaRadiusY * cosDegrees(quadrantAngle);
            y1 = -deltaRadiusY * sinDegrees(quadrantAngle);

        } else if (angle > 180 && angle <= 270) {
            double startAngleY = centerAngle - angle - 180;
            double deltaRadiusY = r * Math.sin(Math.toRadians(startAngleY));
            double quadrantAngle = angle - 180;
            y1 = heightF - deltaRadiusY * cosDegrees(quadrantAngle);
            x1 = -deltaRadiusY * sinDegrees(quadrantAngle);
            y0 = 0;

        } else {
            double startAngleY = 360 - centerAngle - angle;
            double deltaRadiusY = r * Math.sin(Math.toRadians(startAngleY));
            double quadrantAngle = angle - 270;
            x1 = widthF - cosDegrees(quadrantAngle) * deltaRadiusY;
            y1 = deltaRadiusY * sinDegrees(quadrantAngle) + heightF;
            x0 = 0;
            y0 = 0;
        }
        // REPEAT tiling repeats the stop pattern past the computed end points.
        return new LinearGradient(x0, y0, (float) x1, (float) y1, colorValues, stopValues, Shader.TileMode.REPEAT);
    }

    /**
     * Sizes the gradient to the text layout's own width and height, so it spans the laid-out text
     * rather than a view.
     */
    public static Shader createLayoutShader(StaticLayout layout, double angle, ColorPosition[] colors) {
        final int width = layout.getWidth();
        final int height = layout.getHeight();
        return createGradientShader(width, height, angle, colors);
    }
}
