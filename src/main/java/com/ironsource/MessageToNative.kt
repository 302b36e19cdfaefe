/*
 * Parses a JSON message into an ad id, a command and optional params.
 */
package com.ironsource

import org.json.JSONException
import org.json.JSONObject

data class MessageToNative(val adId: String, val command: String, val params: JSONObject?) {
    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(jsonStr: String): MessageToNative {
            val jsonObject = JSONObject(jsonStr)
            // A missing adId or command throws JSONException, while params becomes null when
            // absent or not an object.
            return MessageToNative(jsonObject.getString("adId"), jsonObject.getString("command"), jsonObject.optJSONObject("params"))
        }
    }
}
