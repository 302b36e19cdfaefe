/*
 * Bundles the edit state of one clip image (id, text overlays, source and result paths, crop
 * rectangle, tuning parameters, orientation and arrangement) so it can pass between Android
 * components as a Parcel and be mapped by Gson. The only constructor reads a Parcel, so instances
 * come from CREATOR, and writeToParcel must write fields in exactly the order that constructor
 * reads them.
 */
package com.ixlevia.clipstudio.data;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.PhotoPath;

import com.google.gson.annotations.SerializedName;

public class ClipImageEditCookie implements Parcelable {

    @SerializedName("clipImageId")
    private final int clipImageId;

    @SerializedName("textCookies")
    private MultiTextCookie textCookies;

    @SerializedName("original")
    private PhotoPath original;

    @SerializedName("result")
    private PhotoPath result;

    @SerializedName("srcRect")
    private RectF srcRect;

    @SerializedName("tuneParams")
    private TuneParams tuneParams = new TuneParams();

    @SerializedName("orientation")
    private int orientation = 0;

    @SerializedName("arrangeCookie")
    private ArrangeCookie arrangeCookie;

    /**
     * The initial values of tuneParams and orientation are overwritten here, so the parceled
     * values always replace the defaults, including a null that was written with writeParcelable.
     */
    protected ClipImageEditCookie(Parcel in) {
        clipImageId = in.readInt();
        textCookies = in.readParcelable(MultiTextCookie.class.getClassLoader());
        original = in.readParcelable(PhotoPath.class.getClassLoader());
        result = in.readParcelable(PhotoPath.class.getClassLoader());
        tuneParams = in.readParcelable(TuneParams.class.getClassLoader());
        orientation = in.readInt();
        srcRect = in.readParcelable(RectF.class.getClassLoader());
        arrangeCookie = in.readParcelable(AudioCookie.class.getClassLoader());
    }

    public static final Creator<ClipImageEditCookie> CREATOR = new Creator<ClipImageEditCookie>() {
        @Override
        public ClipImageEditCookie createFromParcel(Parcel in) {
            return new ClipImageEditCookie(in);
        }

        @Override
        public ClipImageEditCookie[] newArray(int size) {
            return new ClipImageEditCookie[size];
        }
    };

    /**
     * Returns the stored RectF itself, so a caller that mutates it also changes this cookie.
     */
    public RectF getSrcRect(){
        return srcRect;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(clipImageId);
        dest.writeParcelable(textCookies, flags);
        dest.writeParcelable(original, flags);
        dest.writeParcelable(result, flags);
        dest.writeParcelable(tuneParams, flags);
        dest.writeInt(orientation);
        dest.writeParcelable(srcRect, flags);
        dest.writeParcelable(arrangeCookie, flags);
    }
}
