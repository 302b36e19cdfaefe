/*
 * Turns a backfilling JSON string into a BackfillingResponse holding one MediationConfig for each
 * parsable entry of its "mediation" array. parseBackfillingResponse walks that array and passes
 * each object to parseMediation, which reads className, packageName and the string values of the
 * optional "parameter" object.
 */
package visx.backfill

import app.quanorel.getJsonArrayOrEmpty
import app.quanorel.getStringOrEmpty
import mediationdata.BackfillingResponse
import mediationdata.MediationConfig
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedList

/**
 * MediationJsonParser
 *
 * Util class used to parse the backfilling response and
 * create the mediation configs
 *
 */
object MediationJsonParser {

    @Throws(JSONException::class)
    fun parseBackfillingResponse(response: String?): BackfillingResponse {
        // A null response becomes an empty string, which JSONObject rejects with a JSONException
        // that propagates to the caller, as does any other malformed input.
        val jsonObj = JSONObject(response ?: "")

        if (jsonObj.has("show_ad")) {
            jsonObj.getBoolean("show_ad")
        }

        jsonObj.getStringOrEmpty("custom_options")

        val mediationJsonArray =
            jsonObj.getJsonArrayOrEmpty("mediation")

        var mediation: MutableList<MediationConfig>? = null
            // The list stays null, not empty, when the array is null or has no elements.
            if(mediationJsonArray != null && mediationJsonArray.length() > 0) {
                mediation = LinkedList()
                val mediationSize = mediationJsonArray.length()
                for (currentMediation in 0 until mediationSize) {
                    // Each entry fails on its own: with three entries where the second is not an
                    // object, the result holds the other two configs in order.
                    try {
                        val mediationJsonObject =
                            mediationJsonArray.getJSONObject(currentMediation)
                        mediation.add(parseMediation(mediationJsonObject))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        return BackfillingResponse(mediation)
    }

    fun parseMediation(mediationJson: JSONObject): MediationConfig {

        val className = mediationJson.getStringOrEmpty("className")
        val packageName = mediationJson.getStringOrEmpty("packageName")
        mediationJson.getStringOrEmpty("label")

        val paramsMap: MutableMap<String, String> =
            if (mediationJson.has("parameter")) {
                val parametersJsonObject =
                    mediationJson.getJSONObject("parameter")
                val params: MutableMap<String, String> = HashMap()
                val keys = parametersJsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    params[key] = parametersJsonObject.getString(key)
                }
                params
            } else {
                HashMap()
            }

        return MediationConfig(className, packageName, paramsMap)
    }

}
