/*
 * Reports whether the active network uses Wi-Fi, cellular or Ethernet transport, and returns false
 * when there is no active network or its capabilities are unavailable.
 */
package app.pixabay

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class NetworkStatus {
    companion object {
        fun isOnline(context: Context): Boolean {
            val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connManager.activeNetwork ?: return false
            val networkCapabilities = connManager.getNetworkCapabilities(network) ?: return false

            // Any other transport, such as Bluetooth, counts as offline, and no check is made that
            // the network has validated internet access.
            return when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        }
    }
}
