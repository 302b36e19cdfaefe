/*
 * Holds three view ids from View.generateViewId, created once when the object first initializes.
 */
package com.ixlevia.photostudio.visual.fragment

import android.view.View

object ColorOptionsViewIds {
    val colorMenuId = View.generateViewId()
    val sizeMenuId = View.generateViewId()
    val addonsMenuId = View.generateViewId()
}
