/*
 * Looks up an AbstractAdNetwork by index, and the result may be null.
 */
package com.ixlevia.photostudio.ads

interface AdNetworkProvider {
    fun getAdNetwork(index: Int): AbstractAdNetwork?
}
