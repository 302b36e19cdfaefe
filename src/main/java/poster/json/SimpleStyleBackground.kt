package poster.json

/**
 * A background created from a simple style.
 *
 * @param value the ID of the simple style to use.
 * @param defaultColor the color stored together with the style.
 */
class SimpleStyleBackground(value: Int, val defaultColor: Int) : BackgroundType(value)
