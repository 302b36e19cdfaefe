/*
 * Builds a log message reporting the CCPA opt-out value it is given.
 */
package app.consent

import com.criteo.publisher.logging.LogMessage

object CcpaLogMessages {

    @JvmStatic
    fun createOptOutLog(optout: Boolean): LogMessage {
        return LogMessage(message = "CCPA opt-out set: $optout")
    }
}
