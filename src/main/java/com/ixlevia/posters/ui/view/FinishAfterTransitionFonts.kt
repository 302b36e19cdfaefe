package com.ixlevia.posters.ui.view

import app.context.StudioLib
import com.ixlevia.posters.utils.PosterFontManager

/**
 * Throws ClassCastException unless the shared font manager is a PosterFontManager.
 */
fun removePendingPosterFonts() {
    (StudioLib.getProjectConfig() as PosterFontManager).removePendingFonts()
}
