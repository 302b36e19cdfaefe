package com.ixlevia.photostudio.utils;

import android.graphics.Color;

/**
 * The colour strip of the palette scrollbar, a run from white through the full hue circle to
 * black, and the contrast colour drawn over a colour.
 */
public final class ColorUtils {
    private static final int HUE_STEPS = 360;
    private static final int SHADE_STEPS = 32;
    private static final int[] COLORS = buildColors();

    private ColorUtils() {
    }

    private static int[] buildColors() {
        int[] colors = new int[SHADE_STEPS + HUE_STEPS + SHADE_STEPS];
        int i = 0;
        // White fading into the first hue, the hue circle, then the last hue darkening to black.
        for (int s = 0; s < SHADE_STEPS; s++) {
            colors[i++] = Color.HSVToColor(new float[]{0f, s / (float) SHADE_STEPS, 1f});
        }
        for (int h = 0; h < HUE_STEPS; h++) {
            colors[i++] = Color.HSVToColor(new float[]{h, 1f, 1f});
        }
        for (int v = SHADE_STEPS - 1; v >= 0; v--) {
            colors[i++] = Color.HSVToColor(new float[]{HUE_STEPS - 1, 1f, v / (float) SHADE_STEPS});
        }
        return colors;
    }

    public static int getColorCount() {
        return COLORS.length;
    }

    public static int colorAt(int index) {
        return COLORS[index];
    }

    /** The index of the strip colour closest to the given one. */
    public static int indexOfColor(int color) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            int dr = Color.red(COLORS[i]) - Color.red(color);
            int dg = Color.green(COLORS[i]) - Color.green(color);
            int db = Color.blue(COLORS[i]) - Color.blue(color);
            long distance = (long) dr * dr + (long) dg * dg + (long) db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /** Fills a width x height pixel buffer with the strip, one colour per column. */
    public static void fillColorPixels(int[] pixels, int width, int height) {
        for (int x = 0; x < width; x++) {
            int color = COLORS[Math.min(COLORS.length - 1, x * COLORS.length / width)];
            for (int y = 0; y < height; y++) {
                pixels[y * width + x] = color;
            }
        }
    }

    /** Black over light colours, white over dark ones. */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
