package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.photostudio.utils.IdCounter

/**
 * The glow menu's ids, drawn from IdCounter when this object first initialises.
 */
object MenuIds {

    private val firstId = IdCounter.getInstance().nextId()
    private val secondId = IdCounter.getInstance().nextId()
    private val thirdId = IdCounter.getInstance().nextId()

    fun colorId() = firstId
    fun opacityId() = secondId
    fun sizeId() = thirdId
}
