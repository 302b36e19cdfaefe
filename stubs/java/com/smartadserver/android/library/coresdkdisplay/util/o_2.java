// Stand-in for a utility of the Smart (Equativ) display SDK, which no registry serves; the SDK's
// obfuscated name is kept as the callers in app/logging use it.
package com.smartadserver.android.library.coresdkdisplay.util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class o_2 {
    private o_2() {
    }

    /** The entries as a JSON object, nested maps and collections included. */
    public static JSONObject n(Map<String, Object> entries) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
        return json;
    }
}
