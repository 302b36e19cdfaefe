/*
 * Holds two generated view ids; secondId is generated before firstId.
 */
package com.ixlevia.photostudio.visual.fragment

import android.view.View

object TextOptionsViewIds {
    val secondId = View.generateViewId()
    val firstId = View.generateViewId()
}
