// Stand-in for core parts of the RTB ad SDK (Gravite, vendored in app/ads, syvara, com/rtb),
// which no registry serves: logging, start-up and the countdown that bounds signal collection.
package app.core

import android.content.Context
import android.util.Log
import app.startup.SdkReadiness
import com.rtb.sdk.countdown.CountdownResult
import java.util.Timer
import java.util.TimerTask

fun interface LogTagProvider {
    fun tag(): String
}

object SdkLog {
    private const val TAG = "RTBSDK"

    @JvmStatic fun isLoggable(level: Int) = Log.isLoggable(TAG, level)
    @JvmStatic fun format(tag: LogTagProvider, message: String) = "${tag.tag()}: $message"
    @JvmStatic fun write(level: Int, message: String) {
        Log.println(level, TAG, message)
    }
    @JvmStatic fun writeWithThrowable(level: Int, message: String, throwable: Throwable) {
        Log.println(level, TAG, message + "\n" + Log.getStackTraceString(throwable))
    }
}

/** Marks the SDK ready and runs the requests queued until then. */
object SdkInitializer {
    @JvmStatic fun initialize(context: Context) {
        val pending = synchronized(SdkReadiness) {
            SdkReadiness.initialized = true
            SdkReadiness.pendingCallbacks.toList().also { SdkReadiness.pendingCallbacks.clear() }
        }
        pending.forEach { it() }
    }
}

/** Counts the answers still awaited; completion is told the outcome. */
class CompletionCountdown(val completion: (CountdownResult) -> Unit) {
    var pendingCount = 0
    var timer: Timer? = null
}

/** Ends a countdown that ran out of time. */
class CountdownTimeoutTask(private val countdown: CompletionCountdown) : TimerTask() {
    override fun run() {
        synchronized(countdown) {
            countdown.timer = null
            countdown.completion(CountdownResult.TIMEOUT)
        }
    }
}
