/*
 * Records an operation as an integer type, a serializable cookie payload and an item id. It can be
 * passed through Java serialization or as an Android Parcel. Equality and hashing use only the
 * type and the cookie, so two operations with the same payload on different items compare equal.
 */
package com.ixlevia.clipstudio.operations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

@SuppressWarnings("unused")
public class ClipOperation implements Serializable, Parcelable {
    /**
     * A fixed serialVersionUID lets serialized instances remain readable after compatible class
     * changes.
     */
    private static final long serialVersionUID = -2765940608722608844L;

    private int type;
    private Serializable cookie;
    private int itemId;

    public ClipOperation(int type, Serializable cookie) {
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
        ClipOperation clipOperation = (ClipOperation) o;
        if (type != clipOperation.type) return false;
        // A null cookie equals only another null cookie.
        return cookie != null ? cookie.equals(clipOperation.cookie) : clipOperation.cookie == null;
    }

    @Override
    public int hashCode() {
        int result = type;
        // Combines the type with the cookie's hash, using 0 for a null cookie, which matches the
        // fields equals compares.
        result = 31 * result + (cookie != null ? cookie.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written as type, cookie, item id, and the Parcel constructor must read
        // them back in exactly this order.
        dest.writeInt(this.type);
        dest.writeSerializable(this.cookie);
        dest.writeInt(this.itemId);
    }

    protected ClipOperation(Parcel in) {
        this.type = in.readInt();
        this.cookie = (Serializable) in.readSerializable();
        this.itemId = in.readInt();
    }

    public static final Parcelable.Creator<ClipOperation> CREATOR = new Parcelable.Creator<ClipOperation>() {
        @Override
        public ClipOperation createFromParcel(Parcel source) {
            return new ClipOperation(source);
        }

        @Override
        public ClipOperation[] newArray(int size) {
            return new ClipOperation[size];
        }
    };
}
