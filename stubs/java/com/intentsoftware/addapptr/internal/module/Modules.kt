// Stand-in for AATKit ad SDK modules (see com/intentsoftware/addapptr/AATKit.kt): logging, targeting,
// advertising id.
package com.intentsoftware.addapptr.internal.module

import android.graphics.Bitmap
import android.util.Log
import com.intentsoftware.addapptr.AATKitUserTargeting

/**
 * Holds SDK-wide state in plain mutable singletons that callers set directly, with nothing read
 * from the device; Logger writes every message under the one tag AATKit, adding any throwable's
 * stack trace after a newline.
 */
object Logger {
    private const val TAG = "AATKit"

    @JvmStatic fun isLoggable(level: Int) = Log.isLoggable(TAG, level)

    @JvmStatic @JvmOverloads
    fun log(level: Int, message: String, throwable: Throwable? = null) {
        Log.println(level, TAG, if (throwable == null) message else message + "\n" + Log.getStackTraceString(throwable))
    }

    @JvmStatic fun formatMessage(source: Any, message: String): String {
        val name = source as? String ?: source.javaClass.simpleName
        return "$name: $message"
    }
}

/** Targeting of one placement or request. */
open class TargetingInformation(
    val keywordTargetingMap: Map<String, List<String>>?,
    val userTargeting: AATKitUserTargeting?,
    @Deprecated("single content URL") val contentTargetingUrl: String?,
    val multiContentTargetingUrls: List<String>?,
) {
    fun hasKeywordTargeting() = !keywordTargetingMap.isNullOrEmpty()
}

/** Targeting set for all placements, by the app and by the server. */
object GlobalTargetingInformation {
    @JvmStatic var keywordTargetingMap: Map<String, List<String>>? = null
    @JvmStatic var keywordTargetingFromServer: Map<String, List<String>>? = null
    @Deprecated("single content URL") @JvmStatic var contentTargetingUrl: String? = null
    @JvmStatic var multiContentTargetingUrls: List<String>? = null
    @JvmStatic var userTargeting: AATKitUserTargeting? = null
}

object AdvertisingIdHelper {
    @JvmStatic var advertisingId: String? = null
    @JvmStatic var limitAdTracking = false

    @JvmStatic fun getZeroUuid() = "00000000-0000-0000-0000-000000000000"
    @JvmStatic fun getAdvertisingIdString() = advertisingId
    @JvmStatic fun isLimitAdTrackingEnabled() = limitAdTracking
}

/** One entry of a placement's history, for the debug screen. */
class PlacementHistoryInfo(
    val networkName: String,
    val networkKey: String?,
    val networkTime: Long,
    val additionalInfo: String?,
    @Transient val snapshotBitmap: Bitmap?,
) : java.io.Serializable
