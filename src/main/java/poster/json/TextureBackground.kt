package poster.json

import android.graphics.Color

/**
 * A background created from a texture.
 *
 * @param value the ID of the texture to use.
 * @param defaultColor the color stored together with the texture.
 */
class TextureBackground(value: Int, val defaultColor: Int = Color.WHITE) : BackgroundType(value)
