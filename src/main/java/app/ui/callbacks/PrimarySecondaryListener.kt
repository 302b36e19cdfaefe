package app.ui.callbacks

/**
 * Primary and secondary listener.
 */
interface PrimarySecondaryListener {
    /**
     * Handles the primary event.
     */
    fun onPrimary()

    /**
     * Handles the secondary event.
     */
    fun onSecondary()
}
