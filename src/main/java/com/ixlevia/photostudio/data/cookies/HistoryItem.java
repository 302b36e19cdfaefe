/*
 * Stores one recorded point: x, y, a spot width and a revert flag, with getters for x and y. It is
 * rebuilt either from a Parcel or through Java serialization when stored inside a ColorSplashPath.
 * equals and hashCode both use all four fields.
 */
package com.ixlevia.photostudio.data.cookies;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class HistoryItem implements Parcelable, Serializable {
  private static final long serialVersionUID = -4256261072144123941L;

  public static final Parcelable.Creator<HistoryItem> CREATOR = new Parcelable.Creator<HistoryItem>() {
    @Override
    public HistoryItem createFromParcel(Parcel source) {
      return new HistoryItem(source);
    }

    @Override
    public HistoryItem[] newArray(int size) {
      return new HistoryItem[size];
    }
  };

  private float x;
  private float y;

  /**
   * These final fields are set only by the Parcel constructor.
   */
  private final float spotWidth;
  private final boolean isRevert;

  public HistoryItem(Parcel source) {
    x = source.readFloat();
    y = source.readFloat();
    spotWidth = source.readFloat();
    // Only a byte of 1 reads as a revert; any other byte gives false.
    isRevert = source.readByte() == 1;
  }

  public float getX() {
    return x;
  }

  public float getY() {
    return y;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    HistoryItem that = (HistoryItem) o;

    if (isRevert != that.isRevert) return false;
    if (Float.compare(that.x, x) != 0) return false;
    if (Float.compare(that.y, y) != 0) return false;
    return Float.compare(that.spotWidth, spotWidth) == 0;

  }

  @Override
  public int hashCode() {
    // Both 0.0f and -0.0f hash to 0 here, while equals tells them apart through Float.compare.
    int result = (isRevert ? 1 : 0);
    result = 31 * result + (x != +0.0f ? Float.floatToIntBits(x) : 0);
    result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
    result = 31 * result + (spotWidth != +0.0f ? Float.floatToIntBits(spotWidth) : 0);
    return result;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes in the same order the Parcel constructor reads: x, y, spot width, then the flag as a
    // single byte.
    dest.writeFloat(x);
    dest.writeFloat(y);
    dest.writeFloat(spotWidth);
    dest.writeByte((byte) (isRevert ? 1 : 0));
  }
}
