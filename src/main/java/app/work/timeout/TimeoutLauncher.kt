/*
 * Schedules a delayed runnable for each StartStopToken that stops that token's work once timeoutMs
 * has passed (90 minutes by default). Calling cancel removes the pending runnable and unschedules
 * it. Only map access runs under the lock, while scheduler calls happen outside it.
 */
package app.work.timeout

import androidx.work.RunnableScheduler
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher
import java.util.concurrent.TimeUnit

class TimeoutLauncher @JvmOverloads constructor(
    private val runnableScheduler: RunnableScheduler,
    private val launcher: WorkLauncher,
    private val timeoutMs: Long = TimeUnit.MINUTES.toMillis(90)
) {

    private val lock = Any()
    private val pendingRunnables = mutableMapOf<StartStopToken, Runnable>()

    fun cancel(token: StartStopToken) {
        // Removing under the lock means that if two cancels race, only one gets the runnable and
        // unschedules it.
        val runnable = synchronized(lock) { pendingRunnables.remove(token) }
        if (runnable != null) {
            runnableScheduler.cancel(runnable)
        }
    }

    fun scheduleTimeout(token: StartStopToken) {
        val runnable = Runnable { launchToken(token) }
        synchronized(lock) {
            pendingRunnables.put(token, runnable)
        }
        // The runnable is stored before it is scheduled, so a cancel that arrives right after this
        // call can still find it.
        runnableScheduler.scheduleWithDelay(timeoutMs, runnable)
    }

    // Invoked once the timeout for the token has elapsed
    private fun launchToken(token: StartStopToken) {
        launcher.stopWorkWithReason(token, 3)
    }
}
