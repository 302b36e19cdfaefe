/*
 * Adds the text alignment item to the fragment's operations adapter when visible, removing it
 * otherwise.
 */
package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.posters.R

private fun setTextAlignmentMenuVisible(visible: Boolean, fragment: TextOptionsFragment) {
    fragment.operationsAdapter.apply {
        if (visible) addItemById(R.id.menuTextAlignment)
        else removeItem(R.id.menuTextAlignment)
    }
}
