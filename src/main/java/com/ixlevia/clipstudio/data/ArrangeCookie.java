/*
 * Holds an immutable set of four floats (scale, horizontal offset, vertical offset and ratio) that
 * can travel through an Android Parcel, through Java serialization, or through Gson, which takes
 * its JSON keys from the SerializedName annotations. Instances are built only from a Parcel, so
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.ixlevia.clipstudio.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ArrangeCookie implements Parcelable, Serializable {

    private static final long serialVersionUID = 7976381616244852754L;
    private static final String KEY = "key.arrange.cookies";

    @SerializedName("scale")
    private final float scale;

    @SerializedName("dx")
    private final float dx;

    @SerializedName("dy")
    private final float dy;

    @SerializedName("ratio")
    private final float ratio;

    /**
     * Reads the floats in the order writeToParcel writes them; reordering either side would shift
     * values into the wrong fields.
     */
    public ArrangeCookie(Parcel in) {
        scale = in.readFloat();
        dx = in.readFloat();
        dy = in.readFloat();
        ratio = in.readFloat();
    }

    public static final Creator<ArrangeCookie> CREATOR = new Creator<ArrangeCookie>() {
        @Override
        public ArrangeCookie createFromParcel(Parcel in) {
            return new ArrangeCookie(in);
        }

        @Override
        public ArrangeCookie[] newArray(int size) {
            return new ArrangeCookie[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ArrangeCookie that = (ArrangeCookie) o;

        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike the ==
        // operator.
        if (Float.compare(that.scale, scale) != 0) return false;
        if (Float.compare(that.dx, dx) != 0) return false;
        if (Float.compare(that.dy, dy) != 0) return false;
        return Float.compare(that.ratio, ratio) == 0;
    }

    @Override
    public int hashCode() {
        // Both 0.0f and -0.0f hash to 0 here because != treats them as equal; this stays
        // consistent with equals, since objects equal under Float.compare still get equal hashes.
        int result = (scale != +0.0f ? Float.floatToIntBits(scale) : 0);
        result = 31 * result + (dx != +0.0f ? Float.floatToIntBits(dx) : 0);
        result = 31 * result + (dy != +0.0f ? Float.floatToIntBits(dy) : 0);
        result = 31 * result + (ratio != +0.0f ? Float.floatToIntBits(ratio) : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(scale);
        dest.writeFloat(dx);
        dest.writeFloat(dy);
        dest.writeFloat(ratio);
    }
}
