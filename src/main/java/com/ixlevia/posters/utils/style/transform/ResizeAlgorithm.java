/*
 * Refits a Style's pages in place to a new w by h canvas. resizeStyle takes the first page's size
 * as the old size and a uniform scale of min(w/oldWidth, h/oldHeight). For each page it then runs
 * fixed passes: masked photos and videos get fitted MaskSettings, each text's offset from its
 * backing element is recorded, elements, free photos and gifs go through resizeFile, and texts go
 * through resizeText. The order matters, because resizeFile reads mask offsets written by the
 * first pass and resizeText places texts against parents that have already moved.
 */
package com.ixlevia.posters.utils.style.transform;

import android.graphics.Path;
import android.graphics.RectF;

import com.ixlevia.photostudio.utils.CommonUtils;
import com.ixlevia.photostudio.utils.LogFacade;
import com.ixlevia.posters.data.cookie.MaskSettings;
import com.ixlevia.posters.data.style.FileType;
import com.ixlevia.posters.data.style.Style;
import com.ixlevia.posters.data.style.StyleFile;
import com.ixlevia.posters.data.style.StylePage;
import com.ixlevia.posters.data.style.StyleText;
import com.ixlevia.posters.data.style.StyleWatermark;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.context.StudioLib;

import logging.Logger;

import svg.ImageSource;
import svg.MaskUtils;

public class ResizeAlgorithm {
    /**
     * CENTERED scales every coordinate by the uniform factor and centres the result, which leaves
     * empty bands along one axis. WHOLE_STYLE scales positions separately per axis to fill the new
     * canvas, while sizes keep the uniform factor.
     */
    public enum ResizeMode {
        CENTERED,
        WHOLE_STYLE
    }

    /**
     * Holds a text's top-left corner minus its parent element's top-left corner, in old page
     * coordinates, so resizeText can place the text against the parent's new position.
     */
    static class ElementOffset {
        private final StyleFile file;

        private final float dx;
        private final float dy;

        public ElementOffset(StyleFile file, float dx, float dy) {
            this.file = file;
            this.dx = dx;
            this.dy = dy;
        }

        public float getDx() {
            return dx;
        }

        public float getDy() {
            return dy;
        }

        public StyleFile getFile() {
            return file;
        }
    }

