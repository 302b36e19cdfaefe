/*
 * Callbacks for search events, an image picked along with its tag, and tag open and close
 * notifications.
 */
package com.ixlevia.pixabay

interface PixabayListener {
    fun onEvent(event: PxbEvent)

    fun onImageSelect(tag: String, item: ImageItem)

    fun onTagOpen()

    fun onTagClose()
}
