/*
 * Holds one id drawn from IdCounter when the object first initialises.
 */
package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.photostudio.utils.IdCounter

object SortIds {

    val firstId = IdCounter.getInstance().nextId()
}
