package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.posters.R.id as ViewIds

/**
 * Shows or hides the letter-spacing entry in the operations menu.
 */
private fun setLetterSpacingMenuVisible(visible: Boolean, fragment: TextOptionsFragment) {
    fragment.operationsAdapter.apply {
        if (visible) addItemById(ViewIds.menuLetterSpacing)
        else removeItem(ViewIds.menuLetterSpacing)
    }
}
