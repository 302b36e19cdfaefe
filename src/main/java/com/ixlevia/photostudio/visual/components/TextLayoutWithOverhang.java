package com.ixlevia.photostudio.visual.components;

import android.graphics.Rect;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.ixlevia.photostudio.utils.TextMeasureUtils;

/**
 * StaticLayout that measures the text bounds of each line, so that the overhang of the glyphs
 * beyond the layout can be read with getLeftOverhang and getRightOverhang.
 **/
public class TextLayoutWithOverhang extends StaticLayout {

	private final Rect bounds = new Rect();
	/**
	 * Field initialisers run after the super constructor, so the line count is already known here.
	 */
	public String[] lines = new String[getLineCount()];

	private float minLeft;
	private float maxRight;
	private float topPadding;
	private float bottomPadding;

	public TextLayoutWithOverhang(CharSequence source, TextPaint paint,
	                              int width, Alignment align, float spacingmult,
	                              float spacingadd, boolean includepad) {
		super(source, paint, width, align, spacingmult, spacingadd, includepad);

		for (int i = 0; i < getLineCount(); i++) {
			lines[i] = source.toString().substring(getLineStart(i), getLineEnd(i));
		}

		if (lines == null || lines.length == 0) {
			minLeft = 0;
			maxRight = 0;
		} else {
			// Both start at 0, so the left overhang is never above 0 and the right overhang is
			// never below 0.
			minLeft = 0;
			maxRight = 0;

			for(String s : lines) {
				TextMeasureUtils.adjustTextBounds(paint, s, bounds);
				minLeft = Math.min(minLeft, bounds.left);
				// Width 200 with bounds.right 206 gives a right overhang of 6.
				maxRight = Math.max(maxRight, bounds.right - getWidth());
			}
		}
	}

	// Reports the leftmost pixel of the lines, never above zero
	public float getLeftOverhang() {
		return minLeft;
	}

	// Reports how far the lines reach past the layout width
	public float getRightOverhang() {
		return maxRight;
	}

	public float getVerticalOffset() {
		return topPadding;
	}

	@Override
	public int getHeight() {
		// Trims the gap between the font ascent and the first line's glyph top, and between the
		// last line's glyph bottom and the descent. Ascent -30 with bounds.top -22 gives
		// topPadding 8. getVerticalOffset reads the value from the latest call.
		if (lines != null && lines.length > 0) {
			float paintAscent = getPaint().getFontMetrics().ascent;
			float paintDescent = getPaint().getFontMetrics().descent;
			TextMeasureUtils.adjustTextBounds(getPaint(), lines[0], bounds);
			topPadding = bounds.top - paintAscent;

			TextMeasureUtils.adjustTextBounds(getPaint(), lines[lines.length - 1], bounds);
			bottomPadding = paintDescent - bounds.bottom;

			return (int) (super.getHeight() - topPadding - bottomPadding);
		}

		return super.getHeight();
	}

}
