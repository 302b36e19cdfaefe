/*
 * Builds the string map of device, app, consent and location values sent with an ad request.
 * buildParams first refreshes the shared LocationHolder from the newest last-known fix when fine
 * location is granted. It then copies the manager's settings into this object's fields, derives
 * the rest from the context, screen and default shared preferences, and writes everything into
 * params. appName and storeUrl act as inputs used only when non-empty. AppPackageResolver and the
 * companion's cachedPackageName supply the package name.
 */
package ad.params

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.webkit.WebView
import androidx.preference.PreferenceManager
import app.quanorel.AndroidUtils
import app.quanorel.ExpirationTimeout
import app.quanorel.LocationHolder
import manager.AdManager
import screen.ScreenUtils

internal class AdRequestParams {
    var appName: String = ""
    var storeUrl: String = ""
    var advertisingId: String = ""
    var doNotTrack: String = "1"
    var limitAdTracking: String = "0"
    var latitude: String = ""
    var longitude: String = ""
    var exposureTime: String = "900"
    val params: HashMap<String, String> = HashMap()

    fun buildParams(manager: AdManager): HashMap<String, String> {
        // Without the permission, LocationHolder is only marked disabled; the coordinates read
        // further down still come from LocationHolder either way.
        if (PackageManager.PERMISSION_GRANTED == manager.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationHolder.enabled = true
            val locationManager =
                manager.getContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // The newer fix by timestamp wins, and a tie goes to the network fix; with neither
            // fix, LocationHolder keeps its earlier values.
            if (locationGps != null && locationNetwork != null) {
                if (locationGps.time > locationNetwork.time) {
                    LocationHolder.update(locationGps)
                } else {
                    LocationHolder.update(locationNetwork)
                }
            } else if (locationGps != null) {
                LocationHolder.update(locationGps)
            } else if (locationNetwork != null) {
                LocationHolder.update(locationNetwork)
            }
        } else {
            LocationHolder.enabled = false
        }
        val id = manager.getAdvertisingId()
        // A null or empty id from the manager is replaced by a fixed placeholder UUID string.
        advertisingId = if (id.isNullOrEmpty()) "00000000-0000-0000-0000-000000000000" else id
        // doNotTrack is only ever lowered to "0" here; nothing in this method sets it back to "1",
        // so the value carries over between calls on the same instance.
        if (manager.trackingEnabled) {
            doNotTrack = "0"
        }
        limitAdTracking = if (manager.limitAdTracking) "1" else "0"
        latitude = LocationHolder.latitude.toString()
        longitude = LocationHolder.longitude.toString()
        // For example, extendedExpiration true gives "1800" and false gives "900"; this is only a
        // default that ExpirationTimeout can override below.
        exposureTime = if (manager.extendedExpiration) "1800" else "900"

        val context = manager.getContext()
        val ifa = advertisingId
        val ua = WebView(context).settings.userAgentString ?: ""
        val bi = AppPackageResolver.resolvePackageName(context)
        var asu = storeUrl
        // When no store URL was set, one is built from the resolved package name; if that lookup
        // throws NameNotFoundException, asu stays empty.
        if (asu.isEmpty()) {
            try {
                asu = "https://play.google.com/store/apps/details?id=" + AppPackageResolver.resolvePackageName(context)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        var an = appName
        if (an.isEmpty()) {
            an = AndroidUtils.getAppName(context) ?: "App name could not be acquired"
        }
        val packageName = context.packageName
        // app_ver ends up empty when there is no package name, no package manager or no version
        // name.
        val packageInfo = if (packageName != null) context.packageManager?.getPackageInfo(packageName, 0) else null
        val app_ver: String = packageInfo?.versionName ?: ""
        val gdpr_applies: String
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The value is read as an Int first; if it is stored as a String, getInt throws and the
        // String read is tried instead, and any further failure gives "0". A stored Int 1 becomes
        // "1".
        gdpr_applies = try {
            prefs.getInt("IABTCF_gdprApplies", 0).toString()
        } catch (e: Exception) {
            try {
                prefs.getString("IABTCF_gdprApplies", "0") ?: "0"
            } catch (e: java.lang.Exception) {
                "0"
            }
        }
        val gdpr_consent = PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", "") ?: ""


        // The manager's context must be an Activity, or this cast throws ClassCastException.
        val evw = ScreenUtils.getDisplayMetrics(context as Activity).widthPixels.toString()
        val evh = ScreenUtils.getDisplayMetrics(context).heightPixels.toString()
        val pxratio = ScreenUtils.getDisplayMetrics(context).density.toString()
        val expInt = ExpirationTimeout.state
        // A state of -1 means use exposureTime; any other state is sent as is, so state 600 gives
        // "600" and -1 with extended expiration gives "1800".
        val exp = if (expInt == -1) exposureTime else expInt.toString()
        val lmt = limitAdTracking
        val dnt = doNotTrack
        val lat = latitude
        val lon = longitude
        // ltype is "1" only when both coordinate strings are non-empty, otherwise "2".
        val ltype = if (lat.isNotEmpty() && lon.isNotEmpty()) "1" else "2"
        val edo = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "l" else "p"
        val id5 = try {
          PreferenceManager.getDefaultSharedPreferences(context).getString("visxSharedID5", "") ?: ""
        } catch (e: java.lang.Exception) {
            ""
        }

        // The same map is filled on every call and returned itself, not a copy, so callers holding
        // it see later calls' values.
        if (this.params != null) {
            params.put("ifa", ifa)
            params.put("ua", ua)
            params.put("bi", bi)
            params.put("asu", asu)
            params.put("an", an)
            params.put("app_ver", app_ver)
            params.put("gdpr_applies", gdpr_applies)
            params.put("gdpr_consent", gdpr_consent)
            params.put("wrapperType", "visx_sdk_android")
            params.put("wrapperVersion", null.toString())
            params.put("wrapper_variant", "AAR")
            params.put("ip", "")
            params.put("evw", evw)
            params.put("evh", evh)
            params.put("pxratio", pxratio)
            params.put("exp", exp)
            params.put("lmt", lmt)
            params.put("dnt", dnt)
            params.put("omidpn", "Yoc")
            params.put("omidpv", "1.4.13-Yoc")
            params.put("lat", lat)
            params.put("lon", lon)
            params.put("ltype", ltype)
            params.put("edo", edo)
            params.put("schain", "")
            if (id5.isNotEmpty()) params.put("id5", id5)
        }
        return params
    }

    /**
     * Returns the cached package name if one is set, otherwise the
     * package name read from the package manager.
     */
    internal object AppPackageResolver {
        /**
         * getPackageInfo can throw PackageManager.NameNotFoundException, which propagates to the
         * caller.
         */
        fun resolvePackageName(appContext: Context): String {
            return if (cachedPackageName.isEmpty()) {
                appContext.packageManager.getPackageInfo(appContext.packageName, 0).packageName ?: ""
            } else {
                cachedPackageName
            }
        }
    }

    /**
     * Process-wide state shared by every AdRequestParams; cachedPackageName short-circuits the
     * package lookup once it is non-empty.
     */
    companion object {
        var instance: AdRequestParams? = null
        var cachedPackageName: String = ""
    }
}
