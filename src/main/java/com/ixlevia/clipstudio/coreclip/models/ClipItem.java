/*
 * Abstract base for media entries. It holds id, clip id, type, source location, size, duration,
 * orientation and progress state, and leaves the time interval to subclasses. Items travel between
 * screens as Parcelables under one shared key in an Intent or Bundle, and equality uses the item
 * id and the clip id. The Parcel layout written by writeToParcel is read back field by field in
 * the Parcel constructor, and subclasses append their fields after it, so both sides must change
 * together. When reading JSON, Gson also accepts the short alternate names.
 */
package com.ixlevia.clipstudio.coreclip.models;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.clipstudio.data.Interval;
import com.ixlevia.photostudio.data.PhotoPath;

import com.google.gson.annotations.SerializedName;

public abstract class ClipItem implements Parcelable {
    /**
     * Static counter shared by all items and read only by generateId; the first id it returns is
     * 1.
     */
    private static int nextId = 0;
    @SerializedName(value = "id", alternate = "c")
    protected int itemId;
    @SerializedName(value = "clipId", alternate = "e")
    protected int clipId = -1;
    @SerializedName(value = "clipSpecial", alternate = "f")
    protected ClipSpecial clipSpecial = ClipSpecial.NONE;
    @SerializedName(value = "clipType", alternate = "h")
    protected ClipType clipType;
    @SerializedName(value = "uri", alternate = "p")
    protected Uri uri;
    @SerializedName(value = "path", alternate = "v")
    protected String path;
    @SerializedName(value = "width", alternate = "w")
    protected int width;
    @SerializedName(value = "height", alternate = "x")
    protected int height;
    @SerializedName(value = "duration", alternate = "y")
    protected long duration;
    @SerializedName(value = "orientation", alternate = "z")
    protected int orientation;
    @SerializedName(value = "isInProgress", alternate = "U")
    private boolean isInProgress = false;
    @SerializedName(value = "outputPath", alternate = "V")
    private String outputPath;

    public ClipItem() {
        isInProgress = false;
    }

    public abstract Interval getDefaultInterval();

    public abstract Interval getInterval();

    public int getId() {
        return itemId;
    }

    public static int generateId() {
        return ++nextId;
    }

    public void setClipId(int id) {
        clipId = id;
    }

    public Uri getUri() {
        return uri;
    }

    public long getDuration() {
        return duration;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getFullDuration() {
        return duration;
    }

    public PhotoPath getPhotoPath() {
        // A null uri is passed on as a null string rather than causing an error.
        return PhotoPath.of(path, (uri != null) ? uri.toString() : null);
    }

    public boolean isRotated90() {
        // Counts quarter turns: 90 and 270 give 1 and 3, which are odd, so they return true; 0 and
        // 180 return false.
        return ((orientation / 90) % 2) != 0;
    }

    public static ClipItem fromIntent(Intent intent) {
        return intent.getParcelableExtra("key.clipitem");
    }

    public static void putInIntent(Intent intent, ClipItem item) {
        // A null intent is rejected here, while putInBundle performs no such check on its bundle.
        if (intent == null) {
            throw new IllegalArgumentException("Intent shouldn't be nullable");
        }
        intent.putExtra("key.clipitem", item);
    }

    public static Bundle putInBundle(Bundle bundle, ClipItem item) {
        bundle.putParcelable("key.clipitem", item);
        return bundle;
    }

    public static ClipItem fromBundle(Bundle savedInstance) {
        // Returns null both for a missing bundle and for a bundle without the item key.
        if (savedInstance == null || !savedInstance.containsKey("key.clipitem")) return null;
        return savedInstance.getParcelable("key.clipitem");
    }

    @Override
    public int hashCode() {
        // Uses itemId alone, which stays consistent with equals because equal items always share
        // itemId.
        return itemId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means an image item and a video item with the same ids are never
        // equal.
        if (o == null || getClass() != o.getClass()) return false;

        ClipItem item = (ClipItem) o;

        return itemId == item.itemId && clipId == item.clipId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.itemId);
        dest.writeInt(this.clipId);
        // Enums are stored as ordinals, with -1 for null, and read back through values(), so
        // reordering constants changes what a parcel decodes to.
        dest.writeInt(this.clipSpecial == null ? -1 : this.clipSpecial.ordinal());
        dest.writeInt(this.clipType != null ? this.clipType.ordinal() : -1);
        dest.writeParcelable(this.uri, flags);
        dest.writeString(this.path);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeLong(this.duration);
        dest.writeInt(this.orientation);
        // The boolean is stored as a byte, 1 for true and 0 for false.
        dest.writeByte(this.isInProgress ? (byte) 1 : (byte) 0);
        dest.writeString(this.outputPath);
    }

    protected ClipItem(Parcel in) {
        this.itemId = in.readInt();
        this.clipId = in.readInt();
        int tmpClipSpecial = in.readInt();
        // -1 maps back to null, so a parcelled null is not replaced with the NONE default.
        this.clipSpecial = tmpClipSpecial == -1 ? null : ClipSpecial.values()[tmpClipSpecial];
        int tmpClipType = in.readInt();
        this.clipType = tmpClipType == -1 ? null : ClipType.values()[tmpClipType];
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.path = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.duration = in.readLong();
        this.orientation = in.readInt();
        this.isInProgress = in.readByte() != 0;
        this.outputPath = in.readString();
    }
}
