/*
 * Stateless helpers that read single values from JSON text with org.json and turn every
 * JSONException into a default: 0.0 for price, Size(0, 0) for size and an empty string for text.
 * Callers pass raw JSON strings and each helper parses its input again, so no parsed object is
 * shared between calls.
 */
package app.ads.response

import android.util.Size
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ApiResponseParser {

    /**
     * A missing or non-numeric price gives 0.0.
     */
    fun parsePrice(jsonExt: JSONObject): Double {
        try {
            return jsonExt.getDouble("price")
        } catch (e: JSONException) {
            // parse failures fall back to the default value
        }
        return 0.0
    }

    /**
     * Only the keys effect, currency, messageAbove and messageBelow are read; any other key, a
     * missing key or unparsable text gives an empty string.
     */
    fun getExtString(jsonExtString: String, key: String): String {
        var result = ""
        try {
            val jsonObject = JSONObject(jsonExtString)
            when (key) {
                "effect" -> result = jsonObject.getString("effect") ?: ""
                "currency" -> result = jsonObject.getString("currency") ?: ""
                "messageAbove" -> result = jsonObject.getString("messageAbove") ?: ""
                "messageBelow" -> result = jsonObject.getString("messageBelow") ?: ""
            }
        } catch (e: JSONException) {
            // parse failures fall back to the default value
        }

        return result
    }

    fun checkShowAd(json: String) {
        try {
            JSONObject(json).getBoolean("show_ad")
        } catch (e: JSONException) {
            // a missing or invalid show_ad value is ignored
        }
    }

    /**
     * Width and height must both be present as integers inside a size object; if either read fails
     * the result is Size(0, 0), never a partial size.
     */
    fun parseSize(jsonExtString: String): Size {
        var size = Size(0, 0)
        try {
            size = Size(
                JSONObject(jsonExtString).getJSONObject("size")
                    .getInt("width"),
                JSONObject(jsonExtString).getJSONObject("size").getInt("height")
            )
        } catch (e: JSONException) {
            // parse failures fall back to the default value
        }
        return size
    }

    fun getJsonString(json: String, key: String): String {
        var result = ""
        try {
            val jsonString = JSONObject(json).getString(key)
            result = jsonString ?: ""
        } catch (e: JSONException) {
            // parse failures fall back to the default value
        }

        return result
    }

    /**
     * Accepts text that parses as a JSON object or, failing that, as a JSON array; an empty or
     * plain string fails both and gives false.
     */
    fun isValidJson(validationString: String): Boolean {
        try {
            JSONObject(validationString)
        } catch (e1: JSONException) {
            try {
                JSONArray(validationString)
            } catch (e: JSONException) {
                return false
            }
        }

        return true
    }
}
