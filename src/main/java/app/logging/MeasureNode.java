/*
 * Log node of type "measure" whose payload is the JSONObject that o_2.n returns for the given map.
 */
package app.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.library.coresdkdisplay.util.logging.SCSLog;
import com.smartadserver.android.library.coresdkdisplay.util.o_2;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasureNode extends LogNode {
    private @Nullable
    JSONObject data;

    public MeasureNode(@NonNull Map<String, Object> entries) {
        try {
            JSONObject jo = o_2.n(entries);

            // An empty result leaves data null, so getData returns null and equals treats the node
            // as having no payload.
            if (jo.length() > 0) {
                data = jo;
            }
        } catch (JSONException e) {
            SCSLog.a().c("SCSLogMeasureNode", "Error while creating the SCSLogMeasureNode");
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
        return "measure";
    }
}
