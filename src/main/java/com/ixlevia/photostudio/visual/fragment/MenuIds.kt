package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.photostudio.utils.IdCounter

/**
 * Both ids are drawn from IdCounter when this object first initialises.
 */
object MenuIds {

    val firstId = IdCounter.getInstance().nextId()
    val secondId = IdCounter.getInstance().nextId()
}
