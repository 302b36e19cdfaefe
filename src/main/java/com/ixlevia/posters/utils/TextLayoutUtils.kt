package com.ixlevia.posters.utils

import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.ixlevia.photostudio.utils.TextMeasureUtils
import com.ixlevia.photostudio.visual.components.ExtendedStaticLayout
import com.ixlevia.photostudio.visual.components.TextPathDetails
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min

/**
 * Fits the text size so the layout wraps to [desiredLineCount] lines, searching between 0.5f and the
 * current text size (doubled when the layout currently has fewer lines than wanted).
 */
fun ExtendedStaticLayout.fitTextToLines(desiredLineCount: Int): ExtendedStaticLayout =
    fitTextSizeToLines(
        desiredLineCount,
        lowerBound = 0.5f,
        upperBound = if (lineCount < desiredLineCount) paint.textSize * 2 else paint.textSize
    )

/**
 * Binary search the font size in [lowerBound, upperBound] (up to 1000 iterations, 0.1f convergence)
 * that makes [desiredLineCount] lines at the current width. Applies the found size to this layout's
 * paint and returns a new layout built with it. Returns a copy of the layout if the bounds or
 * [desiredLineCount] are invalid or the text is empty.
 */
fun ExtendedStaticLayout.fitTextSizeToLines(
    desiredLineCount: Int,
    lowerBound: Float,
    upperBound: Float
): ExtendedStaticLayout {
    // Invalid bounds, a count below 1 or empty text skip the search and return a plain copy at the
    // current size.
    if (lowerBound < 0 || upperBound < 0 || lowerBound > upperBound || desiredLineCount < 1 || text.isEmpty()) return createLayout()

    var minSize = lowerBound
    var maxSize = upperBound
    // The search works on a copy, so this layout's paint only changes once, when the final size is
    // applied.
    val tempPaint = TextPaint(paint)
    var layout = createLayout(paint = tempPaint)
    val maxIterations = 1000
    var iteration = 0
    // The loop keeps going until the range is within 0.1f and the line count matches. Some counts
    // may never be reached exactly, so the iteration cap ends the loop.
    while (maxSize - minSize > 0.1f || layout.lineCount != desiredLineCount) {
        if (iteration >= maxIterations) break
        val mid = (minSize + maxSize) / 2
        tempPaint.textSize = mid
        layout = createLayout(paint = tempPaint)
        // Too many lines means the text is too big, so the upper bound drops; otherwise the lower
        // bound rises. With bounds 0.5 and 40, the first try is 20.25.
        if (layout.lineCount > desiredLineCount) maxSize = mid else minSize = mid
        iteration++
    }
    // This writes to this layout's own paint, so the found size also applies here.
    paint.textSize = tempPaint.textSize
    return createLayout(paint = paint)
}

/**
 * Adjust the layout width so its lines match [lines] exactly.
 * Returns the original layout if the resulting line count differs from the size of [lines].
 */
fun StaticLayout.layoutToMatchLines(lines: List<String>): StaticLayout {
    if (lines == lineTexts) return this
    // The starting width is the widest target line. An empty list falls back to the current width.
    var newWidth = lines.map { TextMeasureUtils.measureMaxLineWidth(it, paint).toInt() }.maxOrNull() ?: width
    var newLayout = StaticLayout.Builder.obtain(text, 0, text.length, paint, newWidth)
        .setAlignment(alignment)
        .setLineSpacing(0f, spacingMultiplier)
        .setIncludePad(false)
        .build()
    var currentLines = newLayout.lineTexts
    // Equal empty lists return here, so the maxBy below never sees an empty list.
    if (currentLines == lines) return newLayout
    // With equal line counts, the pair with the largest length difference sets the sign. A
    // positive difference, where the current line is longer, steps +1. More lines than wanted also
    // steps +1; fewer steps -1.
    val direction = when {
        currentLines.size == lines.size -> {
            val lineIndexDiff = currentLines.zip(lines)
                .mapIndexed { index, pair -> index to pair.first.length - pair.second.length }
                .maxBy { it.second.absoluteValue }
            if (lineIndexDiff.second > 0) 1 else -1
        }
        currentLines.size > lines.size -> 1
        else -> -1
    }
    var iterations = 0
    // Each step moves the width by 1 px, so the width ends at most 100 px from its start.
    while ((currentLines != lines) && (iterations < 100)) {
        newWidth += direction
        // The width is clamped so it never goes below 0.
        newLayout = StaticLayout.Builder.obtain(text, 0, text.length, paint, if (newWidth >= 0) newWidth else 0)
            .setAlignment(alignment)
            .setLineSpacing(0f, spacingMultiplier)
            .setIncludePad(false)
            .build()
        currentLines = newLayout.lineTexts
        iterations++
    }
    // Only the line count is checked here, so the returned layout may wrap at different points
    // than lines.
    if (newLayout.lineCount == lines.size) return newLayout
    return this
}

/**
 * Incrementally adjust layout width until text wraps at the same break points as [lines].
 * Returns the original layout if the resulting line count differs from the size of [lines].
 */
