/*
 * Resolves a numeric id to one of two ad network instances that are built once with the registry.
 */
package com.ixlevia.photostudio.ads

import com.ixlevia.posters.utils.ads.AdMob

class AdNetworkRegistry : AdNetworkProvider {
    private val networks: List<AbstractAdNetwork> = listOf(
        AdMob(),
        AddApptrNetwork()
    )

    override fun getAdNetwork(networkId: Int): AbstractAdNetwork {
        // Ids outside 0..1, negatives included, fall back to the last entry, so 7 yields the
        // AddApptrNetwork instance.
        return if (networkId in 0 until networks.size) {
            networks[networkId]
        } else {
            networks.last()
        }
    }
}
