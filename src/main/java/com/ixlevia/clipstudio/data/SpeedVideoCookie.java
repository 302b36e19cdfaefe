/*
 * Holds a playback speed and two flags, for audio use and interpolation, which are parceled as one
 * float followed by two bytes. No equals is defined, so two cookies are equal only when they are
 * the same object.
 */
package com.ixlevia.clipstudio.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SpeedVideoCookie implements Parcelable, Serializable {

    private static final long serialVersionUID = -1254651170921140000L;
    private static final String KEY_EXTRAS = "key.op.speed.v";

    private float speed;
    private boolean useAudio;
    private boolean useInterpolation;

    /**
     * Leaves speed at 0.0f and both flags false.
     */
    public SpeedVideoCookie() {
    }

    public float getSpeed(){
        return speed;
    }


    public static final Creator<SpeedVideoCookie> CREATOR = new Creator<SpeedVideoCookie>() {
        @Override
        public SpeedVideoCookie createFromParcel(Parcel in) {
            return new SpeedVideoCookie(in);
        }

        @Override
        public SpeedVideoCookie[] newArray(int size) {
            return new SpeedVideoCookie[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(speed);
        // Each boolean becomes the byte 1 or 0, and the reader treats only 1 as true.
        dest.writeByte((byte) (useAudio ? 1 : 0));
        dest.writeByte((byte) (useInterpolation ? 1 : 0));
    }

    protected SpeedVideoCookie(Parcel in) {
        speed = in.readFloat();
        useAudio = in.readByte() == 1;
        useInterpolation = in.readByte() == 1;
    }
}
