/*
 * Implements every Analytics call with an empty body, so callers can log through it without checks
 * and nothing is sent, stored or printed, whatever forceSend says.
 */
package app.stats

import com.ixlevia.photostudio.utils.stats.Analytics

/** The analytics logger used when the statistics library cannot load: it drops every event. */
class EmptyAnalytics : Analytics {
    override fun logParamsWithFlag(eventName: String, paramName: String?, params: Map<String, String>, forceSend: Boolean) {}
    override fun logMapWithFlag(eventName: String, params: Map<String, String>, forceSend: Boolean) {}
    /**
     * With nothing to set up, initialize may be called any number of times or not at all.
     */
    override fun initialize() {}
    override fun logParams(eventName: String, paramName: String?, params: Map<String, String>) {}
    override fun logValueWithFlag(eventName: String, paramName: String?, param: String, forceSend: Boolean) {}
    override fun logMap(eventName: String, params: Map<String, String>) {}
    override fun logEventWithFlag(eventName: String, forceSend: Boolean) {}
    override fun logValue(eventName: String, paramName: String?, param: String) {}
    override fun log(message: String) {}
}
