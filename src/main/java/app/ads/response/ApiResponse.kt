/*
 * Parses an ad server response string at construction into fields for the ad markup, fallback,
 * size, effect, price, currency and two messages. Valid JSON, object or array, is read through
 * ApiResponseParser, whose helpers swallow JSONException and return defaults, so a missing key
 * leaves the field's initial value or an empty string. Invalid JSON is reported once to the
 * manager's action tracker as INVALID_JSON and the raw response is logged remotely; the fields
 * then keep their defaults and adm and fallback stay null.
 */
package app.ads.response

import android.util.Size
import app.ads.logging.VisxLogger
import app.ads.manager.AdManager
import app.ads.response.ApiResponseParser.checkShowAd
import app.ads.response.ApiResponseParser.getExtString
import app.ads.response.ApiResponseParser.getJsonString
import app.ads.response.ApiResponseParser.isValidJson
import app.ads.response.ApiResponseParser.parsePrice
import app.ads.response.ApiResponseParser.parseSize
import com.yoc.visx.sdk.adview.tracker.VisxError
import com.yoc.visx.sdk.logger.LogType
import com.yoc.visx.sdk.logger.VisxLogLevel
import org.json.JSONException
import org.json.JSONObject

class ApiResponse(adManager: AdManager, val response: String) {
    var price = 0.0
    var size = Size(0, 0)
    var effect = ""
    var currency = ""
    var messageAbove = ""
    var messageBelow = ""
    var adm: String? = null
    var fallback: String? = null

    init {
        // On this path adm and fallback become empty strings rather than null when their keys are
        // missing, because getJsonString returns an empty string on failure.
        if (isValidJson(response)) {
            adm = getJsonString(response, "adm")
            parseExtras()
            checkShowAd(response)
            fallback = getJsonString(response, "fallback")
        } else {
            adManager.actionTracker
                .onAdLoadingFailed(
                    adManager,
                    VisxError.INVALID_JSON.b(),
                    VisxError.INVALID_JSON.a(),
                    false
                )
            VisxLogger.log(
                LogType.CONSOLE_REMOTE_LOGGING,
                "APIResponse",
                "Response: $response",
                VisxLogLevel.NOTICE,
                "APIResponse Constructor",
                adManager
            )
        }
    }

    fun parseExtras() {
        try {
            // A response without an ext key throws here, so every ext field keeps its default.
            val jsonExtString =
                JSONObject(response).getString("ext")
            this.size = parseSize(jsonExtString)
            this.effect =
                getExtString(jsonExtString, "effect")

            // If ext exists but is not an object, parseSize and getExtString fall back quietly,
            // then getJSONObject throws here, so currency and both messages keep their defaults.
            this.price = parsePrice(JSONObject(response).getJSONObject("ext"))
            this.currency =
                getExtString(jsonExtString, "currency")
            this.messageAbove =
                getExtString(jsonExtString, "messageAbove")
            this.messageBelow =
                getExtString(jsonExtString, "messageBelow")
        } catch (e: JSONException) {
            // the response has no ext object; the defaults stay
        }
    }
}
