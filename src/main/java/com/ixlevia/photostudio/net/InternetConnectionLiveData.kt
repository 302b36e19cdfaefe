/*
 * Publishes true while at least one network with the internet capability is known and false
 * otherwise, watching only while the LiveData has active observers. onActive registers a callback
 * that adds and removes networks in a set, each change posting whether the set is non-empty;
 * onInactive unregisters, empties the set and posts false.
 */
package com.ixlevia.photostudio.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.LiveData
import java.util.HashSet

class InternetConnectionLiveData(context: Context) : LiveData<Boolean>() {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val availableNetworks = HashSet<Network>()
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback

    private fun updateConnectivity() {
        // postValue is used because it may be called from the connectivity callback thread; until
        // a callback fires, the LiveData holds no value.
        postValue(availableNetworks.isNotEmpty())
    }

    private fun createNetworkCallback(): ConnectivityManager.NetworkCallback {
        return object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                // Networks whose capabilities come back null, or lack internet, are not counted.
                if (networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
                    availableNetworks.add(network)
                    updateConnectivity()
                }
            }

            override fun onLost(network: Network) {
                availableNetworks.remove(network)
                updateConnectivity()
            }
        }
    }

    override fun onActive() {
        // A new callback is built on each activation, so the one unregistered in onInactive is not
        // registered again.
        networkCallback = createNetworkCallback()
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    override fun onInactive() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
        availableNetworks.clear()
        updateConnectivity()
    }
}
