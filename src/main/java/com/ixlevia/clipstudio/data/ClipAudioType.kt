package com.ixlevia.clipstudio.data

/**
 * Where a clip's music comes from: none, the user's own file, or a music pack's track (a theme).
 */
enum class ClipAudioType {
    NONE,
    CUSTOM,
    THEME,
}
