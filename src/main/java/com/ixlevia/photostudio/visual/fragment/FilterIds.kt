/*
 * Holds three ids drawn in declaration order from IdCounter when the object first initialises.
 */
package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.photostudio.utils.IdCounter

object FilterIds {

    val firstId = IdCounter.getInstance().nextId()
    val secondId = IdCounter.getInstance().nextId()
    val thirdId = IdCounter.getInstance().nextId()
}
