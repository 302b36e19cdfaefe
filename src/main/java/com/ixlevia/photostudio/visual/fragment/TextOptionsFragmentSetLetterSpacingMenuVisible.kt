/*
 * Adds the letter spacing item to the operations adapter when visible, and removes it otherwise.
 */
package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.posters.R

private fun setLetterSpacingMenuVisible(visible: Boolean, fragment: TextOptionsFragment) {
    fragment.operationsAdapter.apply {
        if (visible) addItemById(R.id.menuLetterSpacing)
        else removeItem(R.id.menuLetterSpacing)
    }
}
