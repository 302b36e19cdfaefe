package app.ui.callbacks

/**
 * Listener callback for when the shift menu is opened or closed.
 */
fun interface ShiftMenuListener {
    /**
     * Handles whether the menu is opened or not.
     *
     * @param isOpened Whether or not the menu is opened.
     */
    fun setShiftMenuOpened(isOpened: Boolean)
}
