package com.ixlevia.posters.utils

import app.context.StudioLib

/**
 * Custom styles are kept in a folder the user picked (SAVE_CUSTOM_STYLE_PATH) instead of the app's
 * data folder; their previews then sit beside each style.
 */
object LocalStyles {
    @JvmStatic
    fun isEnabled(): Boolean = StudioLib.getSettings().getString("SAVE_CUSTOM_STYLE_PATH").isNotEmpty()
}
