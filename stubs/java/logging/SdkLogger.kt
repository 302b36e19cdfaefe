// Stand-in for the logger of the vendored ad SDKs (RTB in syvara, Smart native ads in ads/nativead),
// which no registry serves.
package logging

import android.util.Log

fun interface TagSupplier {
    fun tag(): String
}

object SdkLogger {
    private const val TAG = "AdSdk"

    @JvmStatic fun getSharedInstance() = this
    @JvmStatic fun isLoggable(level: Int) = Log.isLoggable(TAG, level)
    @JvmStatic fun format(tag: TagSupplier, message: String) = "${tag.tag()}: $message"
    @JvmStatic fun log(level: Int, message: String) {
        Log.println(level, TAG, message)
    }
}
