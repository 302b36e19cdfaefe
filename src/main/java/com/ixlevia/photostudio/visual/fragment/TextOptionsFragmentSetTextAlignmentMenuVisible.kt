package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.posters.R.id as ViewIds

/**
 * Shows or hides the text-alignment entry in the operations menu.
 */
private fun setTextAlignmentMenuVisible(visible: Boolean, fragment: TextOptionsFragment) {
    fragment.operationsAdapter.apply {
        if (visible) addItemById(ViewIds.menuTextAlignment)
        else removeItem(ViewIds.menuTextAlignment)
    }
}
