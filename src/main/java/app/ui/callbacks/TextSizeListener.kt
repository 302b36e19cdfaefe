package app.ui.callbacks

/**
 * Text size event listener.
 */
interface TextSizeListener {
    /**
     * Handles changes to the text size value.
     *
     * @param textSize The new text size value.
     */
    fun onTextSizeChanged(textSize: Float)
}
