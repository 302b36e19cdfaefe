/*
 * Abstract base for a text layer's shared state: the text, font id, color index and alpha,
 * rotation angle, alignment, and letter and line spacing. Subclasses read these through the
 * getters, and only the font id and color index can be changed after construction. The Parcelable
 * methods report no special contents, and writeToParcel as defined here writes no fields.
 */
package com.ixlevia.posters.data.cookie;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.posters.data.style.StyleBase;

import java.io.Serializable;

public abstract class BaseTextCookie implements Parcelable, Serializable, StyleBase {
    protected int alignment;
    protected int colorIndex;
    protected int fontId;
    protected float letterSpacing;
    protected float lineSpacing;
    protected String text;
    protected float angle;
    protected int textColorAlpha;

    /**
     * Starts with empty text and every numeric value at zero; textColorAlpha is not assigned here,
     * so it keeps Java's default of 0.
     */
    public BaseTextCookie() {
        this.text = "";
        this.fontId = 0;
        this.colorIndex = 0;
        this.angle = 0.0f;
        this.alignment = 0;
        this.letterSpacing = 0.0f;
        this.lineSpacing = 0.0f;
    }

    public int getAlignment() {
        return this.alignment;
    }

    public float getAngle() {
        return this.angle;
    }

    public int getTextColorAlpha() {
        return this.textColorAlpha;
    }

    public float getLetterSpacing() {
        return this.letterSpacing;
    }

    public float getLineSpacing() {
        return this.lineSpacing;
    }

    public String getText() {
        return this.text;
    }

    public int getFontId() {
        return this.fontId;
    }

    public int getColorIndex() {
        return this.colorIndex;
    }

    public void setFontId(int fontId) {
        this.fontId = fontId;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    /**
     * Sets every field except fontId, which is not a parameter and stays 0 until setFontId is
     * called.
     */
    public BaseTextCookie(String text, int colorIndex, int textColorAlpha, float angle, int alignment, float letterSpacing, float lineSpacing) {
        this.text = text;
        this.colorIndex = colorIndex;
        this.textColorAlpha = textColorAlpha;
        this.angle = angle;
        this.alignment = alignment;
        this.letterSpacing = letterSpacing;
        this.lineSpacing = lineSpacing;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
