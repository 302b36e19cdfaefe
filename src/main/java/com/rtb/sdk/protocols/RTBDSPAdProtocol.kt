/*
 * Contract for an RTB DSP ad: its adID, host activity, pause and resume, unload and request ID.
 */
package com.rtb.sdk.protocols

import ads.AdProtocol
import android.app.Activity

/**
 * Common RTB DSP ad protocol
 */
interface RTBDSPAdProtocol: AdProtocol {
    val adID: String

    fun setActivity(activity: Activity)

    fun pause()

    fun resume(activity: Activity)

    fun unload()

    fun setRequestId(requestId: String)
}
