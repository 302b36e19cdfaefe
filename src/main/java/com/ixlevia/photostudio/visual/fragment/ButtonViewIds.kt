/*
 * Holds two view ids generated through View.generateViewId when the object first initialises.
 */
package com.ixlevia.photostudio.visual.fragment

import android.view.View

object ButtonViewIds {
    val firstViewId = View.generateViewId()
    val secondViewId = View.generateViewId()
}
