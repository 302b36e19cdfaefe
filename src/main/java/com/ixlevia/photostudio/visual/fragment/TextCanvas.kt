package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.photostudio.utils.IdCounter

/**
 * The text path menu's ids, drawn from IdCounter when this object first initialises.
 */
object TextCanvas {

    private val verticalPosition = IdCounter.getInstance().nextId()
    private val horizontalOffset = IdCounter.getInstance().nextId()
    private val textSize = IdCounter.getInstance().nextId()

    fun verticalPositionId() = verticalPosition
    fun horizontalOffsetId() = horizontalOffset
    fun textSizeId() = textSize
}
