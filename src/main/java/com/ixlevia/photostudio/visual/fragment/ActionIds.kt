/*
 * Holds three ids, each drawn from IdCounter in declaration order when the object first
 * initialises.
 */
package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.photostudio.utils.IdCounter

object ActionIds {

    val firstId = IdCounter.getInstance().nextId()
    val secondId = IdCounter.getInstance().nextId()
    val thirdId = IdCounter.getInstance().nextId()
}
