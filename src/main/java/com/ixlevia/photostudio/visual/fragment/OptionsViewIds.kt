/*
 * Holds two view ids from View.generateViewId, created once on first use.
 */
package com.ixlevia.photostudio.visual.fragment

import android.view.View

object OptionsViewIds {
    val firstId = View.generateViewId()
    val secondId = View.generateViewId()
}
