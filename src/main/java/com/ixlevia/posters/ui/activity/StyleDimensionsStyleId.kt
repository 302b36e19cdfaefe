/*
 * Forwards the activity's style parameters, the nullable width and height, and the type straight
 * to CustomStyleBuilder.createStyle.
 */
package com.ixlevia.posters.ui.activity

import com.ixlevia.posters.utils.CustomStyleBuilder

fun styleIdFromDimensions(activity: MainActivity, width: Int?, height: Int?, type: Int): Int =
    CustomStyleBuilder.createStyle(activity.getStyleParams(), width, height, type)
