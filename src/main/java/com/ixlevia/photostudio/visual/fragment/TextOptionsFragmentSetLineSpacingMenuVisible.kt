package com.ixlevia.photostudio.visual.fragment

import app.resources.ViewIds

/**
 * Shows or hides the line-spacing entry in the operations menu.
 */
private fun setLineSpacingMenuVisible(visible: Boolean, fragment: TextOptionsFragment) {
    fragment.operationsAdapter.apply {
        if (visible) addItemById(ViewIds.menuLineSpacing)
        else removeItem(ViewIds.menuLineSpacing)
    }
}
