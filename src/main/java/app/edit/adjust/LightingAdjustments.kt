package app.edit.adjust

/**
 * Three tone-range progress values; copyOriginal defaults to false and stays private.
 */
class LightingAdjustments(val highlightsProgress: Int, val midtonesProgress: Int, val shadowsProgress: Int, private val copyOriginal: Boolean = false)
