/*
 * A video entry that adds a trim interval, an ordered list of operations, a temporary path and a
 * volume to the base clip fields. Operations are added through addOperation and looked up by
 * integer type. Adding one whose cookie is a trim cookie recomputes the interval. getDuration
 * derives the played length from that interval and an optional speed operation. Parcel writes
 * append operations, interval, tmpPath and volume after the base fields in that order.
 */
package com.ixlevia.clipstudio.coreclip.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.clipstudio.data.Interval;
import com.ixlevia.clipstudio.data.SpeedVideoCookie;
import com.ixlevia.clipstudio.data.TrimVideoCookie;
import com.ixlevia.clipstudio.operations.VideoOperation;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ClipVideoItem extends ClipItem {
    /**
     * Null until getInterval or a trim sets it; while null, the full duration is used.
     */
    @SerializedName(value = "interval", alternate = "Y")
    private Interval interval;
    @SerializedName(value = "operations", alternate = "X")
    private ArrayList<VideoOperation> operations = new ArrayList<>();
    @SerializedName(value = "tmpPath", alternate = "Z")
    private String tmpPath = null;
    /**
     * Defaults to 100 when it is not set.
     */
    @SerializedName(value = "volume", alternate = "a0")
    private int volume = 100;

    public ClipVideoItem(String path, Uri uri, int width, int height, long duration, int orientation) {
        // Each constructed item draws a fresh id from the shared counter.
        itemId = ClipItem.generateId();
        this.path = path;
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.clipType = ClipType.VIDEO;
        this.duration = duration;
        this.orientation = orientation;
        // Fields are assigned before this check; an orientation of -1 or a zero width or height
        // throws.
        if (orientation == -1 || width == 0 || height == 0) {
            throw new IllegalArgumentException("VideoGalleryItem isn't fully completed. " +
                    "You should to call GalleryRepository.completeItem(item) to get all required data");
        }
    }

    private void setTrimInterval(TrimVideoCookie cookie) {
        // Cookie start and end are scaled by duration: with duration 10000, 0.2 and 0.8 give an
        // interval of 2000 to 8000.
        interval = new Interval(
                (int) (duration * cookie.getTimeStart()),
                (int) (duration * cookie.getTimeEnd())
        );
    }

    @Override
    public Interval getDefaultInterval() {
        Interval interval = getInterval();
        // Returns a copy, so callers cannot alter the stored interval; it also forces the interval
        // to be created.
        return new Interval(interval.getTimeStart(), interval.getTimeEnd());
    }

    @Override
    public long getDuration() {
        // With an interval of 2000 to 8000 (length 6000) and a speed of 2, the result is 3000;
        // with no type 7 operation it stays 6000.
        long originalDuration = interval != null ? interval.getDuration() : getFullDuration();
        VideoOperation op = getOperation(7);
        if (op != null) {
            // Assumes the type 7 operation carries a SpeedVideoCookie; any other cookie type would
            // fail this cast.
            SpeedVideoCookie cookie = (SpeedVideoCookie) op.getCookie();
            return (long) (originalDuration / cookie.getSpeed());
        }
        return originalDuration;
    }

    @Override
    public Interval getInterval() {
        if (interval == null) {
            interval = new Interval(0L, duration);
        }
        interval.getTimeStart();
        interval.getTimeEnd();
        interval.getDuration();
        return interval;
    }

    public int addOperation(VideoOperation operation) {
        // A null operation is ignored and the current count is returned.
        if (operation == null) {
            return operations.size();
        }
        // Operations of type 3 and 6 replace an existing one of the same type
        if (operation.getType() == 3 || operation.getType() == 6) {
            int idx = indexOfOperation(operation.getType());
            if (idx != -1) {
                operations.set(idx, operation);
            } else {
                operations.add(operation);
            }
            // Only a trim cookie resets the interval; other cookies on types 3 and 6 leave it
            // unchanged.
            if (operation.getCookie() instanceof TrimVideoCookie) {
                setTrimInterval((TrimVideoCookie) operation.getCookie());
            }
        } else {
            // Other types are appended even when one of the same type exists; lookups then return
            // the earliest one.
            operations.add(operation);
        }
        return operations.size();
    }

    public boolean hasOperation(int operationType) {
        return indexOfOperation(operationType) != -1;
    }

    public VideoOperation getOperation(int operationType) {
        int idx = indexOfOperation(operationType);
        if (idx != -1) {
            return operations.get(idx);
        }
        return null;
    }

    public long getTrimStart() {
        // Unlike getInterval, this returns 0 without creating the interval.
        if (interval != null) {
            return interval.getTimeStart();
        }
        return 0L;
    }

    public int indexOfOperation(int operationType) {
        // Linear scan that returns the first match, or -1 when none exists.
        for (int i = 0; i < operations.size(); i++) {
            if (operations.get(i).getType() == operationType) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The Parcel constructor reads these fields back in the same order.
        dest.writeTypedList(this.operations);
        dest.writeParcelable(this.interval, flags);
        dest.writeString(this.tmpPath);
        dest.writeInt(volume);
    }

    protected ClipVideoItem(Parcel in) {
        super(in);
        this.operations = in.createTypedArrayList(VideoOperation.CREATOR);
        this.interval = in.readParcelable(Interval.class.getClassLoader());
        this.tmpPath = in.readString();
        this.volume = in.readInt();
    }

    public static final Parcelable.Creator<ClipVideoItem> CREATOR = new Parcelable.Creator<ClipVideoItem>() {
        @Override
        public ClipVideoItem createFromParcel(Parcel source) {
            return new ClipVideoItem(source);
        }

        @Override
        public ClipVideoItem[] newArray(int size) {
            return new ClipVideoItem[size];
        }
    };
}
