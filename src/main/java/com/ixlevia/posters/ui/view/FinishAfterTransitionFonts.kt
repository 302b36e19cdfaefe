/*
 * Removes pending fonts through the project config, cast to the poster font manager.
 */
package com.ixlevia.posters.ui.view

import app.context.StudioLib
import com.ixlevia.posters.utils.PosterFontManager as AppFontManager

fun removePendingPosterFonts() {
    (StudioLib.getProjectConfig() as AppFontManager).removePendingFonts()
}
