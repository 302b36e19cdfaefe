package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.posters.R.id as ViewIds

/**
 * Shows or hides the mirror entry in the operations menu.
 */
private fun setMirrorMenuVisible(visible: Boolean, fragment: TextOptionsFragment) {
    fragment.operationsAdapter.apply {
        if (visible) addItemById(ViewIds.menuMirror)
        else removeItem(ViewIds.menuMirror)
    }
}
