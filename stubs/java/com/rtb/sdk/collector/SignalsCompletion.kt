// Stand-in for the RTB ad SDK's signal collection completion (see app/core/SdkCore.kt).
package com.rtb.sdk.collector

import app.ads.SignalCollector
import com.rtb.sdk.countdown.CountdownResult
import java.util.concurrent.atomic.AtomicBoolean

/** Hands what the collector gathered to the caller once: on the last answer or on the timeout. */
class SignalsCompletion(
    private val completion: (signals: Map<String, String>, errors: List<String>) -> Unit,
    private val collector: SignalCollector,
) : (CountdownResult) -> Unit {
    private val done = AtomicBoolean(false)

    override fun invoke(result: CountdownResult) {
        if (done.compareAndSet(false, true)) completion(HashMap(collector.signals), ArrayList(collector.errors))
    }
}
