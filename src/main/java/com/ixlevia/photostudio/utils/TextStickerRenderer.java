/*
 * Lays out text in one of ten numbered styles and records it into a Picture that draw replays. The
 * constructor stores the text and size and fills a style-to-font table. It optionally sets
 * per-style color and alpha, and for positive styles resolves the font and runs layoutText.
 * layoutText configures the TextCanvas and fills in textBounds and paint, then calls render, which
 * records the drawing through renderPicture. Both layoutText and renderPicture write textBounds
 * and paint, so the order matters. setText and setScale rerun the layout unless asked not to.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import app.context.StudioLib;
import app.resources.ArrayIds;

public class TextStickerRenderer {
    /**
     * Holds the text, font, bounds, position and rotation; layoutText configures it and
     * renderPicture draws with it.
     */
    private final TextCanvas renderer;
    /**
     * Box or band rectangle: layoutText sets it for styles 4 and 7, and renderPicture sets it for
     * style 6 before filling or outlining it.
     */
    private final Rect textBounds = new Rect();
    /**
     * Paint for the rectangle. Its color, alpha and style come from layoutText or, for style 6
     * colors, from renderPicture.
     */
    private final Paint paint = new Paint();

    /**
     * CLEAR makes drawWithMode erase the text's shape from the filled rectangle inside a saved
     * layer.
     */
    private final PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private final StringBuilder textBuilder = new StringBuilder();
    private final SparseArray<String> fontNames;

    /**
     * Sample texts, loaded on first need by defaultText.
     */
    private String[] sampleTexts;

    private String text;
    private int style;
    /**
     * Read by layoutText for geometry and by render for the recording size.
     */
    public int width;
    public int height;
    private float scale;

    private Picture picture;
    /**
     * Stays Integer.MIN_VALUE for styles of 0 or below, because the constructor resolves it only
     * for positive styles.
     */
    private int fontId = Integer.MIN_VALUE;

    public TextStickerRenderer(TextCanvas renderer, int style, boolean applyStyle, String text, int width, int height, float scale2) {
        this.text = text;
        this.width = width;
        this.height = height;
        this.renderer = renderer;
        this.style = style;
        this.scale = scale2;

        fontNames = new SparseArray<>();
        fillFontNames();

        if (applyStyle) {
            applyStyle();
        }

        // Style 0 skips the font lookup and layout, so no picture is recorded and draw stays a
        // no-op. The lookup uses the style's name from fontNames.
        if (style > 0) {
            fontId = StudioLib.getProjectConfig().getFontByName(fontNames.get(style)).getId();
            layoutText();
        }
    }

    /**
     * Style n reads index n - 1 of the sample array, e.g. style 3 takes the third string. The
     * array is loaded once and reused.
     */
    private String defaultText() {
        if (style == 0) {
            return "";
        }
        if (sampleTexts == null) {
            sampleTexts = StudioLib.getAppContext().getResources().getStringArray(ArrayIds.layoutId);
        }
        return sampleTexts[style - 1];
    }

    /**
     * Sets the text color and alpha per style; styles outside 1 to 10 leave the canvas unchanged.
     * Styles 1 and 7, 4 and 6, and 8 to 10 share settings.
     */
    private void applyStyle() {
        switch (style) {
            case 1:
            case 7:
                renderer.setColor2(Color.WHITE);
                renderer.setAlpha(76);
                break;

            case 2:
                renderer.setColor2(Color.WHITE);
                renderer.setAlpha(178);
                break;

            case 3:
                renderer.setColor2(Color.BLACK);
                renderer.setAlpha(100);
                break;

            case 4:
            case 6:
                renderer.setColor2(Color.WHITE);
                renderer.setAlpha(0);
                break;

            case 5:
                renderer.setColor2(Color.WHITE);
                renderer.setAlpha(102);
                break;

            case 8:
            case 9:
            case 10:
                renderer.setColor2(Color.WHITE);
                renderer.setAlpha(124);
                break;
        }
    }

    /**
     * Font file per style 1 to 10; the constructor passes the style's entry to the project config
     * to get fontId.
     */
    private void fillFontNames() {
        fontNames.put(1, "Roboto-Medium_2.ttf");
        fontNames.put(2, "AnkeCall.ttf");
        fontNames.put(3, "Roboto-Bold.ttf");
        fontNames.put(4, "Roboto-Bold.ttf");
        fontNames.put(5, "Roboto-Medium_2.ttf");
        fontNames.put(6, "Roboto-Medium_2.ttf");
        fontNames.put(7, "Roboto-Medium_2.ttf");
        fontNames.put(8, "Roboto-Medium_2.ttf");
        fontNames.put(9, "Roboto-Bold.ttf");
        fontNames.put(10, "Roboto-Medium_2.ttf");
    }

    /**
     * Each call records a new Picture that replaces the previous one, so draw replays only the
     * latest.
     */
    private void renderPicture(int width, int height) {
        picture = new Picture();
        Canvas pictureCanvas = picture.beginRecording(width, height);
        switch (style) {
            case 1:
                int startX = renderer.getStartX();
                int startY = renderer.getStartY();
                // Horizontal copies of the line are spaced 6.5 × spacing apart. With width 1000,
                // height 800 and spacing 20, the step is 130 and iterations is 7. The loop runs i
                // = 1 to 8, giving 16 shifted copies plus the original, reaching ±1040.
                int iterations = (int) (Math.max(width, height) / (6.5f * renderer.getSpacing()));
                renderer.drawContent(pictureCanvas);
                for (int i = 1; i <= iterations + 1; i++) {
                    renderer.moveTo(startX - 6.5f * renderer.getSpacing() * i, startY, false);
                    renderer.drawContent(pictureCanvas);
                    renderer.moveTo(startX + 6.5f * renderer.getSpacing() * i, startY, false);
                    renderer.drawContent(pictureCanvas);
                }
                // Moves the text back to its start so a later render begins from the same place.
                renderer.moveTo(startX, startY, false);
                break;

            case 4:
                // Fills the box, erases the text's shape from it inside a layer so the erase does
                // not reach what lies beneath, composites the layer on restore, then draws the
                // text normally on top.
                int id = pictureCanvas.saveLayer(textBounds.left, textBounds.top, textBounds.right, textBounds.bottom, null, Canvas.ALL_SAVE_FLAG);
                pictureCanvas.drawRect(textBounds, paint);
                renderer.drawWithMode(pictureCanvas, clearMode);
                pictureCanvas.restoreToCount(id);
                renderer.drawContent(pictureCanvas);
                break;

            case 6:
                // The middle band is 1.2 line heights tall around half the height, with the text
                // centered in it. With height 1000 and line height 50, the band spans 470 to 530
                // and the text moves to y 475.
                float h = height;
                float ph2 = h * 0.5f;
                textBounds.set(0, (int) (ph2 - renderer.getLineHeight() * 1.2f / 2), width, (int) (ph2 + renderer.getLineHeight() * 1.2f / 2));
                paint.setColor(Color.BLACK);
                paint.setAlpha(100);
                renderer.moveTo(renderer.getStartX(), textBounds.centerY() - renderer.getLineHeight() / 2.0f, false);
                int lv2 = pictureCanvas.saveLayer(textBounds.left, textBounds.top, textBounds.right, textBounds.bottom, null, Canvas.ALL_SAVE_FLAG);
                pictureCanvas.drawRect(textBounds, paint);
                renderer.drawWithMode(pictureCanvas, clearMode);
                pictureCanvas.restoreToCount(lv2);
                renderer.drawContent(pictureCanvas);

                // The top band starts at 4.2% of the height. The paint stays white with alpha 100
                // for the bottom band as well.
                float ph1 = h * 0.042f;
                textBounds.set(0, (int) (ph1), width, (int) (ph1 + renderer.getLineHeight() * 1.2f));
                paint.setColor(Color.WHITE);
                paint.setAlpha(100);
                renderer.moveTo(renderer.getStartX(), textBounds.centerY() - renderer.getLineHeight() / 2.0f, false);
                int lv1 = pictureCanvas.saveLayer(textBounds.left, textBounds.top, textBounds.right, textBounds.bottom, null, Canvas.ALL_SAVE_FLAG);
                pictureCanvas.drawRect(textBounds, paint);
                renderer.drawWithMode(pictureCanvas, clearMode);
                pictureCanvas.restoreToCount(lv1);
                renderer.drawContent(pictureCanvas);

                // The bottom band ends at 96% of the height.
                float ph1bottom = h * 0.96f;
                textBounds.set(0, (int) (ph1bottom - renderer.getLineHeight() * 1.2f), width, (int) (ph1bottom));
                renderer.moveTo(renderer.getStartX(), textBounds.centerY() - renderer.getLineHeight() / 2.0f, false);
                int lv11 = pictureCanvas.saveLayer(textBounds.left, textBounds.top, textBounds.right, textBounds.bottom, null, Canvas.ALL_SAVE_FLAG);
                pictureCanvas.drawRect(textBounds, paint);
                renderer.drawWithMode(pictureCanvas, clearMode);
                pictureCanvas.restoreToCount(lv11);
                renderer.drawContent(pictureCanvas);
                break;

            case 7:
                renderer.drawContent(pictureCanvas);
                // Outlines the box with corner radius one third of its height, using the stroke
                // paint set in layoutText.
                pictureCanvas.drawRoundRect(new RectF(textBounds), textBounds.height() / 3.0f, textBounds.height() / 3.0f, paint);
                break;

            default:
                renderer.drawContent(pictureCanvas);
                break;
        }
        picture.endRecording();
    }

    /**
     * Nothing is drawn for style 0 or before the first recording.
     */
    public void draw(Canvas canvas) {
        if (style != 0 && picture != null) {
            picture.draw(canvas);
        }
    }

    public float getScale() {
        return scale;
    }

    public String getText() {
        return text;
    }

    public void setScale(float scale) {
        setScale(scale, true);
    }

    /**
     * Passing false lets several changes be batched before a single layoutText call.
     */
    public void setScale(float scale, boolean needRecalculateLayout) {
        this.scale = scale;
        if (needRecalculateLayout) {
            layoutText();
        }
    }

    public void setText(String text) {
        setText(text, true);
    }

    /**
     * Same deferral as setScale: the text updates without being recorded until layoutText runs.
     */
    public void setText(String text, boolean needRecalculateLayout) {
        this.text = text;
        if (needRecalculateLayout)  {
            layoutText();
        }
    }

    /**
     * Re-records with the current layout without rerunning layoutText, so a changed width or
     * height affects only the recording size.
     */
    public void render() {
        renderPicture(width, height);
    }

    /**
     * Configures the canvas, textBounds and paint for the style, then records the result. Empty
     * text falls back to the style's sample text; text is expected non-null because isEmpty is
     * called on it.
     */
    public void layoutText() {

        String textToRender;
        if (text.isEmpty()) {
            textToRender = defaultText();
        } else {
            textToRender = text;
        }

        // Cleared so repeated text from an earlier call does not pile up.
        textBuilder.setLength(0);

        switch (style) {
            case 5:
                renderer.setTextStyle(textToRender, fontId, 80 * scale);

                // Enough copies to span the diagonal; the sqrt result is cast before the integer
                // division. For 1080×1920 with advance 300: the diagonal is 2202, 2202 / 300 = 7,
                // +1 gives 8, and the loop appends 9 copies.
                int count5 = (int) Math.sqrt(width * width + height * height) / renderer.getAdvance() + 1;
                for (int i = 0; i <= count5; i++) {
                    textBuilder.append(textToRender).append("   ");
                }
                renderer.setRepeatedText(textBuilder.toString());
                renderer.resetPaint();
                renderer.alignCenter();
                // Angle of the diagonal: atan(1920 / 1080) is about 60.6°, cast to 60, so the
                // rotation is -60.
                renderer.setRotation(-(int) Math.toDegrees(Math.atan((double) height / width)));
                break;

            case 1:
                renderer.setTextStyle(textToRender, fontId, 78 * scale);
                // Uses the same diagonal count as style 5, with wider gaps and a fixed -35
                // rotation.
                int count1 = (int) Math.sqrt(width * width + height * height) / renderer.getAdvance() + 1;
                for (int i = 0; i <= count1; i++) {
                    textBuilder.append(textToRender).append("      ");
                }
                renderer.setRepeatedText(textBuilder.toString());
                renderer.resetPaint();
                renderer.alignCenter();
                renderer.setRotation(-35);
                break;

            case 6:
                renderer.setTextStyle(textToRender, fontId, 68 * scale);

                int count6 = (int) Math.sqrt(width * width + height * height) / renderer.getAdvance() + 1;
                for (int i = 0; i <= count6; i++) {
                    textBuilder.append(textToRender).append("    ");
                }
                renderer.setRepeatedText(textBuilder.toString());
                renderer.resetPaint();
                renderer.alignCenter();
                // Only the fill style is set here; renderPicture sets the band colors.
                paint.setStyle(Paint.Style.FILL);
                break;

            case 4:
                // Box centered on the canvas, sized from the width times scale. Width 1000, height
                // 1000 and scale 1 give 520×140, spanning 240–760 by 430–570.
                float tbWidth = width * 0.52f * scale;
                float tbHeight = width * 0.14f * scale;
                // Font size stays fixed at 90; scale changes only the box.
                renderer.setTextStyle(textToRender, fontId, 90);
                renderer.setBounds(new RectF(width / 2.0f - tbWidth / 2.0f, height / 2.0f - tbHeight /  2.0f,
                        width / 2.0f + tbWidth / 2.0f, height / 2.0f + tbHeight / 2.0f));
                // Half-sizes divided by 1.7 instead of 2 make the fill rectangle about 18% larger
                // than the text box: 194–805 by 417–582 in the example above.
                textBounds.set((int) (width / 2.0f - tbWidth / 1.7f),
                        (int) (height / 2.0f - tbHeight / 1.7f),
                        (int) (width / 2.0f + tbWidth / 1.7f),
                        (int) (height / 2.0f + tbHeight / 1.7f));
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(153);
                break;

            case 7:
                // With width and height 1000 and scale 1, the box is 600×80 and textBounds spans
                // 147–852 by 452–547.
                tbWidth = width * 0.3f + width * 0.3f * scale;
                tbHeight = height * 0.08f * scale;
                renderer.setTextStyle(textToRender, fontId, 70);
                renderer.setBounds(new RectF(0, 0, tbWidth, tbHeight));
                renderer.alignCenter();
                renderer.resetPaint();
                textBounds.set((int) (width / 2.0f - tbWidth / 1.7f),
                        (int) (height / 2.0f - tbHeight / 1.7f),
                        (int) (width / 2.0f + tbWidth / 1.7f),
                        (int) (height / 2.0f + tbHeight / 1.7f));
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                paint.setAlpha(76);
                paint.setStyle(Paint.Style.STROKE);
                // Stroke is 4% of the rectangle height, 3.8 for a height of 95.
                paint.setStrokeWidth(textBounds.height() * 0.04f);
                break;

            case 2:
                renderer.setTextStyle(textToRender, fontId, 72);
                tbWidth = width * 0.56f;
                tbHeight = height * 0.12f * scale;
                // Box right edge sits at 96% of the width and bottom at 98% of the height; its
                // width is 56% of the width times scale.
                renderer.setBounds(new RectF(width * 0.96f - tbWidth * scale, height * 0.98f - tbHeight, width * 0.96f, height * 0.98f));
                // shift the text so that its right edge ends at 96% of the width
                renderer.moveTo(width * 0.96f - renderer.getTextWidth(), height * 0.98f - renderer.getLineHeight(), false);
                break;

            case 3:
                renderer.setTextStyle(textToRender, fontId, 100);
                tbHeight = height * 0.2f * scale;
                // Box at the origin: 30% of the width plus 30% times scale wide, and 20% of the
                // height times scale tall.
                renderer.setBounds(new RectF(0, 0, width * 0.3f + width * 0.3f * scale, tbHeight));
                renderer.resetPaint();
                renderer.alignCenter();
                break;

            case 8:
                tbWidth = width * 0.85f;
                tbHeight = height * 0.07f * scale;

                renderer.setTextStyle(textToRender, fontId, 61);
                renderer.setBounds(new RectF(0, height * 0.94f - tbHeight, tbWidth * scale, height * 0.94f));
                // Copies cover the width and are bumped to an odd count. Width 1080 with advance
                // 200 gives 5, +1 is 6, bumped to 7; advance 250 gives 4, +1 is 5, which is kept.
                int count7 = (int) ((float) width / renderer.getAdvance());
                int itemsCount = count7 + 1;
                if (itemsCount % 2 == 0) {
                    itemsCount++;
                }
                for (int i = 0; i < itemsCount; i++) {
                    textBuilder.append(textToRender).append("   ");
                }

                renderer.setRepeatedText(textBuilder.toString());
                renderer.resetPaint();
                break;

            case 9:
                tbWidth = width * 0.3f + width * 0.3f * scale;
                tbHeight = height * 0.07f * scale;
                renderer.setTextStyle(textToRender, fontId, 61);
                renderer.setBounds(new RectF(0, height * 0.95f - tbHeight, tbWidth, height * 0.95f));
                renderer.resetPaint();
                break;

            case 10:
                // Here tbHeight sets the box's horizontal extent and tbWidth its vertical one.
                // Width and height 1000 at scale 1 give x 120–600 and y 70–140.
                tbWidth = width * 0.07f * scale;
                tbHeight = width * 0.48f * scale;

                renderer.setTextStyle(textToRender, fontId, 61);
                renderer.setBounds(new RectF(width * 0.12f, height * 0.07f + width * 0.035f - tbWidth / 2.0f,
                        width * 0.12f + tbHeight, height * 0.07f + width * 0.035f + tbWidth / 2.0f));
                // Shifts the text to 11% of the width and keeps its current y.
                renderer.moveTo(width * 0.11f, renderer.getStartY(), false);
                break;
            // Other styles set nothing on the canvas, but the picture below is still recorded.
            default:
                break;
        }

        // Every layout ends in a new recording, so setText and setScale change what draw shows.
        render();
    }
}
