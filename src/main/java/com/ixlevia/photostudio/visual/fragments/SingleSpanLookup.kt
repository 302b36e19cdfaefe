/*
 * Gives every grid item a span size of one, whatever its position, so each item fills a single
 * span.
 */
package com.ixlevia.photostudio.visual.fragments

import androidx.recyclerview.widget.GridLayoutManager

class SingleSpanLookup internal constructor() : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return 1
    }
}
