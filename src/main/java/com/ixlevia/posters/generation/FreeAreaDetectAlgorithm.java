/*
 * Finds empty rectangular regions on a style's first page by drawing occupied areas in white on a
 * black mask and then scanning the mask for black areas. In photo mode the occupied areas are the
 * mask bounds of masked photo or video files; in text mode they are the box of each text.
 * detectAreas first calls renderMask, which sets the bitmap and pixels fields that the later steps
 * need. It then runs RectFinder twice: the first pass keeps only wide areas and paints them white,
 * and the second pass, with no minimum width, collects what is left. All the rects are then drawn
 * in random colors and the bitmap is saved under the default save path.
 */
package com.ixlevia.posters.generation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.context.StudioLib;

import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.posters.data.style.FileType;
import com.ixlevia.posters.data.style.Style;
import com.ixlevia.posters.data.style.StyleFile;
import com.ixlevia.posters.data.style.StylePage;
import com.ixlevia.posters.data.style.StyleText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import svg.ImageSource;
import svg.MaskUtils;

public class FreeAreaDetectAlgorithm {
    /**
     * Mask bitmap built by renderMask; it is null until detectAreas runs, and after that it is
     * reused as the canvas for the later drawing passes.
     */
    private Bitmap bitmap;
    private Mode mode;
    /**
     * Mask pixels in row-major order, where the index is y * width + x, matching the indexing that
     * RectFinder uses.
     */
    private int[] pixels;
    private final Style style;

    /**
     * Selects which page elements count as occupied when the mask is drawn.
     */
    enum Mode {
        MODE_PHOTOS,
        MODE_TEXTS
    }

    public FreeAreaDetectAlgorithm(Style style, Mode mode) {
        this.style = style;
        this.mode = mode;
    }

    // Draws occupied elements in white on a black page and caches its pixels.
    private void renderMask() {
        System.out.println("::::drawElementsAndPrepareARGB...");
        // Only page 0 is used, and getPageWidth and getPageHeight read the same page, so the mask
        // has that page's size.
        StylePage page = (StylePage) this.style.getPages().get(0);
        Bitmap maskBitmap = Bitmap.createBitmap(getPageWidth(), getPageHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskBitmap);
        // -16777216 is opaque black, the value RectFinder treats as free.
        canvas.drawColor(-16777216);
        Paint paint = new Paint();
        // -1 is opaque white, the value that marks occupied areas and stops RectFinder's downward
        // scan.
        paint.setColor(-1);
        Mode mode = this.mode;
        if (mode == Mode.MODE_PHOTOS) {
            for (StyleFile styleFile : page.getFiles()) {
                // Plain photos and all other file types are not drawn, so they stay free in the
                // mask.
                if (styleFile.getType() == FileType.MASKED_PHOTO || styleFile.getType() == FileType.MASKED_VIDEO) {
                    System.out.println("::::masked photo...");
                    // Files with an empty mask name are skipped, and so are files whose mask fails
                    // to load, because then the bounds are null.
                    if (!styleFile.getMaskName().isEmpty()) {
                        RectF bounds = detectFileBounds(styleFile, getPageWidth(), getPageHeight());
                        if (bounds != null) {
                            System.out.printf(Locale.ENGLISH, ":::: %f %f %f %f%n", Float.valueOf(bounds.left), Float.valueOf(bounds.top), Float.valueOf(bounds.right), Float.valueOf(bounds.bottom));
                            canvas.drawRect(bounds, paint);
                        }
                    }
                }
            }
        } else if (mode == Mode.MODE_TEXTS && page.getStrings() != null) {
            for (StyleText styleText : page.getStrings()) {
                // Each text box is drawn from its (x1, y1) corner to its (x2, y2) corner, in the
                // coordinates of the page-sized canvas.
                canvas.drawRect(new RectF(styleText.getX1(), styleText.getY1(), styleText.getX2(), styleText.getY2()), paint);
            }
        }
        this.bitmap = maskBitmap;
        this.pixels = BitmapUtils.getPixels(maskBitmap);
    }

    private int getPageHeight() {
        return ((StylePage) this.style.getPages().get(0)).getHeight();
    }

    private static RectF detectFileBounds(StyleFile styleFile, int width, int height) {
        // The mask name is appended to the file path directly, and no separator is added.
        String maskPath = styleFile.getPath() + styleFile.getMaskName();
        ImageSource imageSource = MaskUtils.loadImageSource(StudioLib.getAppContext(), maskPath);
        if (imageSource != null) {
            // The mask path is scaled to the full page size at offset 0,0, and computeBounds with
            // exact set to true gives its tight bounding box.
            Path path = MaskUtils.createPath(imageSource, width, height, 0.0f, 0.0f);
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            return bounds;
        }
        return null;
    }

    /**
     * Retries until the random opaque color is neither pure white (-1) nor pure black (-16777216),
     * so the painted rects never take either of the two mask values.
     */
    public static Paint createRandomPaint() {
        Paint paint = new Paint();
        Random random = new Random();
        int color = 0;
        do {
            color = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
        } while (color == -1 || color == -16777216);
        paint.setColor(color);
        return paint;
    }

    private int getPageWidth() {
        return ((StylePage) this.style.getPages().get(0)).getWidth();
    }

