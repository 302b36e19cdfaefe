/*
 * An image entry in the clip list that adds an interval, a clip ratio and an edit history to the
 * shared clip fields. Its time span defaults to the inherited duration. Only the edit history is
 * appended to the Parcel after the base fields, so a parcelled copy rebuilds its interval lazily
 * from duration.
 */
package com.ixlevia.clipstudio.coreclip.models;

import android.graphics.RectF;
import android.os.Parcel;

import com.ixlevia.clipstudio.data.ClipImageEditCookie;
import com.ixlevia.clipstudio.data.Interval;

import com.google.gson.annotations.SerializedName;

public class ClipImageItem extends ClipItem {
    @SerializedName("interval")
    private Interval interval;
    @SerializedName("clipRatio")
    private float clipRatio;
    @SerializedName("editHistory")
    private ClipImageEditCookie editHistory;

    @Override
    public Interval getDefaultInterval() {
        return new Interval(0L, (int) duration);
    }

    @Override
    public Interval getInterval() {
        // The interval is created once and cached, so later calls return the same object; with
        // duration 3000 it spans 0 to 3000, and the int cast truncates durations beyond int range.
        if (interval == null) {
            interval = new Interval(0L, (int) duration);
        }
        return interval;
    }

    public RectF getCropRect() {
        // The crop rectangle is the source rect held by the edit history.
        return editHistory.getSrcRect();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields; the Parcel constructor must read them in the same order.
        dest.writeParcelable(this.editHistory, flags);
    }

    protected ClipImageItem(Parcel in) {
        super(in);
        this.editHistory = in.readParcelable(ClipImageEditCookie.class.getClassLoader());
    }

    public static final Creator<ClipImageItem> CREATOR = new Creator<ClipImageItem>() {
        @Override
        public ClipImageItem createFromParcel(Parcel source) {
            return new ClipImageItem(source);
        }

        @Override
        public ClipImageItem[] newArray(int size) {
            return new ClipImageItem[size];
        }
    };
}