    /**
     * Returns the first file in list order that has a mask name and whose mask bounds, drawn at
     * the given page size, satisfy CommonUtils.containsRect with the element's rectangle as the
     * first argument. Each candidate's mask is loaded again on every call, and null is returned
     * when files is null or nothing matches.
     */
    private static StyleFile findOverlappingFile(StyleFile file, List<StyleFile> files, int w, int h) {
        if (files != null) {
            for (StyleFile f : files) {
                if (!f.getMaskName().isEmpty()) {
                    RectF bounds = computeFileBounds(f, w, h);
                    if (bounds != null && CommonUtils.containsRect(new RectF(file.getX1(), file.getY1(), file.getX2(), file.getY2()), bounds)) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first file whose name contains "element" and whose rectangle contains the text's
     * rectangle according to CommonUtils.containsRect; when several files qualify, list order
     * decides.
     */
    private static StyleFile findTextElement(StyleText text, List<StyleFile> files) {
        final RectF textBounds = new RectF(text.getX1(), text.getY1(), text.getX2(), text.getY2());

        for (StyleFile file : files) {
            if (file.getName().contains("element")) {
                RectF bounds = new RectF(file.getX1(), file.getY1(), file.getX2(), file.getY2());
                if (CommonUtils.containsRect(bounds, textBounds)) {
                    return file;
                }
            }
        }

        return null;
    }

    /**
     * Loads the mask from the file path plus the mask name, prepares it and builds a Path scaled
     * to w by h at the origin. It returns the exact bounds of that path, so the result depends on
     * the requested size, or null when the mask cannot be loaded.
     */
    private static RectF computeFileBounds(StyleFile file, int w, int h) {
        String maskFullPath = file.getPath() + file.getMaskName();
        ImageSource maskData = MaskUtils.loadImageSource(StudioLib.getAppContext(), maskFullPath);
        if (maskData != null) {
            maskData.prepare();
            Path path = MaskUtils.createPath(maskData, w, h, 0f, 0f);
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            return bounds;
        }

        return null;
    }

    /**
     * Returns the mask's own size as a rectangle at the origin; resizeStyle uses it only for its
     * aspect ratio. Returns null when the mask cannot be loaded.
     */
    private static RectF getFileBounds(StyleFile file) {
        String maskFullPath = file.getPath() + file.getMaskName();
        ImageSource maskData = MaskUtils.loadImageSource(StudioLib.getAppContext(), maskFullPath);
        if (maskData != null) {
            return new RectF(0, 0, maskData.getSize().getWidth(), maskData.getSize().getHeight());
        }

        return null;
    }

    private static RectF getWatermarkBounds(StyleWatermark watermark, int w, int h) {
        RectF rect = new RectF();
        // Only ids 10 and 9 get a position; any other id returns an empty rect, and the caller
        // then resizes the logo like other elements. For w=1000, h=2000: id 10 gives (30,140,100,210), a square sized from the
        // width. Id 9 uses size 50 and gives (450,1640,550,1740).
        switch (watermark.getId()) {
            case 10:
                float ax = w * 0.03f;
                float ay = h * 0.07f;
                float width = w * 0.07f;
                rect.set(ax, ay, ax + width, ay + width);
                break;
            case 9:
                float size = Math.min(h, w) * 0.05f;
                float centerX = w * 0.5f;
                float bottomY = h * 0.87f;
                rect.set(centerX - size, bottomY - 2 * size, centerX + size,  bottomY);
                break;
        }
        return rect;
    }

    public static void resizeStyle(Style style, int w, int h, ResizeMode resizeMode) {
        int oldWidth = style.getPages().get(0).getWidth();
        int oldHeight = style.getPages().get(0).getHeight();
        // Only page 0's size is read, and this factor applies to every page. For example,
        // 1000x2000 resized to 1080x1080 gives min(1.08, 0.54) = 0.54.
        double scaleTheta = Math.min((double) w / oldWidth, (double) h / oldHeight);
        for (StylePage page : style.getPages()) {
            for (StyleFile file : page.getFiles()) {
                // The first pass handles only masked photos and videos; all other types are
                // resized after the text offsets are recorded.
                if (file.getType() != FileType.MASKED_PHOTO && file.getType() != FileType.MASKED_VIDEO) {
                    continue;
                }

                if (!file.getMaskName().isEmpty()) {
                    RectF originalRect = getFileBounds(file);
                    if (originalRect != null) {
                        // Fits the mask's own size into the canvas, keeping its aspect ratio and
                        // centring it. A 500x1000 mask in 1080x1080 gives fitFactor min(2.16,
                        // 1.08) = 1.08, so dw is 540, dh is 1080, offsetX is 270 and offsetY is 0.
                        float dw = originalRect.right - originalRect.left;
                        float dh = originalRect.bottom - originalRect.top;

                        float fitFactor = Math.min(w / dw, h / dh);
                        dw *= fitFactor;
                        dh *= fitFactor;
                        float offsetX = (w - dw) / 2f;
                        float offsetY = (h - dh) / 2f;

                        // Draws the mask at the fitted size; X2 and Y2 become the width and height
                        // of the drawn path's bounds, while X1 and Y1 are left unchanged.
                        RectF newRect = computeFileBounds(file, (int)dw, (int)dh);
                        if (newRect != null) {
                            file.setX2(newRect.right - newRect.left);
                            file.setY2(newRect.bottom - newRect.top);
                            if (resizeMode == ResizeMode.WHOLE_STYLE) {
                                // WHOLE_STYLE replaces the centring offset with (w/dw - 1) times
                                // the bound's edge. With dw 540 and a left edge of 40, offsetX is
                                // (2 - 1) * 40 = 40, and offsetY is 0 because h/dh is 1.
                                offsetX = (w / dw - 1f) * newRect.left;
                                offsetY = (h / dh - 1f) * newRect.top;
                            }
                        }

                        // Offsets are stored as fractions of the new canvas (270/1080 = 0.25), and
                        // resizeFile multiplies them back by w and h for elements lying over this
                        // file. If the path bounds are null, the centred offsets are kept.
                        file.setMaskSettings(new MaskSettings(dw, dh, offsetX / w, offsetY / h));
                    }
                } else {
                    if (file.getType() == FileType.FREE_PHOTO) {
                        resizeFile(file, oldWidth, oldHeight, w, h, scaleTheta, resizeMode, null);
                    } else {
                        // A masked photo or video without a mask name gets X2 and Y2 set to the
                        // new canvas size, while X1 and Y1 stay as they were.
                        file.setX2(w);
                        file.setY2(h);
                    }
                }
            }

            // Remember where each text lies relative to the element behind it
            Map<Integer, ElementOffset> elementOffsets = new HashMap<>();
            if (page.getStrings() != null) {
                for (StyleText text : page.getStrings()) {
                    StyleFile parent = findTextElement(text, page.getFiles());
                    if (parent != null) {
                        float dx = text.getX1() - parent.getX1();
                        float dy = text.getY1() - parent.getY1();

                        // Recorded before the element pass below moves the parents, so dx and dy
                        // are still in old coordinates; the entry is keyed by text.hashCode(), the
                        // same key resizeText looks up.
                        elementOffsets.put(text.hashCode(), new ElementOffset(parent, dx, dy));
                    }
                }
            }

            StyleWatermark watermark = page.getWatermark();
            for (StyleFile file : page.getFiles()) {
                if (file.getType() == FileType.ELEMENT || file.getType() == FileType.FREE_PHOTO || file.getType() == FileType.GIF) {
                    // The page's logo.svg element is placed from the watermark id instead of being
                    // scaled, but only when the page has a watermark.
                    if (file.getType() == FileType.ELEMENT && "logo.svg".equals(file.getName()) && watermark != null) {
                        RectF rect = getWatermarkBounds(watermark, w, h);
                        if (!rect.isEmpty()) {
                            file.setX1(rect.left);
                            file.setY1(rect.top);
                            file.setX2(rect.right);
                            file.setY2(rect.bottom);
                        } else {
                            resizeFile(file, oldWidth, oldHeight, w, h, scaleTheta, resizeMode, page.getFiles());
                        }
                    } else {
                        resizeFile(file, oldWidth, oldHeight, w, h, scaleTheta, resizeMode, page.getFiles());
                    }
                }
            }

            if (page.getStrings() != null) {
                for (StyleText text : page.getStrings()) {
                    // Texts are resized last, so a text with a recorded parent is placed against
                    // that parent's already updated X1 and Y1.
                    resizeText(text, oldWidth, oldHeight, w, h, scaleTheta, resizeMode, elementOffsets);
                }
            }

            // The page size is set only after all of its items are done; every page is scaled from
            // page 0's old size regardless.
            page.setWidth(w);
            page.setHeight(h);
        }
    }

    /**
     * Rewrites all four corners of the file. In CENTERED mode with scale 0.54 from 1000x2000 to
     * 1080x1080, shiftX is (1080 - 540) / 2 = 270 and shiftY is 0, so x1 = 100 becomes 54 + 270 =
     * 324.
     */
    private static void resizeFile(StyleFile file, int oldWidth, int oldHeight, int w, int h, double scaleTheta, ResizeMode resizeMode, List<StyleFile> files) {
        float newX1, newX2, newY1, newY2;
        float x1 = file.getX1();
        float y1 = file.getY1();
        float x2 = file.getX2();
        float y2 = file.getY2();
        boolean isElement = file.getName().contains("element");
        if (resizeMode == ResizeMode.CENTERED) {
            double shiftX = (w - oldWidth * scaleTheta) / 2f;
            double shiftY = (h - oldHeight * scaleTheta) / 2f;
            newX1 = (float) ((float) (x1 * scaleTheta) + shiftX);
            newX2 = (float) ((float) (x2 * scaleTheta) + shiftX);
            newY1 = (float) ((float) (y1 * scaleTheta) + shiftY);
            newY2 = (float) ((float) (y2 * scaleTheta) + shiftY);
        } else {
            // Sizes keep the uniform factor and are truncated to int: a width of 300 at 0.54 gives
            // 162.
            int iw = (int)(scaleTheta * (x2 - x1));
            int ih = (int)(scaleTheta * (y2 - y1));
            if (isElement) {
                // Elements over a masked file follow that file's mask offset
                StyleFile overlappingFile = findOverlappingFile(file, files, oldWidth, oldHeight);
                if(overlappingFile != null) {
                    // The mask offset fractions written by resizeStyle, multiplied by the new
                    // canvas size (for example 0.25 * 1080 = 270), are added to the uniformly
                    // scaled x1 and y1. Matching happens at the old page size because the
                    // element's own coordinates have not changed yet.
                    float newElementDX = overlappingFile.getMaskSettings().getMaskOffsetX() * w;
                    float newElementDY = overlappingFile.getMaskSettings().getMaskOffsetY() * h;
                    newX1 = (float)(x1 * scaleTheta) + newElementDX;
                    newY1 = (float)(y1 * scaleTheta) + newElementDY;
                } else {
                    newX1 = x1 * w / oldWidth;
                    newY1 = y1 * h / oldHeight;
                }
            } else {
                // Positions scale per axis: from 1000x2000 to 1080x1080, x1 = 100 becomes 108 and
                // y1 = 200 becomes 108.
                newX1 = x1 * w / oldWidth;
                newY1 = y1 * h / oldHeight;
            }

            // The right and bottom edges come from the new top-left corner plus the truncated
            // size, not from scaling x2 and y2 on their own.
            newX2 = newX1 + iw;
            newY2 = newY1 + ih;
        }

        file.setX1(newX1);
        file.setY1(newY1);
        file.setX2(newX2);
        file.setY2(newY2);
    }

    /**
     * Follows the same geometry as resizeFile, but a text can follow its recorded parent element,
     * and its font size is scaled by the uniform factor in both modes.
     */
    private static void resizeText(StyleText text, int oldWidth, int oldHeight, int w, int h, double scaleTheta, ResizeMode resizeMode, Map<Integer, ElementOffset> elementOffsets) {
        float x1 = text.getX1();
        float x2 = text.getX2();
        float y1 = text.getY1();
        float y2 = text.getY2();
        float fontSize = text.getFontSize();
        float floatScale = (float) scaleTheta;
        float newX1, newX2, newY1, newY2;
        float newFontSize;
        if (resizeMode == ResizeMode.CENTERED) {
            float dX = (float)(((double) w - oldWidth * floatScale) / 2.0);
            float dY = (float)(((double) h - oldHeight * floatScale) / 2.0);
            newX1 = x1 * floatScale + dX;
            newX2 = x2 * floatScale + dX;
            newY1 = y1 * floatScale + dY;
            newY2 = y2 * floatScale + dY;
        } else {
            int iw = (int)(scaleTheta * (x2 - x1));
            int ih = (int)(scaleTheta * (y2 - y1));
            int textId = text.hashCode();
            if(elementOffsets.containsKey(textId)) {
                Logger.tag("ResizeAlgorithm").debug("text has background");

                ElementOffset offset = elementOffsets.get(textId);

                StyleFile parent = offset.getFile();

                float dx = offset.getDx();
                float dy = offset.getDy();

                Logger.tag("ResizeAlgorithm").debug("text: " + text.getText() + " dx: " + dx + " dy: " + dy);
                LogFacade.log("ResizeAlgorithm text: " + text.getText() + " dx: " + dx + " dy: " + dy);
                Logger.tag("ResizeAlgorithm").debug("element: " + parent.getName() + " x1: " + parent.getX1() + " y1: " + parent.getY1());
                LogFacade.log("ResizeAlgorithm element: " + parent.getName() + " x1: " + parent.getX1() + " y1: " + parent.getY1());

                // The parent has already moved, and only the recorded offset is scaled: a parent
                // at x1 = 108 with dx = 20 at scale 0.54 gives 108 + 10.8 = 118.8.
                newX1 = (float) (parent.getX1() + dx * scaleTheta);
                newY1 = (float) (parent.getY1() + dy * scaleTheta);
            } else {
                // A text with no recorded parent scales its position per axis, like other items in
                // WHOLE_STYLE mode.
                newX1 = x1 * w / oldWidth;
                newY1 = y1 * h / oldHeight;
            }

            newX2 = newX1 + iw;
            newY2 = newY1 + ih;
        }

        // At scale 0.54, a font size of 40 becomes 21.6.
        newFontSize = fontSize * floatScale;
        Logger.tag("ResizeAlgorithm").debug("scaleText " + text.getText() + " x1: " + newX1 + " y1: " + newY1 + " x2: " + newX2 + " y2: " + newY2 + " fS: "+ newFontSize);
        text.setX1(newX1);
        text.setY1(newY1);
        text.setX2(newX2);
        text.setY2(newY2);
        text.setFontSize(newFontSize);
    }
}
