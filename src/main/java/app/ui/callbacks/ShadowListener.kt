package app.ui.callbacks

/**
 * Shadow listener.
 */
interface ShadowListener {
    /**
     * Handles changes to the shadow offset.
     *
     * @param shadowX The new x-offset value.
     * @param shadowY The new y-offset value.
     */
    fun onShadowOffsetChanged(shadowX: Float, shadowY: Float)

    /**
     * Handles changes to the shadow blur value.
     *
     * @param value The new shadow blur value.
     */
    fun onShadowBlurChanged(value: Int)
}
