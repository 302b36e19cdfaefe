/*
 * Records an operation as an integer type, a serializable cookie, an item id and a
 * previous-operation identifier string. It can be passed through Java serialization or an Android
 * Parcel. Only the type and the cookie decide equality and hash, so the item id and the identifier
 * string have no effect on lookups in sets or maps.
 */
package com.ixlevia.clipstudio.operations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

@SuppressWarnings("unused")
public class VideoOperation implements Serializable, Parcelable {
    private static final long serialVersionUID = -4847246519217433634L;

    private int type;
    private Serializable cookie;
    private int itemId;
    private String uuidPrevOperation;

    public VideoOperation(int type, Serializable cookie) {
        this.type = type;
        this.cookie = cookie;
    }

    public Object getCookie() {
        return cookie;
    }

    public void setItemId(int id) {
        itemId = id;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoOperation videoOperation = (VideoOperation) o;
        // A different type rules out equality before the cookie is compared, and two null cookies
        // count as equal.
        if (type != videoOperation.type) return false;
        return cookie != null ? cookie.equals(videoOperation.cookie) : videoOperation.cookie == null;
    }

    @Override
    public int hashCode() {
        int result = type;
        // Combines the type with the cookie's hash, using 0 for a null cookie, to stay consistent
        // with equals.
        result = 31 * result + (cookie != null ? cookie.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeSerializable(this.cookie);
        dest.writeInt(this.itemId);
        // The string goes last, so the Parcel constructor must read type, cookie, item id and then
        // the string, in that same order.
        dest.writeString(this.uuidPrevOperation);
    }

    protected VideoOperation(Parcel in) {
        this.type = in.readInt();
        this.cookie = (Serializable) in.readSerializable();
        this.itemId = in.readInt();
        this.uuidPrevOperation = in.readString();
    }

    public static final Parcelable.Creator<VideoOperation> CREATOR = new Parcelable.Creator<VideoOperation>() {
        @Override
        public VideoOperation createFromParcel(Parcel source) {
            return new VideoOperation(source);
        }

        @Override
        public VideoOperation[] newArray(int size) {
            return new VideoOperation[size];
        }
    };
}
