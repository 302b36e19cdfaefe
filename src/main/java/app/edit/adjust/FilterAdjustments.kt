package app.edit.adjust

/**
 * Filter settings as slider progress values, plus flip and rotation flags.
 */
class FilterAdjustments(val filterId: Int, val filterLevelProgress: Int, val filterOpacityProgress: Int, val filterBrightnessProgress: Int,
                        val filterContrastProgress: Int, val filterFlipHorizontally: Boolean, val filterRotate90: Boolean)
