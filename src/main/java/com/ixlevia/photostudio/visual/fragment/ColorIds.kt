/*
 * Holds five ids drawn in declaration order from IdCounter the first time the object is accessed.
 */
package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.photostudio.utils.IdCounter

object ColorIds {

    val firstId = IdCounter.getInstance().nextId()
    val secondId = IdCounter.getInstance().nextId()
    val thirdId = IdCounter.getInstance().nextId()
    val fourthId = IdCounter.getInstance().nextId()
    val fifthId = IdCounter.getInstance().nextId()
}
