/*
 * Wraps a single rotation angle that can travel by Parcel or by Java serialization; instances are
 * built only by reading a Parcel.
 */
package com.ixlevia.clipstudio.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class RotateVideoCookie implements Parcelable, Serializable {

    private static final long serialVersionUID = -1254651170921140922L;
    private static final String KEY = "key.rotate.cookies";

    private int angle = 0;

    /**
     * The default of 0 is replaced by the int read here, which is whatever writeToParcel stored.
     */
    public RotateVideoCookie(Parcel in) {
        angle = in.readInt();
    }

    public int getAngle(){
        return angle;
    }

    public static final Creator<RotateVideoCookie> CREATOR = new Creator<RotateVideoCookie>() {
        @Override
        public RotateVideoCookie createFromParcel(Parcel in) {
            return new RotateVideoCookie(in);
        }

        @Override
        public RotateVideoCookie[] newArray(int size) {
            return new RotateVideoCookie[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RotateVideoCookie that = (RotateVideoCookie) o;

        return that.angle == angle;
    }

    @Override
    public int hashCode() {
        // An angle of 90 hashes to 2790, and equal angles always give equal hashes.
        return 31 * angle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(angle);
    }
}
