/*
 * Callback for a selected bottom bar popup item, given a nullable view and Long id.
 */
package com.ixlevia.photostudio.visual.fragment

import android.view.View

interface BottomBarPopupMenuItemListener {
    fun onBottomBarPopupMenuItemSelected(view: View?, itemId: Long)
}
