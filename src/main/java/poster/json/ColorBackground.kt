package poster.json

/**
 * A simple ARGB color background.
 *
 * @param value an ARGB color value.
 */
class ColorBackground(value: Int) : BackgroundType(value)
