package app.edit.adjust

/**
 * Slider progress values; copyOriginal defaults to false and stays private.
 */
class BrightnessContrastAdjustments(val brightnessProgress: Int, val contrastProgress: Int, private val copyOriginal: Boolean = false)
