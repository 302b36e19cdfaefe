package app.ads

import app.core.CompletionCountdown
import app.core.CountdownTimeoutTask
import app.core.LogTagProvider
import app.core.SdkLog
import app.dsp.DspAdapter
import com.rtb.sdk.RTBDSPDelegate
import com.rtb.sdk.collector.SignalsCompletion
import com.rtb.sdk.countdown.CountdownResult
import java.util.Timer

/**
 collectSignals() sets self as signals delegate of each DSP, so that each DSP reports its signal data as a map, or an error, back to this collector
 */
class SignalCollector : RTBDSPDelegate {
    private val logTag = LogTagProvider { "RTBDSPSignalCollector" }

    // collection of each response's returned data stored in a map
    val signals = HashMap<String, String>()
    val errors = ArrayList<String>()
    private var timedOut = false

    /**
     start collecting signals from each dsp, and call completion when done
     @param completion completion is called with a map of collected signal data and a list of error messages
     */
    fun collectSignals(dsps: List<DspAdapter>?, completion: (signals: Map<String, String>, errors: List<String>) -> Unit) {
        // Null or empty input completes immediately with empty collections, and no timer is
        // started.
        timedOut = false
        if (dsps == null || dsps.isEmpty()) {
            completion(mapOf<String, String>(), listOf<String>())
        } else {
            // A new countdown replaces any earlier one. Later responses only decrement this one.
            // Once the collection has completed, later responses are ignored.
            collectionTimer = CompletionCountdown(SignalsCompletion({ collected, failed ->
                timedOut = true
                completion(collected, failed)
            }, this))
            for (dsp in dsps) {
                dsp.setSignalsDelegate(this)
                // one more pending DSP; the timeout timer is started once
                val countdown = collectionTimer
                if (countdown != null) {
                    // Counting and creating the timer happen under the countdown's lock, the same
                    // lock the delegate methods use to decrement.
                    synchronized(countdown) {
                        countdown.pendingCount++
                        if (countdown.timer == null) {
                            val timer = Timer()
                            countdown.timer = timer
                            // A single 5000 ms timeout covers every DSP in this call, because the
                            // timer is created only for the first one.
                            timer.schedule(CountdownTimeoutTask(countdown), 5000L)
                        }
                    }
                }
            }
            for (dsp in dsps) {
                // Runs after every DSP has been counted, so no response finds its count missing.
                dsp.loadSignals()
            }
        }
    }

    // delegate method
    // @param dsp identifies which adapter responded
    // @param signals is the signal data reported back in the response, added to the collected signals
    override fun dspDidCollectSignals(dsp: DspAdapter, signals: Map<String, String>) {
        if (timedOut) {
            if (SdkLog.isLoggable(3)) {
                SdkLog.write(3, SdkLog.format(logTag, "did collect signals from $dsp but after timeout, will be ignored"))
            }
        } else {
            if (SdkLog.isLoggable(3)) {
                SdkLog.write(3, SdkLog.format(logTag, "did collect signals from $dsp"))
            }
            // Keys already present are overwritten by later responses.
            this.signals.putAll(signals)
        }
        // the last pending DSP completes the collection
        val countdown = collectionTimer
        if (countdown != null) {
            synchronized(countdown) {
                // The last response to arrive cancels the timeout and completes with SUCCESS, even
                // if some DSPs reported errors instead.
                if (--countdown.pendingCount <= 0) {
                    countdown.timer?.cancel()
                    countdown.timer = null
                    countdown.completion.invoke(CountdownResult.SUCCESS)
                }
            }
        }
    }

    // delegate method
    // @param dsp identifies which adapter failed to respond
    // @param error describes the failure, added to the collected errors
    override fun dspDidFailToCollectSignals(dsp: DspAdapter, error: String) {
        if (SdkLog.isLoggable(3)) {
            SdkLog.write(3, SdkLog.format(logTag, "did fail to collect signals from $dsp"))
        }
        // A failure still counts as a response toward completion, and its message ends up in
        // errors.
        errors.add(error)
        // the last pending DSP completes the collection
        val countdown = collectionTimer
        if (countdown != null) {
            synchronized(countdown) {
                if (--countdown.pendingCount <= 0) {
                    countdown.timer?.cancel()
                    countdown.timer = null
                    countdown.completion.invoke(CountdownResult.SUCCESS)
                }
            }
        }
    }

    var collectionTimer: CompletionCountdown? = null
}
