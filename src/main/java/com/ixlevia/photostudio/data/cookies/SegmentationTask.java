/*
 * Extends ColorSplashPath with an int type, a URI string, the original photo ratio, an enhanced
 * flag and two mask file names, and carries them through copying, equality, hashing and Parcel
 * transfer. Each of these first hands the ColorSplashPath part to the superclass and then handles
 * its own six fields, so the parcel holds the parent's data followed by these values in a fixed
 * order.
 */
package com.ixlevia.photostudio.data.cookies;

import android.os.Parcel;

import java.util.Objects;

public class SegmentationTask extends ColorSplashPath {
    /**
     * Lets the platform rebuild tasks, and arrays of them, from a Parcel through the
     * package-private Parcel constructor.
     */
    public static final Creator<SegmentationTask> CREATOR = new Creator<>() {
        @Override
        public SegmentationTask createFromParcel(Parcel source) {
            return new SegmentationTask(source);
        }

        @Override
        public SegmentationTask[] newArray(int size) {
            return new SegmentationTask[size];
        }
    };

    private final int type;
    private String uriStr;
    private float originalPhotoRatio;
    private boolean isEnhanced = false;
    private String enhancedMaskFileName;
    private String maskFileName;

    /**
     * Copies the parent part through the superclass copy constructor, then takes each field of its
     * own from the source.
     */
    public SegmentationTask(SegmentationTask task) {
        super(task);
        this.type = task.type;
        this.uriStr = task.uriStr;
        this.originalPhotoRatio = task.originalPhotoRatio;
        this.isEnhanced = task.isEnhanced;
        this.enhancedMaskFileName = task.enhancedMaskFileName;
        this.maskFileName = task.maskFileName;
    }

    /**
     * Returns the Copyable interface type, so callers cast the result when they need a
     * SegmentationTask.
     */
    @Override
    public Copyable copy() {
        return new SegmentationTask(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        SegmentationTask that = (SegmentationTask) o;
        // Equal tasks must first be equal as ColorSplashPath, then match on every field of their
        // own, with the ratio compared through Float.compare.
        return type == that.type && Float.compare(that.originalPhotoRatio, originalPhotoRatio) == 0 && isEnhanced == that.isEnhanced && Objects.equals(uriStr, that.uriStr) && Objects.equals(enhancedMaskFileName, that.enhancedMaskFileName) && Objects.equals(maskFileName, that.maskFileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), type, uriStr, originalPhotoRatio, isEnhanced, enhancedMaskFileName, maskFileName);
    }

    /**
     * Writes the superclass part first; the Parcel constructor reads in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(this.type);
        dest.writeString(this.uriStr);
        dest.writeFloat(this.originalPhotoRatio);
        dest.writeByte(this.isEnhanced ? (byte) 1 : (byte) 0);
        dest.writeString(this.enhancedMaskFileName);
        dest.writeString(this.maskFileName);
    }

    SegmentationTask(Parcel in) {
        super(in);

        this.type = in.readInt();
        this.uriStr = in.readString();
        this.originalPhotoRatio = in.readFloat();
        // The flag is written as 1 or 0, so only 1 reads back as true.
        this.isEnhanced = in.readByte() == 1;
        this.enhancedMaskFileName = in.readString();
        this.maskFileName = in.readString();
    }

}
