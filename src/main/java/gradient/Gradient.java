/*
 * Concrete GradientSpec holding an id, default angle, stop array, width and height dividers and a
 * tile mode. The stops come either as a ready array or from a JSON string whose "mColors" array is
 * turned into ColorPosition objects one element at a time. toJson serializes only the stops, so a
 * round trip through toJson and the string constructor needs the id, angle, dividers and tile mode
 * passed in separately. equals and hashCode cover all six fields, with the stop arrays compared
 * element by element.
 */
package gradient;

import androidx.annotation.NonNull;

import java.util.Objects;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gradient implements GradientSpec {

    private int mId;
    private final ColorPosition[] mColors;
    private final double mDefaultAngle;
    private final int mWidthDivider;
    private final int mHeightDivider;
    private final int mTileMode;

    public Gradient(int id, double defaultAngle, ColorPosition[] colors, int widthDivider, int heightDivider, int tileMode) {
        this.mId = id;
        this.mDefaultAngle = defaultAngle;
        // The array is kept by reference and getColors returns that same array, so outside changes
        // to it, or to its mutable ColorPosition elements, also change this gradient's equality
        // and hash code.
        this.mColors = colors;
        this.mWidthDivider = widthDivider;
        this.mHeightDivider = heightDivider;
        this.mTileMode = tileMode;
    }

    public Gradient(int id, double defaultAngle, String colors, int widthDivider, int heightDivider, int tileMode) {
        this.mId = id;
        this.mDefaultAngle = defaultAngle;
        this.mWidthDivider = widthDivider;
        this.mHeightDivider = heightDivider;
        this.mTileMode = tileMode;
        try {
            JSONObject jsonObject = new JSONObject(colors);
            JSONArray jsonArray = jsonObject.optJSONArray("mColors");
            // If "mColors" is absent or not an array, optJSONArray returns null and this line
            // throws NullPointerException, which the JSONException handler does not catch.
            this.mColors = new ColorPosition[jsonArray.length()];
            for (int i = 0; i < mColors.length; i++) {
                // optJSONObject returns null for an element that is not an object, and the
                // ColorPosition constructor then fails on that null.
                mColors[i] = new ColorPosition(jsonArray.optJSONObject(i));
            }
        } catch (JSONException e) {
            // Malformed JSON text in the colors string reaches the caller as an unchecked
            // RuntimeException that wraps the JSONException.
            throw new RuntimeException(e);
        }
    }
    @Override
    public double getDefaultAngle() {
        return mDefaultAngle;
    }



    @Override
    public ColorPosition[] getColors() {
        return mColors;
    }


    /**
     * Produces {"mColors":[...]} with one ColorPosition.toJson object per stop, in array order,
     * which is the shape the string constructor parses.
     */
    public String toJson() {

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < mColors.length; i++) {

                    jsonArray.put(i, mColors[i].toJson());

            }
            jsonObject.put("mColors", jsonArray);
        } catch (JSONException ignored) { }
        return jsonObject.toString();

    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Gradient gradient = (Gradient) o;
        // The stop arrays are compared with Arrays.equals, which calls ColorPosition.equals on
        // each pair, so gradients match only with the same stops in the same order.
        return mId == gradient.mId && Double.compare(gradient.mDefaultAngle, mDefaultAngle) == 0 && mWidthDivider == gradient.mWidthDivider && mHeightDivider == gradient.mHeightDivider && mTileMode == gradient.mTileMode && Arrays.equals(mColors, gradient.mColors);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(mId, mDefaultAngle, mWidthDivider, mHeightDivider, mTileMode);
        // The array hash is folded in separately because Objects.hash would hash the array by
        // identity, not by its elements.
        result = 31 * result + Arrays.hashCode(mColors);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "Gradient{" +
                "mId=" + mId +
                ", mColors=" + Arrays.toString(mColors) +
                ", mDefaultAngle=" + mDefaultAngle +
                ", mWidthDivider=" + mWidthDivider +
                ", mHeightDivider=" + mHeightDivider +
                ", mTileMode=" + mTileMode +
                '}';
    }
}
