/*
 * Holds the last known device location in process-wide mutable fields. update copies a Location
 * into them and computes its age in seconds at the moment of the call.
 */
package app.quanorel

import android.location.Location
import java.util.Date
import java.util.concurrent.TimeUnit

object LocationHolder {
    @JvmField
    var enabled: Boolean = false
    @JvmField
    var latitude: Double = -999.9
    @JvmField
    var longitude = -999.9
    @JvmField
    var provider: String? = ""
    @JvmField
    var accuracy: Float = 0f
    @JvmField
    var ageSeconds: Long = 0

    @JvmStatic
    fun update(location: Location) {
        latitude = location.latitude
        longitude = location.longitude
        provider = location.provider
        accuracy = location.accuracy
        val date = Date(location.time)
        val now = Date()
        // A fix with a future time gives a negative age. toSeconds truncates, so 1999 ms becomes 1
        // second.
        val diffInMillis = now.time - date.time // Milliseconds
        ageSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillis)
    }
}
