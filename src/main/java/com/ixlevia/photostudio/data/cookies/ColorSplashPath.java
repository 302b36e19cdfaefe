/*
 * Holds an ordered Vector of HistoryItem points together with a file string, three brush settings,
 * a static mask transform (scale, two offsets, two flips) and an invert flag. An instance can be
 * duplicated through copy(), passed between Android components as a Parcelable, or written with
 * Java serialization. writeToParcel and the Parcel constructor must keep the same field order.
 * equals and hashCode use the same fields, including the point list.
 */
package com.ixlevia.photostudio.data.cookies;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Vector;

public class ColorSplashPath implements Parcelable, Serializable, Copyable {
  /**
   * Kept fixed so that Java-serialized instances still read back while the fields stay compatible.
   */
  private static final long serialVersionUID = 7519977487934200048L;

  /**
   * Points in insertion order; it starts empty and the Parcel constructor only adds to it.
   */
  private Vector<HistoryItem> path = new Vector<HistoryItem>();
  private String file;
  private int brushBlurLevel;
  private int brushOpacity;
  private int brushShape;

  /**
   * These defaults mean an untransformed mask: scale 1, no offset, no flips and not inverted.
   */
  private float staticMaskScale = 1.0f;
  private float staticMaskOffsetX = 0.0f;
  private float staticMaskOffsetY = 0.0f;
  private boolean staticMaskFlipV = false;
  private boolean staticMaskFlipH = false;
  private boolean invert = false;

  public static final Creator<ColorSplashPath> CREATOR =
    new Creator<ColorSplashPath>() {
      @Override
      public ColorSplashPath createFromParcel(Parcel in) {
        return new ColorSplashPath(in);
      }

      @Override
      public ColorSplashPath[] newArray(int size) {
        return new ColorSplashPath[size];
      }
    };

  @Override
  public int describeContents() {
    return 0;
  }

  public ColorSplashPath() {
  }

  public ColorSplashPath(ColorSplashPath copy) {
    // Vector.clone makes a new list holding the same HistoryItem references, so adding or removing
    // points on the copy leaves the source list alone while the items themselves are shared.
    path = (Vector<HistoryItem>) copy.path.clone();
    file = copy.file;
    brushBlurLevel = copy.getBrushBlurLevel();
    brushOpacity = copy.getBrushOpacity();
    brushShape = copy.getBrushShape();
    staticMaskScale = copy.staticMaskScale;
    staticMaskOffsetX = copy.staticMaskOffsetX;
    staticMaskOffsetY = copy.staticMaskOffsetY;
    staticMaskFlipV = copy.staticMaskFlipV;
    staticMaskFlipH = copy.staticMaskFlipH;
    invert = copy.invert;
  }

  @Override
  public Copyable copy() {
    return new ColorSplashPath(this);
  }

  public int getBrushBlurLevel() {
    return brushBlurLevel;
  }

  public int getBrushOpacity() {
    return brushOpacity;
  }

  public int getBrushShape() {
    return brushShape;
  }
  
  @NonNull
  @Override
  public String toString() {
    // Only each point's x and y appear, each followed by ", "; the brush, mask and file fields are
    // left out, and an empty path gives "[path: ]".
    StringBuilder sb = new StringBuilder();
    sb.append("[path: ");
    
    for (int i = 0; i < path.size(); i++) {
      HistoryItem point = path.elementAt(i);
      sb.append(" point.x = ").append(point.getX()).append(" point.y = ").append(point.getY()).append(", "); 
    }
    
    sb.append("]");
    return sb.toString();
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This write order must match the read order in the Parcel constructor; a field added, removed
    // or moved on one side only makes every later value land in the wrong field.
    dest.writeString(file);
    dest.writeInt(brushBlurLevel);
    dest.writeInt(brushOpacity);
    dest.writeInt(brushShape);
    dest.writeFloat(staticMaskScale);
    dest.writeFloat(staticMaskOffsetX);
    dest.writeFloat(staticMaskOffsetY);
    // Booleans travel as the ints 1 or 0 and read back as true only for 1.
    dest.writeInt(staticMaskFlipV ? 1 : 0);
    dest.writeInt(staticMaskFlipH ? 1 : 0);
    dest.writeInt(invert ? 1 : 0);
    // The whole Vector goes through Java serialization, so each HistoryItem is stored via
    // Serializable, not its Parcelable methods.
    dest.writeSerializable(path);
  }

  public ColorSplashPath(Parcel in) {
    file = in.readString();
    brushBlurLevel = in.readInt();
    brushOpacity = in.readInt();
    brushShape = in.readInt();
    staticMaskScale = in.readFloat();
    staticMaskOffsetX = in.readFloat();
    staticMaskOffsetY = in.readFloat();
    staticMaskFlipV = in.readInt() == 1;
    staticMaskFlipH = in.readInt() == 1;
    invert = in.readInt() == 1;
    // A null result leaves the default empty path in place instead of assigning null.
    Vector<HistoryItem> parcelablePath = (Vector<HistoryItem>) in.readSerializable();
    if (parcelablePath != null)
      path.addAll(parcelablePath);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ColorSplashPath that = (ColorSplashPath) o;

    if (brushBlurLevel != that.brushBlurLevel) return false;
    if (brushOpacity != that.brushOpacity) return false;
    if (brushShape != that.brushShape) return false;
    // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
    if (Float.compare(that.staticMaskScale, staticMaskScale) != 0) return false;
    if (Float.compare(that.staticMaskOffsetX, staticMaskOffsetX) != 0) return false;
    if (Float.compare(that.staticMaskOffsetY, staticMaskOffsetY) != 0) return false;
    if (staticMaskFlipV != that.staticMaskFlipV) return false;
    if (staticMaskFlipH != that.staticMaskFlipH) return false;
    if (invert != that.invert) return false;
    // Vector equality compares the points pairwise in order, so the same points in another order
    // are unequal.
    if (path != null ? !path.equals(that.path) : that.path != null) return false;
    return file != null ? file.equals(that.file) : that.file == null;

  }

  @Override
  public int hashCode() {
    int result = path != null ? path.hashCode() : 0;
    result = 31 * result + (file != null ? file.hashCode() : 0);
    result = 31 * result + brushBlurLevel;
    result = 31 * result + brushOpacity;
    result = 31 * result + brushShape;
    // The != +0.0f test is false for both 0.0f and -0.0f, so both hash to 0; any other value, NaN
    // included, adds its floatToIntBits pattern.
    result = 31 * result + (staticMaskScale != +0.0f ? Float.floatToIntBits(staticMaskScale) : 0);
    result = 31 * result + (staticMaskOffsetX != +0.0f ? Float.floatToIntBits(staticMaskOffsetX) : 0);
    result = 31 * result + (staticMaskOffsetY != +0.0f ? Float.floatToIntBits(staticMaskOffsetY) : 0);
    result = 31 * result + (staticMaskFlipV ? 1 : 0);
    result = 31 * result + (staticMaskFlipH ? 1 : 0);
    result = 31 * result + (invert ? 1 : 0);
    return result;
  }
}
