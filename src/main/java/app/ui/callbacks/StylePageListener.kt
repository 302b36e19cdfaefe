package app.ui.callbacks

/**
 * Style page selection listener.
 */
fun interface StylePageListener {
    /**
     * Handles style page selection.
     *
     * @param stylePageId The selected style page ID.
     */
    fun onStylePageSelected(stylePageId: Int)
}
