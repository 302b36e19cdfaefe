/*
 * Attaches a multi-text overlay to a time Interval, together with a transition effect id and
 * duration and an overlay component id, and parcels all five fields in a fixed order. Equality and
 * hashing depend only on the text cookie and the interval, never on the transition or overlay
 * fields.
 */
package com.ixlevia.clipstudio.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.photostudio.data.MultiTextCookie;

import java.io.Serializable;

public class VideoTextCookie implements Parcelable, Serializable {

    private static final long serialVersionUID = -1545741158955287703L;
    private static final String KEY = "key.vtext.cookies";

    private MultiTextCookie textCookie;
    private Interval interval;
    private int transitionEffectId;
    /**
     * The defaults 600 and -1 hold only until the Parcel constructor, the sole constructor,
     * replaces them with the parceled values.
     */
    private long transitionEffectDuration = 600;
    private int overlayComponentId = -1;

    /**
     * Reads fields in writeToParcel's order, rebuilding each nested Parcelable with its own
     * class's loader.
     */
    protected VideoTextCookie(Parcel in) {
        textCookie = in.readParcelable(MultiTextCookie.class.getClassLoader());
        interval = in.readParcelable(Interval.class.getClassLoader());
        transitionEffectId = in.readInt();
        transitionEffectDuration = in.readLong();
        overlayComponentId = in.readInt();
    }

    public static final Creator<VideoTextCookie> CREATOR = new Creator<VideoTextCookie>() {
        @Override
        public VideoTextCookie createFromParcel(Parcel in) {
            return new VideoTextCookie(in);
        }

        @Override
        public VideoTextCookie[] newArray(int size) {
            return new VideoTextCookie[size];
        }
    };

    public Interval getInterval() {
        return interval;
    }

    public MultiTextCookie getTextCookie(){
        return textCookie;
    }

    public long getTransitionEffectDuration() {
        return transitionEffectDuration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoTextCookie cookie = (VideoTextCookie) o;

        // Equality checks the text cookie and the interval, as hashCode does; both must be non-null here.
        return textCookie.equals(cookie.getTextCookie()) && interval.equals(cookie.getInterval());
    }

    public int getTransitionEffectId() {
        return transitionEffectId;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException if textCookie or interval is null. With hash h1 for the text
        // and h2 for the interval, the result is 31 * h1 + h2.
        int result = textCookie.hashCode();
        result = 31 * result + interval.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(textCookie, flags);
        dest.writeParcelable(interval, flags);
        dest.writeInt(transitionEffectId);
        dest.writeLong(transitionEffectDuration);
        dest.writeInt(overlayComponentId);
    }
}
