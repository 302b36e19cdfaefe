/*
 * Predicate that is true for the back-button entry and for any font whose id is in the adapter's
 * multiSelectedIds.
 */
package com.ixlevia.photostudio.visual.adapters

import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.CustomFont

internal class RemoveMarkedItemsFilter(private val adapter: FontListAdapter) : (CustomFont) -> Boolean {

    override fun invoke(font: CustomFont): Boolean = font.id == R.id.back_button
            || adapter.multiSelectedIds.contains(font.id)
}
