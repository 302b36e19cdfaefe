/*
 * Represents a time span from timeStart to timeEnd as two longs that can be copied with the copy
 * constructor and transferred by Parcel or Java serialization. No ordering between start and end
 * is enforced, so callers must pass start ≤ end for getDuration and contains to make sense.
 */
package com.ixlevia.clipstudio.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

public class Interval implements Parcelable, Serializable {

    private static final long serialVersionUID = 4595928135168361250L;

    private long timeStart;
    private long timeEnd;

    public static final Creator<Interval> CREATOR = new Creator<Interval>() {
        @Override
        public Interval createFromParcel(Parcel in) {
            return new Interval(in);
        }

        @Override
        public Interval[] newArray(int size) {
            return new Interval[size];
        }
    };

    public Interval(long timeStart, long timeEnd) {
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
    }

    public Interval copy() {
        return new Interval(this);
    }

    public Interval(Interval source) {
        timeStart = source.timeStart;
        timeEnd = source.timeEnd;
    }

    public Interval(Parcel in) {
        timeStart = in.readLong();
        timeEnd = in.readLong();
    }

    /**
     * For start 1000 and end 3000 this returns 2000; the result is negative if the ends were given
     * reversed.
     */
    public long getDuration() {
        return timeEnd - timeStart;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Interval interval = (Interval) o;

        if (interval.timeEnd != timeEnd) return false;
        return interval.timeStart == timeStart;
    }

    public long getTimeStart() {
        return timeStart;
    }

    /**
     * Both ends are inclusive: with 1000..3000, contains(1000) and contains(3000) are true and
     * contains(3001) is false.
     */
    public boolean contains(long point) {
        return (point >= timeStart && point <= timeEnd);
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits of the long result; for 1000..3000 it gives 31 * 1000 + 3000
        // = 34000.
        return (int) (timeStart * 31L + timeEnd);
    }

    @NonNull
    @Override
    public String toString() {
        return "Interval{" +
                "timeStart=" + timeStart +
                ", timeEnd=" + timeEnd +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timeStart);
        dest.writeLong(timeEnd);
    }
}
