package poster.json

/**
 * Various ways to fill a page background, such as a specific color, a simple style or a texture.
 */
sealed class BackgroundType(val value: Int)
