package app.ui.callbacks

/**
 * Size event listener.
 */
interface SizeListener {
    /**
     * Handles changes to the size value.
     *
     * @param size The new size value.
     * @param withMaxCalculate Whether or not to calculate the maximum size.
     */
    fun onSizeChanged(size: Int?, withMaxCalculate: Boolean = false)
}
