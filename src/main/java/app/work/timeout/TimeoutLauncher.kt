package app.work.timeout

import androidx.work.RunnableScheduler
import androidx.work.impl.u0_2
import androidx.work.impl.z_2
import java.util.concurrent.TimeUnit

/**
 * The default timeout is 90 minutes, which is 5,400,000 ms.
 */
class TimeoutLauncher @JvmOverloads constructor(
    private val runnableScheduler: RunnableScheduler,
    private val launcher: u0_2,
    private val timeoutMs: Long = TimeUnit.MINUTES.toMillis(90)
) {

    private val lock = Any()
    private val pendingRunnables = mutableMapOf<z_2, Runnable>()

    fun cancel(token: z_2) {
        // Removing under the lock means a second cancel for the same token finds nothing and is a
        // no-op.
        val runnable = synchronized(lock) { pendingRunnables.remove(token) }
        if (runnable != null) {
            runnableScheduler.cancel(runnable)
        }
    }

    fun scheduleTimeout(token: z_2) {
        val runnable = Runnable { launchToken(token) }
        synchronized(lock) {
            // A repeated token overwrites the stored runnable, so cancel then reaches only the
            // latest one.
            pendingRunnables.put(token, runnable)
        }
        runnableScheduler.scheduleWithDelay(timeoutMs, runnable)
    }

    // Invoked once the timeout for the token has elapsed
    private fun launchToken(token: z_2) {
        launcher.d(token, 3)
    }
}
