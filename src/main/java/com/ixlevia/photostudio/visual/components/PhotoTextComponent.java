package com.ixlevia.photostudio.visual.components;

import android.content.Context;

import app.listeners.TextScaleListener;

/**
 * A text on a photo: its size is a scale in percent of the default size, and its frame edges
 * can be read and moved so that the text stays in the visible part of the photo.
 */
public class PhotoTextComponent extends TextEditorComponent {
    protected float baseScale = 1f;
    protected boolean fontListRestricted;
    protected String textTemplate;
    protected TextScaleListener textScaleListener;

    public PhotoTextComponent(Context context, int viewId) {
        super(context, viewId);
    }

    public float getBaseScale() {
        return baseScale;
    }

    public void setBaseScale(float baseScale) {
        this.baseScale = baseScale;
    }

    /** The text size in percent of the default size: 100 is the size a new text starts with. */
    public float getScaleValue() {
        return textSize * 200f / DEFAULT_TEXT_SIZE;
    }

    public void setScaleValue(float scale) {
        setTextSizeFull(scale * DEFAULT_TEXT_SIZE / 200f, true, false, false);
        if (textScaleListener != null) {
            textScaleListener.onTextScaleChanged(style.getScaleFactor(), getTextSizeValue());
        }
    }

    public float getCurrentScale() {
        return textSize;
    }

    public float getScale() {
        return textSize;
    }

    /** The size slider's value: the scale in percent. */
    public float getTextSizeValue() {
        return getScaleValue();
    }

    public void setTextSizeValue(float value) {
        setScaleValue(value);
    }

    /** Sets the text size in drawing pixels, without telling the observers yet. */
    public void setFontSizeValue(float size) {
        textSize = size;
        layout();
    }

    public float getTextScaleValue() {
        return style.getScaleFactor();
    }

    public void setTextScaleValue(float factor) {
        style.setScaleFactor(factor);
    }

    public void notifyChanged() {
        layout();
        invalidate();
    }

    /** Centres the text horizontally on the photo. */
    public void onRelease() {
        shiftLeftTop(imageRect.centerX() - centerX, 0f);
    }

    /** Centres the text vertically on the photo. */
    public void onPress() {
        shiftLeftTop(0f, imageRect.centerY() - centerY);
    }

    public boolean isCentered() {
        return Math.abs(centerX - imageRect.centerX()) < 1f && Math.abs(centerY - imageRect.centerY()) < 1f;
    }

    /** Sizes the text so that its frame spans the width of the photo, and centres it. */
    public void fitToScreen() {
        ensureLayout();
        float frameWidth = styleData.getBounds().width();
        if (frameWidth > 0 && imageRect.width() > 0) {
            setTextSizeFull(textSize * imageRect.width() / frameWidth, false, false, false);
        }
        centerX = imageRect.centerX();
        centerY = imageRect.centerY();
        layout();
        invalidate();
    }

    /** Turns the text to the nearest multiple of 90 degrees. */
    public void straightenAngle() {
        setAngle(Math.round(angle / 90f) * 90f);
    }

    public void resetAngle() {
        setAngle(0f);
    }

    /** True when the text has no letters whose case could change. */
    public boolean isUpperCase() {
        String text = getText();
        return text.toUpperCase(java.util.Locale.ROOT).equals(text.toLowerCase(java.util.Locale.ROOT));
    }

    public boolean isLowerCase() {
        String text = getText();
        return !isUpperCase() && text.equals(text.toLowerCase(java.util.Locale.ROOT));
    }

    public boolean isUpperCase2() {
        String text = getText();
        return !isUpperCase() && text.equals(text.toUpperCase(java.util.Locale.ROOT));
    }

    /** Shows the text through the mask while one is being chosen. */
    public void setMaskPreview(int maskId) {
        setMask(maskId, true);
    }

    public int getFillColorWithAlpha() {
        return withAlpha(style.getColorAlpha(), style.getColor());
    }

    public boolean isFontListRestricted() {
        return fontListRestricted;
    }

    public void setFontListRestricted(boolean fontListRestricted) {
        this.fontListRestricted = fontListRestricted;
    }

    /** The sample the font list draws each font with: the text itself, or its first line. */
    public String getTextTemplate() {
        if (textTemplate != null) {
            return textTemplate;
        }
        String text = getText().trim();
        int newLine = text.indexOf('\n');
        return newLine > 0 ? text.substring(0, newLine) : text.isEmpty() ? getSampleText() : text;
    }

    public void setTextTemplate(String textTemplate) {
        this.textTemplate = textTemplate;
    }

    public TextScaleListener getTextScaleListener() {
        return textScaleListener;
    }

    public void setTextScaleListener(TextScaleListener listener) {
        this.textScaleListener = listener;
    }

    /** Lays the text out again after a batch of changes and tells the observers. */
    public void applyChanges() {
        layout();
        invalidate();
    }

    public float getLeftEdge() {
        return styleData.getBounds().left;
    }

    public float getRightEdge() {
        return styleData.getBounds().right;
    }

    public float getBottomEdge() {
        return styleData.getBounds().bottom;
    }

    public void setLeftEdge(float left) {
        shiftLeftTop(left - getLeftEdge(), 0f);
    }

    public void setRightEdge(float right) {
        shiftLeftTop(right - getRightEdge(), 0f);
    }

    public void setBottomEdge(float bottom) {
        shiftLeftTop(0f, bottom - getBottomEdge());
    }

    /** Brings the frame up to date before its edges are read for a move. */
    public void prepareForMove() {
        layout();
    }
}
