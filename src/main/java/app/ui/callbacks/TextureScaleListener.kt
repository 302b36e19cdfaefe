package app.ui.callbacks

/**
 * Texture scale listener.
 */
interface TextureScaleListener {
    /**
     * Handles updates to texture scale value.
     *
     * @param textureScale - The new texture scale value.
     */
    fun onTextureScaleChanged(textureScale: Float)
}
