/*
 * Declares a lookup that gives the ad network for a position, or null.
 */
package com.ixlevia.photostudio.ads

interface AdHolderProvider {
    fun getHolder(position: Int): AbstractAdNetwork?
}
