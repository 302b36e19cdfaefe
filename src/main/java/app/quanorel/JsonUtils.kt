/*
 * Reads a JSON array or string by key and returns an empty value when the key is absent. A present
 * key that does not hold an array still makes getJsonArrayOrEmpty throw JSONException.
 */
package app.quanorel

import org.json.JSONArray
import org.json.JSONObject

object JsonUtils {
    @JvmStatic
    fun getJsonArrayOrEmpty(jsonObject: JSONObject, jsonKey: String): JSONArray = if (jsonObject.has(jsonKey)) {
        jsonObject.getJSONArray(jsonKey)
    } else {
        JSONArray()
    }

    @JvmStatic
    fun getStringOrEmpty(jsonObject: JSONObject, jsonKey: String): String = if (jsonObject.has(jsonKey)) {
        jsonObject.getString(jsonKey)
    } else {
        ""
    }
}
