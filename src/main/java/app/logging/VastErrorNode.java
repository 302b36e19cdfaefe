/*
 * Log node of type "error" whose payload is built from a message, an optional VAST response, VAST
 * and smart error codes, and optional extra entries. These are merged into one map and passed to
 * o_2.n. The payload stays null if the result is empty or a JSONException is thrown.
 */
package app.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.library.coresdkdisplay.util.logging.SCSLog;
import com.smartadserver.android.library.coresdkdisplay.util.o_2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VastErrorNode extends LogNode {
    private @Nullable
    JSONObject data;

    public VastErrorNode(@NonNull String message,
                         @Nullable String vastResponse,
                         int vastErrorCode,
                         int smartErrorCode,
                         @Nullable Map<String, Object> extraData) {

        Map<String, Object> entries = new HashMap<>();
        entries.put("message", message);
        // The VASTResponse key is left out entirely when no response is given.
        if (vastResponse != null) {
            entries.put("VASTResponse", vastResponse);
        }
        entries.put("VASTCode", vastErrorCode);
        entries.put("smartCode", smartErrorCode);

        // Extra entries are copied last, so a key such as "message" or "VASTCode" in extraData
        // replaces the standard value.
        if (extraData != null) {
            for (String key : extraData.keySet()) {
                entries.put(key, extraData.get(key));
            }
        }

        try {
            JSONObject jo = o_2.n(entries);
            if (jo.length() > 0) {
                data = jo;
            }
        } catch (JSONException e) {
            SCSLog.a().c("SCSLogVastErrorNode", "Error while creating the SCSLogVastErrorNode");
        }
    }

    @Override
    public @Nullable
    JSONObject getData() {
        return data;
    }

    @Override
    public @NonNull
    String getType() {
        return "error";
    }
}
