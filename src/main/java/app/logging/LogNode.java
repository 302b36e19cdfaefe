/*
 * Base for log entries described by a type string and an optional JSON payload. It gives value
 * equality, so nodes with the same type and the same serialized data compare and hash alike.
 */
package app.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

import org.json.JSONObject;

public abstract class LogNode {

    public abstract @Nullable
    JSONObject getData();

    public abstract @NonNull
    String getType();

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LogNode)) {
            return false;
        }

        LogNode other = (LogNode) obj;

        if (!this.getType().equals(other.getType())) {
            return false;
        }

        // Payloads match by their serialized JSON text; a null payload matches only another null
        // payload.
        if (this.getData() != null) {
            return (other.getData() != null) && (this.getData().toString().equals(other.getData().toString()));
        } else {
            return other.getData() == null;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same type and serialized text that equals compares, so hashCode stays
        // consistent with equals.
        return Arrays.hashCode(new Object[]{this.getType(), this.getData() == null ? null : this.getData().toString()});
    }
}
