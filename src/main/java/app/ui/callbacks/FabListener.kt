package app.ui.callbacks

/**
 * FAB listener callback.
 */
interface FabListener {
    /**
     * Handles when a FAB is opened.
     */
    fun onFabOpened()

    /**
     * Receives changes to a FAB's pin value.
     *
     * @param pin Whether or not the FAB is pinned.
     */
    fun onFabPinChanged(pin: Boolean = false)

    /**
     * Receives changes to whether or not the FAB is selected.
     *
     * @param selected Whether or not the FAB is selected.
     */
    fun onFabSelectedChanged(selected: Boolean)

    /**
     * Handles when the close FAB button is updated with a new value.
     *
     * @param closeFabButton Updates the close FAB button based on the value passed in.
     */
    fun onFabCloseChanged(closeFabButton: Boolean = true)

    /**
     * Handles when the open FAB button is updated with a new value.
     *
     * @param show Updates the open FAB button based on the value passed in.
     */
    fun onFabShowChanged(show: Boolean)

    /**
     * Handles when a FAB is closed.
     */
    fun onFabClosed()

    /**
     * Handles when a FAB is dismissed.
     */
    fun onFabDismissed()

    /**
     * Handles when a FAB item is selected.
     *
     * @param id The ID of the selected item.
     */
    fun onFabItemSelected(id: Int)

    /**
     * Hides the FAB item with the given ID.
     */
    fun hideItem(id: Int)

}
