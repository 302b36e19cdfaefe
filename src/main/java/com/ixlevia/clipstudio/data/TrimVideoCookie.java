/*
 * Records a trim of one clip video as its id plus start and end times held as floats, and passes
 * it between screens through Intent extras and saved-state Bundles under one shared key.
 * putInIntent writes the cookie and fromBundle reads it back, so both must keep using KEY, and the
 * Parcel constructor and writeToParcel must agree on the int, float, float order.
 */
package com.ixlevia.clipstudio.data;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TrimVideoCookie implements Parcelable, Serializable {

    private static final long serialVersionUID = -1254651170921140922L;
    private static final String KEY = "key.trim.cookies";

    private int clipVideoId;
    private float timeStart;
    private float timeEnd;

    public TrimVideoCookie(int clipVideoId, float timeStart, float timeEnd) {
        this.clipVideoId = clipVideoId;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
    }

    public TrimVideoCookie(Parcel in) {
        clipVideoId = in.readInt();
        timeStart = in.readFloat();
        timeEnd = in.readFloat();
    }

    /**
     * Returns null both when no Bundle is given and when the Bundle lacks the key, so callers must
     * handle null.
     */
    public static TrimVideoCookie fromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY)) {
            return savedInstanceState.getParcelable(KEY);
        }

        return null;
    }

    /**
     * Rejects a null Intent with IllegalArgumentException. The Parcelable cast is required because
     * the class is also Serializable, and without the cast the putExtra overloads would be
     * ambiguous.
     */
    public static void putInIntent(Intent intent, TrimVideoCookie cookie) {
        if (intent != null) {
            intent.putExtra(KEY, (Parcelable) cookie);
        } else {
            throw new IllegalArgumentException("Intent shouldn't be nullable");
        }
    }

    public static final Creator<TrimVideoCookie> CREATOR = new Creator<TrimVideoCookie>() {
        @Override
        public TrimVideoCookie createFromParcel(Parcel in) {
            return new TrimVideoCookie(in);
        }

        @Override
        public TrimVideoCookie[] newArray(int size) {
            return new TrimVideoCookie[size];
        }
    };

    public float getTimeEnd() {
        return timeEnd;
    }

    public float getTimeStart() {
        return timeStart;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrimVideoCookie that = (TrimVideoCookie) o;

        if (clipVideoId != that.clipVideoId) return false;
        if (Float.compare(that.timeStart, timeStart) != 0) return false;
        return Float.compare(that.timeEnd, timeEnd) == 0;
    }

    @Override
    public int hashCode() {
        // Unlike the sibling cookies, this hash gives 0.0f and -0.0f different values, which
        // matches equals, where Float.compare also treats them as different.
        int result = Float.floatToIntBits(timeStart);
        result = 31 * result + Float.floatToIntBits(timeEnd);
        result = 31 * result + clipVideoId;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(clipVideoId);
        dest.writeFloat(timeStart);
        dest.writeFloat(timeEnd);
    }
}
