package com.ixlevia.posters.utils

/** The app's colour theme setting (COLOR_THEME holds its ordinal). */
enum class ColorTheme {
    LIGHT_THEME,
    DARK_THEME,
    SYSTEM_DEFAULT
}
