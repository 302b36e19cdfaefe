package com.ixlevia.pixabay

/**
 * Listener which get notifies when tag has been chosen
 */
interface TagSelectionListener {
    /**
     * Event fired when tag has been selected by user
     *
     * @param[tag] string representation of selected tag
     */
    fun onTagSelected(tag: String)
}