fun ExtendedStaticLayout.fitWidthToLines(lines: List<String>): ExtendedStaticLayout {
    if (lines == lineTexts) return this
    // This follows the same width search as layoutToMatchLines, but rebuilds through createLayout
    // so the other ExtendedStaticLayout settings carry over.
    var newWidth = lines.map { TextMeasureUtils.measureMaxLineWidth(it, paint).toInt() }.maxOrNull() ?: width
    var newLayout = createLayout(width = newWidth)
    var currentLines = newLayout.lineTexts
    if (currentLines == lines) return newLayout
    val direction = when {
        currentLines.size == lines.size -> {
            val lineIndexDiff = currentLines.zip(lines)
                .mapIndexed { index, pair -> index to pair.first.length - pair.second.length }
                .maxBy { it.second.absoluteValue }
            if (lineIndexDiff.second > 0) 1 else -1
        }

        currentLines.size > lines.size -> 1
        else -> -1
    }
    var iterations = 0
    while ((currentLines != lines) && (iterations < 100)) {
        newWidth += direction
        newLayout = createLayout(width = if (newWidth >= 0) newWidth else 0)
        currentLines = newLayout.lineTexts
        iterations++
    }
    if (newLayout.lineCount == lines.size) return newLayout
    return this
}

/**
 * Adjust the layout width so it wraps to exactly [lineCount] lines.
 *
 * Widens when the layout has too many lines, narrows when too few, one pixel at a time,
 * up to 100 iterations. Returns the original layout if the line count already matches or
 * cannot be hit within 100 steps.
 */
fun StaticLayout.fitWidthToLineCount(lineCount: Int): StaticLayout {
    if (lineCount == this.lineCount) return this

    var newWidth = this.width
    // The rebuild uses no padding and no extra spacing, so its line count can differ from this
    // layout's even at the same width.
    var newLayout = StaticLayout.Builder.obtain(text, 0, text.length, paint, newWidth)
        .setAlignment(alignment)
        .setLineSpacing(0f, spacingMultiplier)
        .setIncludePad(false)
        .build()

    // Too many lines widens the layout and too few narrows it, 1 px per step.
    val direction = if (this.lineCount > lineCount) 1 else -1
    var iterations = 0
    while (newLayout.lineCount != lineCount && iterations < 100) {
        newWidth += direction
        newLayout = StaticLayout.Builder.obtain(
            text, 0, text.length, paint,
            if (newWidth >= 0) newWidth else 0
        )
            .setAlignment(alignment)
            .setLineSpacing(0f, spacingMultiplier)
            .setIncludePad(false)
            .build()
        iterations++
    }

    return if (newLayout.lineCount == lineCount) newLayout else this
}

/** Factory that reuses all current layout parameters unless overridden. */
fun ExtendedStaticLayout.createLayout(
    text: CharSequence = this.text,
    paint: TextPaint = this.paint,
    width: Int = this.width,
    alignment: Layout.Alignment = this.alignment,
    spacingMultiplier: Float = this.spacingMultiplier,
    spacingAdd: Float = this.spacingAdd,
    includePadding: Boolean = false,
    textPathDetails: TextPathDetails = this.textPathDetails,
    drawPath: Boolean = false
): ExtendedStaticLayout = ExtendedStaticLayout(
    text, paint, width, alignment, spacingMultiplier, spacingAdd, includePadding, textPathDetails,
    drawPath
)

/**
 * Returns the width of a single line, guarding bounds.
 */
fun StaticLayout.getLineWidthSafe(lineIndex: Int): Float =
    if (lineIndex in 0..lineCount - 1) getLineWidth(lineIndex) else 0f

/**
 * Returns the index of the widest line. Returns -1 if no line is wider than zero.
 */
fun StaticLayout.findWidestLineIndex(): Int {
    var widestIndex = -1
    var maxWidth = 0f
    for (i in 0 until lineCount) {
        val width = getLineWidth(i)
        // The strict comparison keeps the first of equally wide lines.
        if (width > maxWidth) {
            maxWidth = width
            widestIndex = i
        }
    }
    return widestIndex
}

/**
 * Returns the text of the widest line. Returns the full text if no line is wider than zero.
 */
fun StaticLayout.getWidestLineText(): String {
    val str = text.toString()
    var maxWidth = 0f
    // Starts with the full text, so it is returned when every line has zero width.
    var line = str
    for (i in 0 until lineCount) {
        // The cut runs to getLineEnd, so it keeps trailing spaces or a line break.
        val l = str.substring(getLineStart(i), getLineEnd(i))
        val w = getLineWidth(i)
        if (w > maxWidth) {
            maxWidth = w
            line = l
        }
    }
    return line
}

/**
 * Returns a RectF of the actual text block, with top and bottom from first/last line,
 * and left/right from leftmost/rightmost points of all lines.
 */
fun StaticLayout.getContentRect(): RectF {
    // Top: top of the first line
    val top = getLineTop(0).toFloat()
    // Bottom: bottom of the last line
    val bottom = getLineBottom(lineCount - 1).toFloat()

    // Left: find the minimum left among all lines
    var left = width.toFloat()
    // Right: find the maximum right among all lines
    var right = 0f
    for (i in 0 until lineCount) {
        // left starts at the layout width and right at 0, so lines tighten the box from both
        // sides.
        left = min(left, getLineLeft(i))
        right = max(right, getLineRight(i))
    }

    return RectF(left, top, right, bottom)
}

/** Text of each line of the layout, cut at its [StaticLayout] line start/end boundaries. */
val StaticLayout.lineTexts: List<String>
    get() {
        val txt = text.toString()
        return (0 until lineCount).map { i ->
            val lineStart = getLineStart(i)
            val lineEnd = getLineEnd(i)
            // Lines keep trailing whitespace and newlines, so lists compared against these must
            // include them.
            txt.substring(lineStart, lineEnd)
        }
    }
