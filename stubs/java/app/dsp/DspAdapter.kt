// Stand-in for the RTB ad SDK's DSP adapter type (see app/core/SdkCore.kt).
package app.dsp

import com.rtb.sdk.RTBDSPDelegate

interface DspAdapter {
    fun setSignalsDelegate(delegate: RTBDSPDelegate)
    fun loadSignals()
}
