/*
 * Holds the settings of one mask-based algorithm step: algorithm and mask ids, an attrs payload of
 * varying type, flip, invert, fit, scale, offset and opacity values, undo and redo path histories,
 * an optional custom mask path and segmentation data. The same state travels three ways: Java
 * serialization, an Android Parcel written and read in one fixed field order, and Gson JSON
 * through the nested DeSerializer, which rebuilds a cookie through the main constructor and then
 * applies each setting through the setters. equals and hashCode compare attrs by array content and
 * treat empty and single-path undo histories as the same. copy goes through the copy constructor,
 * which rebuilds histories, mask path and segmentation data but shares attrs.
 */
package com.ixlevia.photostudio.data.cookies;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.CommonUtils;
import com.ixlevia.photostudio.utils.CustomTextMaskManager;

import java.util.Objects;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import logging.Logger;

public class MaskAlgorithmCookie implements Serializable, Parcelable, Copyable {
    private static final long serialVersionUID = 1371251747195514023L;

    private static final int INT_SIZE = 4;
    private static final int NUMBER_OF_COLORS_IN_STAT = 16;

    private final int[] in_colors = new int[NUMBER_OF_COLORS_IN_STAT];
    private final int[] in_populations = new int[NUMBER_OF_COLORS_IN_STAT];
    private int[] b_histogram = null;

    /**
     * Picks the algorithm; the JSON reader rescales the first attrs value when this id is 27.
     */
    private int algorithmId;
    private int maskId;

    /**
     * Algorithm parameters whose runtime type varies: int[], int[][] and float[] get content-based
     * comparison in equals and hashCode, any other type falls back to its own equals, and
     * writeToParcel needs it to be Serializable.
     */
    private Object attrs;

    /**
     * Only the undo history takes part in equality, hashing and JSON; the redo history travels
     * through the copy constructor and the Parcel, and the main constructor leaves it null.
     */
    private Vector<ColorSplashPath> undoHistory, redoHistory;
    /**
     * Mask fit starts true and the flip and invert flags start false.
     */
    private boolean isFlipV = false, isFlipH = false, isMaskInverted, isMaskFit = true;
    /**
     * Defaults are an unscaled mask with no offset: scale 1, offsets 0.
     */
    private float maskScale = 1f, offsetX = 0f, offsetY = 0f;

    private PhotoPath customMaskPath;

    private int maskOpacity;

    /**
     * May be null; the copy constructor duplicates it through its own copy(), and the Parcel and
     * JSON forms carry it when present.
     */
    private SegmentationCookies segmentationCookies;

    /**
     * The histories list is stored as given, not copied, and redoHistory stays null here.
     */
    public MaskAlgorithmCookie(Vector<ColorSplashPath> undoHistory, int algorithmId, int maskId, Object attrs) {
        this.undoHistory = undoHistory;
        this.algorithmId = algorithmId;
        this.maskId = maskId;

        // When the manager reports maskId as a default id and holds a mask for it, the custom mask
        // path is taken from that mask's file path; otherwise it stays null until
        // setCustomMaskPath is called.
        if (CustomTextMaskManager.isDefaultMaskId(maskId) && CustomTextMaskManager.getInstance().getMask(maskId) != null) {
            customMaskPath = PhotoPath.ofPath(CustomTextMaskManager.getInstance().getMask(maskId).getFilePath());
        }

        this.attrs = attrs;
    }

    public void setCustomMaskPath(PhotoPath customMaskPath) {
        this.customMaskPath = customMaskPath;
    }

    public void setFlipH(boolean flipH) {
        isFlipH = flipH;
    }

    public void setFlipV(boolean flipV) {
        isFlipV = flipV;
    }

    public void setMaskInverted(boolean maskInverted) {
        isMaskInverted = maskInverted;
    }

    /**
     * Private, but the nested DeSerializer calls it while rebuilding a cookie from JSON.
     */
    private void setMaskFit(boolean maskFit) {
        isMaskFit = maskFit;
    }