    public List<Rect> detectAreas() {
        System.out.println("::::detect areas...");
        renderMask();
        int pageWidth = getPageWidth();
        int pageHeight = getPageHeight();
        // The first pass needs a minimum width of one third of the page width on landscape pages
        // and one half otherwise. For example, a 1200x800 page needs 400 px, and an 800x1200 page
        // also needs 400 px.
        List<Rect> largeRects = new RectFinder(pageWidth, pageHeight, this.pixels).findRects(pageWidth > pageHeight ? pageWidth / 3 : pageWidth / 2);
        // The first-pass list is copied so that the second pass's rects can be appended after it.
        ArrayList<Rect> rects = new ArrayList<>(largeRects);
        Paint paint = new Paint();
        paint.setColor(-1);
        Canvas canvas = new Canvas(this.bitmap);
        // Painting the wide rects white marks them as occupied, so the second pass does not find
        // areas that overlap them.
        for (Rect rect : rects) {
            canvas.drawRect(rect, paint);
        }
        int[] pixels = this.pixels;
        BitmapUtils.copyPixels(this.bitmap, pixels);
        // The second pass uses a minimum width of 0, so every remaining free area is appended
        // after the wide ones; each pass's part of the list is sorted by width on its own.
        rects.addAll(new RectFinder(pageWidth, pageHeight, pixels).findRects(0));
        // Drawing and saving happen after the list is complete, and any exception is only printed,
        // so a failed save never changes the returned rects.
        try {
            for (Rect rect : rects) {
                canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, createRandomPaint());
            }
            String defaultSavePath = FileIOTools.getDefaultSavePath();
            String fileName = this.mode == Mode.MODE_TEXTS ? "texts" : "image";
            System.out.println("::::saved to: " + FileIOTools.save2file(this.bitmap, defaultSavePath, fileName, null, false));
        } catch (Exception e) {
            System.out.println("::::Error: " + e);
        }
        return rects;
    }

    // Finds rectangles of black (free) pixels bounded by white (occupied) ones.
    public static class RectFinder {
        private final int height;
        /**
         * Mask pixels in row-major order, width * height long; they are shared with the caller and
         * read here, never written.
         */
        private final int[] pixels;
        private final int width;

        public RectFinder(int width, int height, int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }

        /**
         * Grows a rectangle from the start pixel. It first extends rightwards along the row while
         * pixels are black and unvisited, then downwards while no pixel in columns left through
         * right is white or visited. A rect narrower than a positive minWidth returns null and
         * nothing is marked; otherwise every pixel it covers is marked visited. Example: a free
         * run at x 10 to 19 on row 5 that reaches down to row 8 gives Rect(10, 5, 20, 9).
         */
        private Rect scanRectAt(int index, boolean[] visited, int minWidth) {
            int width = this.width;
            int left = index % width;
            int top = index / width;
            int x = left;
            int right = x;
            while (x < this.width && this.pixels[(this.width * top) + x] == -16777216 && !visited[(this.width * top) + x]) {
                right = x;
                x++;
            }
            int y = top;
            int bottom = y;
            // The start row always passes this check, because its pixels were just found black and
            // unvisited, so bottom is at least top.
            rows: while (y < this.height) {
                int column = left;
                while (column <= right) {
                    int[] pixels = this.pixels;
                    int rowLength = this.width;
                    if (pixels[(y * rowLength) + column] == -1 || visited[(y * rowLength) + column]) {
                        break rows;
                    } else {
                        column++;
                    }
                }
                bottom = y;
                y++;
            }
            // Adding 1 turns the inclusive right and bottom into Rect's exclusive edges.
            Rect rect = new Rect(left, top, right + 1, bottom + 1);
            // A rect that is too narrow is rejected before the marking loop, so its pixels stay
            // unvisited.
            if (minWidth > 0 && rect.width() < minWidth) {
                return null;
            }
            while (top <= bottom) {
                for (int column = left; column <= right; column++) {
                    visited[(this.width * top) + column] = true;
                }
                top++;
            }
            return rect;
        }

        /**
         * Scans pixels row by row and starts a rectangle at each black pixel that is not yet
         * visited; the visited marks left by earlier rects keep the results from overlapping.
         */
        public List<Rect> findRects(int minWidth) {
            // A new array is made on each call, so separate calls do not share visited state.
            boolean[] visited = new boolean[this.width * this.height];
            List<Rect> rects = new ArrayList<>();
            for (int y = 0; y < this.height; y++) {
                for (int x = 0; x < this.width; x++) {
                    int index = (this.width * y) + x;
                    if (this.pixels[index] == -16777216 && !visited[index]) {
                        Rect rect = scanRectAt(index, visited, minWidth);
                        if (rect == null) {
                            // Skips the rest of this too-narrow run; later runs on the row are
                            // still scanned.
                            while (x + 1 < this.width && this.pixels[index + 1] == -16777216 && !visited[index + 1]) {
                                x++;
                                index++;
                            }
                            continue;
                        }
                        rects.add(rect);
                    }
                }
            }
            // Sorts only by width, widest first; rects of equal width keep their scan order,
            // because List.sort is stable.
            rects.sort(Comparator.comparingInt(Rect::width).reversed());
            return rects;
        }
    }
}
