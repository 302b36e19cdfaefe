/*
 * Holds a photo location as a file path, a URI string or both, with value equality over the pair.
 * Instances can be passed through Android Parcels or Java serialization. Every static factory, and
 * the Parcel path, ends in a private constructor.
 */
package com.ixlevia.photostudio.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class PhotoPath implements Parcelable, Serializable {
    public static PhotoPath ofPath(final String path) {
        return of(path, null);
    }
    public static PhotoPath of(final String path, final String uri) {
        return new PhotoPath(path, uri);
    }
    public static PhotoPath create(final String path, final String uri) {
        return of(path, uri);
    }
    public static PhotoPath create(final String path) {
        return ofPath(path);
    }


    private PhotoPath(String path, String uri) {
        this.path = path;
        this.uri = uri;
    }

    /**
     * Shared instance with both fields null; isEmpty is true for it.
     */
    public static final PhotoPath EMPTY = of(null, null);

    /**
     * New object with the same two strings, so the copy equals this one.
     */
    public PhotoPath copy() {
        return new PhotoPath(path, uri);
    }

    private static final long serialVersionUID = -9175043849653942186L;

    private String path;
    private String uri;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final PhotoPath photoPath = (PhotoPath) o;

        // Null-safe comparison: two nulls count as equal, but a null against a string does not.
        if (path != null ? !path.equals(photoPath.path) : photoPath.path != null) {
            return false;
        }
        return uri != null ? uri.equals(photoPath.uri) : photoPath.uri == null;
    }

    public String getPath() {
        return path;
    }

    public String getUri() {
        return uri;
    }

    public boolean isEmpty() {
        // True only when both fields are null or empty, so a path alone is enough to make it
        // non-empty.
        return TextUtils.isEmpty(path) && TextUtils.isEmpty(uri);
    }

    @Override
    public int hashCode() {
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "[PhotoPath, path: " + path + " uri: " + uri + "]";
    }

    /**
     * Reads path and then uri, the order writeToParcel writes them.
     */
    private PhotoPath(Parcel source) {
        this.path = source.readString();
        this.uri = source.readString();
    }

    public static final Parcelable.Creator<PhotoPath> CREATOR = new Creator<PhotoPath>() {

        @Override
        public PhotoPath createFromParcel(Parcel source) {
            return new PhotoPath(source);
        }

        @Override
        public PhotoPath[] newArray(int size) {
            return new PhotoPath[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(uri);
    }

}
