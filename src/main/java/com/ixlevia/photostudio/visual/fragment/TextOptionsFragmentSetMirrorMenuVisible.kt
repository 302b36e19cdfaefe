/*
 * Adds the mirror item to the fragment's operations adapter when visible, removing it otherwise.
 */
package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.posters.R

private fun setMirrorMenuVisible(visible: Boolean, fragment: TextOptionsFragment) {
    fragment.operationsAdapter.apply {
        if (visible) addItemById(R.id.menuMirror)
        else removeItem(R.id.menuMirror)
    }
}
