/*
 * A single gradient stop: a float threshold paired with an ARGB color int, built from raw values,
 * from a color string through Color.parseColor, or from a JSONObject. toJson writes the keys
 * "mThreshold" and "mColor", and the JSONObject constructor reads the same keys back. equals and
 * hashCode both use the two fields, so stops match only when threshold and color are both
 * identical.
 */
package gradient;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorPosition {

    private float mThreshold;
    private int mColor;

    public ColorPosition(float threshold, int color) {
        mThreshold = threshold;
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public float getThreshold() {
        return mThreshold;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put rejects a NaN or infinite double, so with such a threshold the
            // exception skips both puts and an empty object is returned.
            jsonObject.put("mThreshold", mThreshold);
            jsonObject.put("mColor", mColor);
            return jsonObject;
        } catch (JSONException ignored) { }
        return jsonObject;
    }

    public void setColor(@ColorInt int color) {
        this.mColor = color;
    }

    public void setThreshold(float threshold) {
        this.mThreshold = threshold;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ColorPosition that = (ColorPosition) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which keeps
        // equals consistent with the boxed Float inside Objects.hash.
        return Float.compare(that.mThreshold, mThreshold) == 0 && mColor == that.mColor;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mThreshold, mColor);
    }

    @NonNull
    @Override
    public String toString() {
        return "ColorPosition{" +
                "mThreshold=" + mThreshold +
                ", mColor=" + mColor +
                '}';
    }

    public ColorPosition(float threshold, String color) {
        this.mThreshold = threshold;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so this
        // constructor fails instead of storing a default color.
        this.mColor = Color.parseColor(color);
    }

    public ColorPosition(JSONObject jsonObject) {
        // optDouble gives NaN when the key is missing or not numeric, and optInt gives 0, so a
        // stop parsed from an empty object has a NaN threshold and a zero color.
        this.mThreshold = (float) jsonObject.optDouble("mThreshold");
        this.mColor = jsonObject.optInt("mColor");
    }


}
