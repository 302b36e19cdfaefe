/*
 * Enumerates the outpaint aspect ratio options, sent as strings.
 */
package com.ixlevia.lib.backend.api.ai.uncrop.v1.data

import values.StringValueSource

/**
 * Each value string equals its constant name.
 */
enum class OutpaintAspectRatio(override val value: String) : StringValueSource {
    WIDESCREEN("WIDESCREEN"),
    SQUARE("SQUARE"),
    LANDSCAPE("LANDSCAPE"),
    PORTRAIT("PORTRAIT"),
    MOBILE_VERTICAL("MOBILE_VERTICAL"),
    CUSTOM("CUSTOM")
}
