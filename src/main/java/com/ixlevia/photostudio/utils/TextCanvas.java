/*
 * Declares the text surface that TextStickerRenderer drives: setters for color, style, bounds,
 * position and rotation, metric getters it uses for layout, and two draw calls, one plain and one
 * taking a transfer mode.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Xfermode;

public interface TextCanvas {
    void setColor2(int color);

    void setAlpha(int alpha);

    void setTextStyle(String text, int fontTypeId, float fontSize);

    void setBounds(RectF bounds);

    void setRepeatedText(String text);

    void setRotation(float degrees);

    void moveTo(float nextX, float nextY, boolean isLf);

    void drawContent(Canvas canvas);

    void drawWithMode(Canvas canvas, Xfermode clearMode);

    float getSpacing();

    int getLineHeight();

    int getStartX();

    int getStartY();

    int getTextWidth();

    int getAdvance();

    void resetPaint();

    void alignCenter();
}
