package com.ixlevia.posters.utils

import app.context.StudioLib
import com.ixlevia.photostudio.utils.AppConstants
import java.util.Locale

object LocaleHelper {

    /**
     * Resolves the appropriate locale based on configuration.
     * When [AppConstants.isProVersion] is set or USE_CUSTOM_LOCALE is enabled, returns the saved debug locale.
     * Otherwise returns the system default locale.
     */
    fun resolveLocale(): Locale {
        return if (AppConstants.isProVersion || StudioLib.getRemoteConfig().isFlagSet("USE_CUSTOM_LOCALE", "0")) {
            // Falls back to the current default language when no locale was saved.
            val languageCode = StudioLib.getRemoteConfig().getString("DEBUG_SAVED_LOCALE").ifEmpty { Locale.getDefault().language }
            Locale(languageCode)
        } else {
            Locale.getDefault()
        }
    }

    /**
     * Saves the locale preference when [AppConstants.isProVersion] is set.
     */
    fun saveDebugLocale(locale: Locale) {
        if (AppConstants.isProVersion) {
            // Only the language code is stored, so country and variant are lost.
            StudioLib.getRemoteConfig().putString("DEBUG_SAVED_LOCALE", locale.language)
        }
    }
}
