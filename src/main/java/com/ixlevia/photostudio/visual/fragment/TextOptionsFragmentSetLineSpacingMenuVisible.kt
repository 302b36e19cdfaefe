package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.posters.R.id as ViewIds

/**
 * Shows or hides the line-spacing entry in the operations menu.
 */
private fun setLineSpacingMenuVisible(visible: Boolean, fragment: TextOptionsFragment) {
    fragment.operationsAdapter.apply {
        if (visible) addItemById(ViewIds.menuLineSpacing)
        else removeItem(ViewIds.menuLineSpacing)
    }
}
