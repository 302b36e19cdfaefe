/*
 * An image overlay that reports the IMAGE type and is visible at every time, since isVisible
 * ignores its argument. It adds no fields, so its Parcel form is exactly the inherited OverlayItem
 * layout, and CREATOR rebuilds it through the protected Parcel constructor.
 */
package com.ixlevia.clipstudio.coreclip.models;

import android.os.Parcel;
import android.os.Parcelable;

public class OverlayImageItem extends OverlayItem {
    @Override
    public OverlayType getType() {
        return OverlayType.IMAGE;
    }

    @Override
    public boolean isVisible(int ms) {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected OverlayImageItem(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<OverlayImageItem> CREATOR = new Parcelable.Creator<OverlayImageItem>() {
        @Override
        public OverlayImageItem createFromParcel(Parcel source) {
            return new OverlayImageItem(source);
        }

        @Override
        public OverlayImageItem[] newArray(int size) {
            return new OverlayImageItem[size];
        }
    };
}
