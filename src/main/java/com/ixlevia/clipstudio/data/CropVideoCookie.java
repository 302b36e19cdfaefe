/*
 * Carries a crop region as two corner points (x1, y1) and (x2, y2) plus a ZoomState, and moves
 * through a Parcel or through Java serialization. The corners travel as raw floats, and the zoom
 * state follows them in the same Parcel as a Serializable object.
 */
package com.ixlevia.clipstudio.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.photostudio.data.ZoomState;

import java.io.Serializable;

public class CropVideoCookie implements Parcelable, Serializable {

    private static final long serialVersionUID = 5740589320062681186L;
    private static final String KEY = "key.crop.cookies";

    private float x1;
    private float y1;
    private float x2;
    private float y2;
    private ZoomState zoomState;

    /**
     * Reads in writeToParcel's order; the cast throws ClassCastException if the Parcel holds a
     * Serializable of another type at that position.
     */
    public CropVideoCookie(Parcel in) {
        x1 = in.readFloat();
        y1 = in.readFloat();
        x2 = in.readFloat();
        y2 = in.readFloat();
        zoomState = (ZoomState) in.readSerializable();
    }

    public static final Creator<CropVideoCookie> CREATOR = new Creator<CropVideoCookie>() {
        @Override
        public CropVideoCookie createFromParcel(Parcel in) {
            return new CropVideoCookie(in);
        }

        @Override
        public CropVideoCookie[] newArray(int size) {
            return new CropVideoCookie[size];
        }
    };

    public float getX1() {
        return x1;
    }

    public float getX2() {
        return x2;
    }

    public float getY1() {
        return y1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CropVideoCookie that = (CropVideoCookie) o;

        // Only the four corner values decide equality; zoomState is not compared, so two crops
        // that differ only in zoom state are equal.
        if (Float.compare(that.x1, x1) != 0) return false;
        if (Float.compare(that.y1, y1) != 0) return false;
        if (Float.compare(that.x2, x2) != 0) return false;
        return Float.compare(that.y2, y2) == 0;
    }

    public float getY2() {
        return y2;
    }

    @Override
    public int hashCode() {
        // Mirrors equals: zoomState is left out, and 0.0f and -0.0f both contribute 0.
        int result = (x1 != +0.0f ? Float.floatToIntBits(x1) : 0);
        result = 31 * result + (y1 != +0.0f ? Float.floatToIntBits(y1) : 0);
        result = 31 * result + (x2 != +0.0f ? Float.floatToIntBits(x2) : 0);
        result = 31 * result + (y2 != +0.0f ? Float.floatToIntBits(y2) : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x1);
        dest.writeFloat(y1);
        dest.writeFloat(x2);
        dest.writeFloat(y2);
        dest.writeSerializable(zoomState);
    }
}