    public void setMaskOpacity(int maskOpacity) {
        this.maskOpacity = maskOpacity;
    }

    public void setMaskScale(float scale) {
        maskScale = scale;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setSegmentationCookies(SegmentationCookies cookies) {
        this.segmentationCookies = cookies;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MaskAlgorithmCookie that = (MaskAlgorithmCookie) o;

        if (algorithmId != that.algorithmId) return false;
        if (maskId != that.maskId) return false;
        if (Float.compare(that.maskScale, maskScale) != 0) return false;
        if (Float.compare(that.offsetX, offsetX) != 0) return false;
        if (Float.compare(that.offsetY, offsetY) != 0) return false;
        if (isFlipV != that.isFlipV) return false;
        if (isFlipH != that.isFlipH) return false;
        if (isMaskInverted != that.isMaskInverted) return false;
        if (isMaskFit != that.isMaskFit) return false;
        if (maskOpacity != that.maskOpacity) return false;
        // Histories are compared through historiesEqual, so a cookie with no paths equals one with
        // a single path when every other field matches.
        if (!historiesEqual(undoHistory, that.undoHistory)) return false;
        if (!Objects.equals(customMaskPath, that.customMaskPath)) return false;
        if (!Objects.equals(this.segmentationCookies, that.segmentationCookies)) return false;

        // The attrs check is driven by this instance's type: int[]{1, 2} equals another int[]{1,
        // 2} even though the arrays are distinct objects, which plain Objects.equals would reject;
        // if the other side holds a different array type the result is false.
        if (attrs instanceof int[]) {
            if (!(that.attrs instanceof int[])) {
                return false;
            } else {
                return Arrays.equals((int[]) attrs, (int[]) that.attrs);
            }
        } else if (attrs instanceof int[][]) {
            if (!(that.attrs instanceof int[][])) {
                return false;
            } else {
                return Arrays.deepEquals((int[][]) attrs, (int[][]) that.attrs);
            }
        } else if (attrs instanceof float[]) {
            if (!(that.attrs instanceof float[])) {
                return false;
            } else {
                return Arrays.equals((float[]) attrs, (float[]) that.attrs);
            }
        } else {
            return Objects.equals(attrs, that.attrs);
        }
    }

    @Override
    public int hashCode() {
        // Histories of size 0 or 1 all hash alike, since equals treats empty and single-path
        // histories as equal.
        int result = undoHistory != null && undoHistory.size() > 1 ? undoHistory.hashCode() : 0;
        // Fields are folded in with the usual multiply-by-31 scheme, using the same array-content
        // hashing as equals so that equal cookies hash alike.
        result = 31 * result + algorithmId;
        result = 31 * result + maskId;
        if (attrs != null) {
            if (attrs instanceof int[]) {
                result = 31 * result + Arrays.hashCode((int[]) attrs);
            } else if (attrs instanceof int[][]) {
                result = 31 * result + Arrays.deepHashCode((int[][]) attrs);
            } else if (attrs instanceof float[]) {
                result = 31 * result + Arrays.hashCode((float[]) attrs);
            } else {
                result = 31 * result + attrs.hashCode();
            }
        } else {
            // A null attrs adds nothing but still shifts the accumulated value, keeping later
            // fields in the same positions.
            result = 31 * result;
        }
        // With != the value -0.0f counts as zero, so it hashes to 0 like +0.0f while equals still
        // tells them apart via Float.compare; unequal cookies may share a hash, which hashCode
        // allows.
        result = 31 * result + (maskScale != +0.0f ? Float.floatToIntBits(maskScale) : 0);
        result = 31 * result + (offsetX != +0.0f ? Float.floatToIntBits(offsetX) : 0);
        result = 31 * result + (offsetY != +0.0f ? Float.floatToIntBits(offsetY) : 0);
        result = 31 * result + (isFlipV ? 1 : 0);
        result = 31 * result + (isFlipH ? 1 : 0);
        result = 31 * result + (isMaskInverted ? 1 : 0);
        result = 31 * result + (isMaskFit ? 1 : 0);
        result = 31 * result + maskOpacity;
        result = 31 * result + (customMaskPath != null ? customMaskPath.hashCode() : 0);
        result = 31 * result + (this.segmentationCookies != null ? this.segmentationCookies.hashCode() : 0);
        return result;
    }

    // An empty history and a history with a single path are treated as equal
    private boolean historiesEqual(List<ColorSplashPath> undoHistory, List<ColorSplashPath> incomingUndoHistory) {
        // The size shortcut applies only when both lists are non-null; a null list equals only
        // another null list, so null against empty is unequal.
        if (undoHistory != null && incomingUndoHistory != null) {
            // Sizes 0 and 1 match whatever path the single entry holds, while sizes 1 and 1 fall
            // through to element-wise List.equals.
            if ((undoHistory.size() == 0 && incomingUndoHistory.size() == 1) ||
                    (undoHistory.size() == 1 && incomingUndoHistory.size() == 0)) {
                return true;
            }
        }
        return Objects.equals(undoHistory, incomingUndoHistory);
    }

    @Override
    public MaskAlgorithmCookie copy() {
        return new MaskAlgorithmCookie(this);
    }

    @Override
    @NonNull
    public String toString() {
        // Histories are reported only by size, and attrs are listed only when they are a float[];
        // other attrs types are left out.
        StringBuilder sb = new StringBuilder();
        sb.append("MaskAlgorithmCookie [");
        sb.append(" algorithmId: ").append(algorithmId);
        sb.append(" maskId: ").append(maskId);
        sb.append(" offsetX: ").append(offsetX);
        sb.append(" offsetY: ").append(offsetY);
        sb.append(" maskScale: ").append(maskScale);

        sb.append(" isMaskInverted: ").append(isMaskInverted);
        sb.append(" isFlipV: ").append(isFlipV);
        sb.append(" isFlipH: ").append(isFlipH);
        sb.append(" maskOpacity: ").append(maskOpacity);

        if (undoHistory != null) {
            sb.append(" history size: ").append(undoHistory.size());
        }

        if (attrs instanceof float[]) {
            float[] attrsValues = (float[]) attrs;
            for (int i = 0; i < attrsValues.length; i++) {
                // Locale.ENGLISH keeps a dot as the decimal separator on any device locale, and %f
                // prints six decimals, so 0.5 appears as "attrs 0 = 0.500000".
                sb.append(String.format(Locale.ENGLISH, " attrs %d = %f",  i, attrsValues[i]));
            }
        }

        sb.append(" ]");

        return sb.toString();
    }

    /**
     * Makes an independent cookie apart from attrs; the fixed-size arrays and b_histogram start
     * fresh rather than being taken from the source.
     */
    public MaskAlgorithmCookie(@NonNull MaskAlgorithmCookie c) {
        algorithmId = c.algorithmId;
        maskId = c.maskId;
        maskOpacity = c.maskOpacity;
        isFlipV = c.isFlipV;
        isFlipH = c.isFlipH;
        isMaskInverted = c.isMaskInverted;
        isMaskFit = c.isMaskFit;
        maskScale = c.maskScale;
        offsetX = c.offsetX;
        offsetY = c.offsetY;

        // The copy refers to the same attrs object as the source.
        attrs = c.attrs;

        if (c.segmentationCookies != null) {
            segmentationCookies = c.segmentationCookies.copy();
        }

        // The source's custom mask path is copied whenever it has one, so the copy matches it.
        if (c.customMaskPath != null) {
            customMaskPath = c.customMaskPath.copy();
        }

        // A null source history becomes an empty vector, so a copy never holds null histories.
        undoHistory = c.undoHistory != null ? CommonUtils.mapToCookieVector(c.undoHistory) : new Vector<>();
        redoHistory = c.redoHistory != null ? CommonUtils.mapToCookieVector(c.redoHistory) : new Vector<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(isFlipV ? (byte) 1 : (byte) 0);
        dest.writeByte(isFlipH ? (byte) 1 : (byte) 0);
        dest.writeByte(isMaskInverted ? (byte) 1 : (byte) 0);
        dest.writeByte(isMaskFit ? (byte) 1 : (byte) 0);

        dest.writeFloat(maskScale);
        dest.writeFloat(offsetX);
        dest.writeFloat(offsetY);

        dest.writeInt(algorithmId);
        dest.writeInt(maskId);
        dest.writeInt(maskOpacity);

        dest.writeParcelable(customMaskPath, flags);
        dest.writeParcelable(segmentationCookies, flags);

        // attrs is cast to Serializable, so a non-Serializable value throws ClassCastException
        // here, while null is accepted.
        dest.writeSerializable((Serializable) attrs);
        dest.writeSerializable(undoHistory);
        dest.writeSerializable(redoHistory);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    protected MaskAlgorithmCookie(Parcel in) {
        isFlipV = in.readByte() != 0;
        isFlipH = in.readByte() != 0;
        isMaskInverted = in.readByte() != 0;
        isMaskFit = in.readByte() != 0;

        maskScale = in.readFloat();

        offsetX = in.readFloat();
        offsetY = in.readFloat();
        algorithmId = in.readInt();
        maskId = in.readInt();
        maskOpacity = in.readInt();

        // Each parcelable is read with its own class loader so the concrete type can be rebuilt.
        customMaskPath = in.readParcelable(PhotoPath.class.getClassLoader());
        segmentationCookies = in.readParcelable(SegmentationCookies.class.getClassLoader());

        attrs = in.readSerializable();
        undoHistory = (Vector<ColorSplashPath>) in.readSerializable();
        // Null histories read from the parcel are replaced by empty vectors, matching the copy
        // constructor.
        if (undoHistory == null) {
            undoHistory = new Vector<>();
        }

        redoHistory = (Vector<ColorSplashPath>) in.readSerializable();
        if (redoHistory == null) {
            redoHistory = new Vector<>();
        }
    }

    /**
     * Required by Parcelable so the platform can rebuild cookies and arrays of them from a Parcel.
     */
    public static final Creator<MaskAlgorithmCookie> CREATOR = new Creator<MaskAlgorithmCookie>() {
        @Override
        public MaskAlgorithmCookie createFromParcel(Parcel source) {
            return new MaskAlgorithmCookie(source);
        }

        @Override
        public MaskAlgorithmCookie[] newArray(int size) {
            return new MaskAlgorithmCookie[size];
        }
    };

    /**
     * Acts as both Gson reader and writer for the cookie, so the key names below must stay the
     * same in both methods.
     */
    public static class DeSerializer implements JsonDeserializer<MaskAlgorithmCookie>, JsonSerializer<MaskAlgorithmCookie> {
        @Override
        public MaskAlgorithmCookie deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();

            Object attrs = null;
            // The stored class name tells the reader which type to rebuild attrs as.
            JsonElement classElement = jsonObject.get("class");
            if (classElement != null) {
                String className = classElement.getAsString();
                try {
                    // The class is loaded without running its static initializers; an unknown name
                    // is logged and attrs stays null.
                    Class<?> clazz = Class.forName(className, false, MaskAlgorithmCookie.class.getClassLoader());
                    // attrs is read only when the named class is Serializable; any other class
                    // leaves it null.
                    if (Serializable.class.isAssignableFrom(clazz)) {
                        attrs = context.deserialize(jsonObject.get("attrs"), clazz);
                    }
                } catch (ClassNotFoundException e) {
                    Logger.log(e);
                }
            }

            Vector<ColorSplashPath> vector = context.deserialize(jsonObject.get("vector"), new TypeToken<Vector<ColorSplashPath>>() {}.getType());
            int algorithmId = jsonObject.getAsJsonPrimitive("algorithmId").getAsInt();

            // fix algorithm parameter value
            if (algorithmId == 27) {
                float[] attrsValues = (float[]) attrs;
                // Only values above 1 are rescaled: 50 becomes (50 + 50) / 100 = 1.0 and 150
                // becomes 2.0, while 0.5 stays as it is; this step relies on attrs having come
                // back as a float[].
                if (attrsValues[0] > 1) {
                    attrsValues[0] = (attrsValues[0] + 50) / 100;
                }
            }

            int maskId = jsonObject.getAsJsonPrimitive("maskId").getAsInt();

            // The constructor may already set customMaskPath from maskId; a customMaskPath key in
            // the JSON replaces that value below.
            MaskAlgorithmCookie cookie = new MaskAlgorithmCookie(vector, algorithmId, maskId, attrs);

            // These keys must all be present, since getAsJsonPrimitive returns null for a missing
            // key and the call on it then fails.
            cookie.setFlipV(jsonObject.getAsJsonPrimitive("isFlipV").getAsBoolean());
            cookie.setFlipH(jsonObject.getAsJsonPrimitive("isFlipH").getAsBoolean());
            cookie.setMaskInverted(jsonObject.getAsJsonPrimitive("isMaskInverted").getAsBoolean());
            cookie.setMaskFit(jsonObject.getAsJsonPrimitive("isMaskFit").getAsBoolean());

            cookie.setMaskScale(jsonObject.getAsJsonPrimitive("maskScale").getAsFloat());
            cookie.setOffsetX(jsonObject.getAsJsonPrimitive("offsetX").getAsFloat());
            cookie.setOffsetY(jsonObject.getAsJsonPrimitive("offsetY").getAsFloat());

            cookie.setMaskOpacity(jsonObject.getAsJsonPrimitive("maskOpacity").getAsInt());

            // Optional keys: when absent, the value left by the constructor stays in place.
            if (jsonObject.has("customMaskPath")) {
                cookie.setCustomMaskPath(context.deserialize(jsonObject.get("customMaskPath"), PhotoPath.class));
            }

            if (jsonObject.has("segmentationCookies")) {
                cookie.setSegmentationCookies(context.deserialize(jsonObject.get("segmentationCookies"), SegmentationCookies.class));
            }

            return cookie;
        }

        @Override
        public JsonElement serialize(MaskAlgorithmCookie src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            // Only the undo history is written, under the key vector; redoHistory is not, so a
            // cookie read back from this JSON has no redo history.
            jsonObject.add("vector", context.serialize(src.undoHistory, new TypeToken<Vector<ColorSplashPath>>(){}.getType()));
            jsonObject.add("algorithmId", new JsonPrimitive(src.algorithmId));

            jsonObject.add("maskId", new JsonPrimitive(src.maskId));

            // getClass().getName() gives the form Class.forName accepts on the way back, for
            // example "[F" for a float[].
            jsonObject.add("class",  src.attrs != null ? new JsonPrimitive(src.attrs.getClass().getName()) : null);
            jsonObject.add("attrs", context.serialize(src.attrs));

            jsonObject.add("isFlipV", new JsonPrimitive(src.isFlipV));
            jsonObject.add("isFlipH", new JsonPrimitive(src.isFlipH));
            jsonObject.add("isMaskInverted", new JsonPrimitive(src.isMaskInverted));
            jsonObject.add("isMaskFit", new JsonPrimitive(src.isMaskFit));

            jsonObject.add("maskScale", new JsonPrimitive(src.maskScale));
            jsonObject.add("offsetX", new JsonPrimitive(src.offsetX));
            jsonObject.add("offsetY", new JsonPrimitive(src.offsetY));

            jsonObject.add("maskOpacity", new JsonPrimitive(src.maskOpacity));

            // Null optional values are left out entirely, matching the has() checks in
            // deserialize.
            if (src.customMaskPath != null) {
                jsonObject.add("customMaskPath", context.serialize(src.customMaskPath));
            }
            if (src.segmentationCookies != null) {
                jsonObject.add("segmentationCookies", context.serialize(src.segmentationCookies));
            }

            return jsonObject;
        }

    }
}
