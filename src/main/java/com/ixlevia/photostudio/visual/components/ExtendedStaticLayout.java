package com.ixlevia.photostudio.visual.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;

import androidx.annotation.Nullable;

/**
 * Text layout that may carry a text path. With a path the text is drawn along it inside the
 * layout's box, otherwise as the plain lines. A padding moves the drawing in by that many pixels
 * on the left and top, leaving room for strokes and outlines that reach past the glyphs.
 */
public class ExtendedStaticLayout extends TextLayoutWithOverhang {
    private final TextPathDetails pathDetails;
    private final boolean drawPath;
    private int padding;

    /**
     * Whether the path shape itself is painted under the text (only when the layout was made with
     * drawPath). Copies used for outlines turn it off.
     */
    public boolean decorationsEnabled = true;

    public ExtendedStaticLayout(CharSequence source, TextPaint paint, int width, Layout.Alignment align,
                                float spacingMult, float spacingAdd, boolean includePad,
                                @Nullable TextPathDetails pathDetails, boolean drawPath) {
        super(source, paint, Math.max(width, 0), align, spacingMult, spacingAdd, includePad);
        this.pathDetails = pathDetails != null ? pathDetails : new TextPathDetails((Paint) null);
        this.drawPath = drawPath;
    }

    public TextPathDetails getPathDetails() {
        return pathDetails;
    }

    /** The same as {@link #getPathDetails()}, under the name Kotlin callers read. */
    public TextPathDetails getTextPathDetails() {
        return pathDetails;
    }

    public boolean getDrawPath() {
        return drawPath;
    }

    public boolean hasTextPath() {
        return pathDetails.getTextPath() != null;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    /** How far the glyphs reach left of the layout, as a positive number of pixels. */
    public float getLeftOffset() {
        return -getLeftOverhang();
    }

    /** How far the glyphs reach right of the layout width. */
    public float getRightOffset() {
        return getRightOverhang();
    }

    @Override
    public void draw(Canvas canvas) {
        if (hasTextPath()) {
            pathDetails.drawText(canvas, getText().toString(), getWidth(), getHeight(), getPaint(),
                    drawPath && decorationsEnabled, padding, true);
            return;
        }
        canvas.save();
        canvas.translate(padding, padding);
        super.draw(canvas);
        canvas.restore();
    }
}
