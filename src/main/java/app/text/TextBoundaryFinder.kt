package app.text

import java.util.Locale

class TextBoundaryFinder (locale: Locale, text: CharSequence) {
    /**
     * Segments the whole text, 0 to length, with the given locale.
     */
    private val segmenter = BoundaryIterator(text, 0, text.length, locale)

    fun precedingBoundary(offset: Int): Int {
        // Separator at the preceding boundary: use separator start; otherwise use word start.
        var preceding = segmenter.prevBoundary(offset).let { precedingOffset ->
            if (segmenter.isSeparatorAt(precedingOffset)) {
                segmenter.separatorStart(offset)
            } else {
                segmenter.wordStart(offset)
            }
        }
        // -1 means no boundary was found; fall back to the given offset.
        if (preceding == -1) preceding = offset

        return preceding
    }

    fun followingBoundary(offset: Int): Int {
        // Mirrors precedingBoundary, picking separator end or word end.
        var following = segmenter.nextBoundary(offset).let { followingOffset ->
            if (segmenter.isSeparatorBefore(followingOffset)) {
                segmenter.separatorEnd(offset)
            } else {
                segmenter.wordEnd(offset)
            }
        }
        // -1 means no boundary was found; fall back to the given offset.
        if (following == -1) following = offset

        return following
    }
}
