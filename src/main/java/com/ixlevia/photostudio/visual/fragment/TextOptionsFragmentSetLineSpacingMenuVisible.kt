/*
 * Adds the line spacing item to the operations adapter when visible, removing it otherwise.
 */
package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.posters.R

private fun setLineSpacingMenuVisible(visible: Boolean, fragment: TextOptionsFragment) {
    fragment.operationsAdapter.apply {
        if (visible) addItemById(R.id.menuLineSpacing)
        else removeItem(R.id.menuLineSpacing)
    }
}
