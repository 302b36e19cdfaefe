package com.ixlevia.pixabay

/**
 * Interface for pixabay related events
 */
interface PixabayEventListener {
    /**
     * Receives each PxbEvent, including search errors and rate limits.
     */
    fun onEvent(event: PxbEvent)

    fun onTagOpen()

    fun onTagClose()

    /**
     * Called when [imageItem] is selected
     */
    fun onImageSelect(imageTag: String, imageItem: ImageItem)
}
