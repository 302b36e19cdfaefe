/*
 * Robolectric tests for two rules. SignalCollector must call its completion once, after the last
 * DSP answers, with the signals merged and the failure messages listed. RequestParams.buildParams
 * must write the SdkSettings privacy flags as string codes. SdkSettings holds global state, so
 * each test sets the flags it needs and resetSettings clears them afterwards, which keeps one
 * test's values from reaching the next.
 */
package app.ads

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.dsp.DspAdapter
import com.rtb.sdk.RTBDSPDelegate
import com.rtb.sdk.coppa.RequestParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules of the RTB SDK parts in the tree: DSP signal collection and the bid request parameters. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RtbSdkRulesTest {

    @After
    fun resetSettings() {
        // Null is the unset state, and it keeps these keys at their defaults for the next test.
        SdkSettings.gdprConsent = null
        SdkSettings.ccpaConsent = null
        SdkSettings.coppaEnabled = null
    }

    /** A DSP that answers later on the main thread, as a network call would. */
    private class Dsp(val answer: (RTBDSPDelegate, DspAdapter) -> Unit) : DspAdapter {
        /**
         * Set by setSignalsDelegate, which the collector has to call before loadSignals, because
         * answer reads this field.
         */
        private lateinit var delegate: RTBDSPDelegate
        override fun setSignalsDelegate(delegate: RTBDSPDelegate) {
            this.delegate = delegate
        }
        override fun loadSignals() {
            // Posting holds the answer back until the main looper is idled, so all three DSPs are
            // loaded before any of them answers.
            Handler(Looper.getMainLooper()).post { answer(delegate, this) }
        }
    }

    @Test
    fun signalsOfAllDspsAreCollectedOnceTheLastOneAnswers() {
        val results = mutableListOf<Pair<Map<String, String>, List<String>>>()
        SignalCollector().collectSignals(
            listOf(
                Dsp { d, dsp -> d.dspDidCollectSignals(dsp, mapOf("a" to "1")) },
                Dsp { d, dsp -> d.dspDidFailToCollectSignals(dsp, "no signals") },
                Dsp { d, dsp -> d.dspDidCollectSignals(dsp, mapOf("b" to "2")) },
            ),
        ) { signals, errors -> results.add(signals to errors) }
        // Runs the three posted answers in order; until this point the completion has not been
        // called.
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one entry: the completion ran once, with both successful maps merged and only
        // the failure's message in the error list.
        assertEquals(listOf(mapOf("a" to "1", "b" to "2") to listOf("no signals")), results)

        // no DSP: completes at once, empty
        SignalCollector().collectSignals(null) { signals, errors -> results.add(signals to errors) }
        // No looper idle comes before this check, so the result had to arrive during the
        // collectSignals call itself.
        assertEquals(emptyMap<String, String>() to emptyList<String>(), results.last())
    }

    @Test
    fun bidRequestSendsConsentAndTrackingAsCodes() {
        SdkSettings.gdprConsent = true
        SdkSettings.ccpaConsent = false
        SdkSettings.coppaEnabled = false
        // The integer app id 42 comes back as the string "42".
        val params = RequestParams(42, "com.example.app").buildParams()
        assertEquals("42", params["APP_ID"])
        assertEquals("com.example.app", params["APP_BUNDLE"])
        // gdprConsent true is sent as "1".
        assertEquals("1", params["PAID"])
        // coppaEnabled false is sent as "0".
        assertEquals("0", params["COPPA"])
        assertEquals("0", params["LIMIT_AD_TRACKING"])
        assertEquals(SdkSettings.version, params["SSP_VERSION"])
        // unset values stay out of the request
        assertFalse(params.containsKey("LATITUDE"))
        assertFalse(params.containsKey("SESSION_ID"))
    }

    @Test
    fun bidRequestTakesCoppaFromTheCoppaSettingNotFromCcpaConsent() {
        // ccpaConsent is true here, so a COPPA value taken from the CCPA setting would be "1" and
        // this test would fail.
        SdkSettings.ccpaConsent = true
        SdkSettings.coppaEnabled = false
        assertEquals("0", RequestParams(42, "com.example.app").buildParams()["COPPA"])
    }
}
