/*
 * Holds one view id from View.generateViewId, created once on first use.
 */
package com.ixlevia.photostudio.visual.fragment

import android.view.View

object SingleViewId {
    val viewId = View.generateViewId()
}
