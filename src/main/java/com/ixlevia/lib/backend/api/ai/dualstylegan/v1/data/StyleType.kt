/*
 * Seven style choices, each using its lowercase name as its value.
 */
package com.ixlevia.lib.backend.api.ai.dualstylegan.v1.data

import values.StringValueSource

/**
 * Each constant's empty body makes it an anonymous subclass; its value stays the same.
 */
enum class StyleType(override val value: String) : StringValueSource {
    CARTOON("cartoon") {},
    CARICATURE("caricature") {},
    ANIME("anime") {},
    ARCANE("arcane") {},
    COMIC("comic") {},
    PIXAR("pixar") {},
    SLAMDUNK("slamdunk") {},
}
