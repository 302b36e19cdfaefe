/*
 * Returns the Int that createStyle gives for the activity's style parameters at a fixed 1080 by
 * 1920 size, type 2.
 */
package com.ixlevia.posters.ui.activity

import com.ixlevia.posters.utils.CustomStyleBuilder

fun startPackageStyleId(activity: MainActivity): Int =
    CustomStyleBuilder.createStyle(
        activity.getStyleParams(),
        1080,
        1920,
        2
    )
