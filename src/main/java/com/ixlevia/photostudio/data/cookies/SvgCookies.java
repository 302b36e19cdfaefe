/*
 * Holds the editable state of one sticker item: placement (offsets, centre, scale, angle, flips),
 * colour, alpha, texture and its transform, border, glow, shadow, blend index, mask, animation,
 * time interval and its source file, resource or uri. The same state moves through three formats:
 * JSON via toJson and readJson, Android Parcel via writeToParcel and the Parcel constructor, and
 * Java serialization. Each format carries a different subset of the fields. copy, copyFrom and
 * copyFields duplicate state between instances and look the texture path up again from textureId
 * through TextureRepository. The file location is kept both as one filePath and as a root folder
 * plus file names, and the split form is derived lazily from filePath when no names were set.
 */
package com.ixlevia.photostudio.data.cookies;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import app.context.StudioLib;

import com.ixlevia.clipstudio.data.Interval;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.TextureRepository;
import com.ixlevia.posters.data.style.AnimatedStyleItem;
import com.ixlevia.posters.ui.animation.Animation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality and hashing cover almost every field but leave out uuid and customTexturePath, so a
 * copy with a fresh uuid can still compare equal to its source.
 */
public class SvgCookies implements Copyable, Parcelable, Serializable, AnimatedStyleItem {
    /**
     * Fixes the Java serialization stream identity; changing it makes previously serialized
     * instances unreadable.
     */
    private static final long serialVersionUID = -92186203686566070L;

    /**
     * Read by the shadowSize initialiser each time an instance is created, so assigning a new
     * value changes the starting shadow size only for instances created afterwards; readJson and
     * the Parcel constructor overwrite that size anyway.
     */
    public static int defaultShadowSize = -50;

    private float topOffset;
    private float leftOffset;
    private float mScaleX;
    private float mScaleY;
    private float mAngle;
    private int newColor;
    private int alpha = 255;
    private int textureId = -1;
    public boolean isRotateRight;
    public boolean isRotateLeft;
    public boolean isFlipHorizontal;
    public boolean isFlipVertical;
    private int borderColor;
    private int borderSize;
    private int id;

    private String filePath;
    private String[] fileNames;
    private String fileRootPath;

    private int resId;
    private float mX;
    private float mY;
    /**
     * Starts at 1, and readJson also falls back to 1 when the key is missing.
     */
    private float diff = 1.0f;
    private int mGlowAlpha = -1;
    private float mGlowSize = -1;
    
    private int mGlowColor;

    // Older saves stored this flag under "isPng"
    @com.google.gson.annotations.SerializedName(value = "isImage", alternate = "isPng")
    public boolean isImage;
    public boolean isDecor;

    /**
     * Identity that travels with the item: copyFields copies it, JSON and parcels carry it, and
     * equals compares it, so copies share it. The int constructors assign a random one, and so
     * does readJson when the key is missing or malformed. The String constructor leaves it null if
     * parsing fails.
     */
    private UUID uniqueId;

    /**
     * Per-instance identity: the initialiser gives every new object a random value, copies made
     * through the copy constructor included, because copyFields never touches it. Only the parcel
     * round trip and setUuid carry a given value over. It is left out of JSON, equals and
     * hashCode.
     */
    private UUID uuid = UUID.randomUUID();

    private boolean hasShadow;
    private int shadowSize = defaultShadowSize;
    private int shadowAlpha = 255;
    private int shadowColor = 0xFF000000;

    private float shadowXRatio;

    private float shadowYRatio;

    private float textureScaleX = 1.0f;
    private float textureScaleY = 1.0f;

    private float textureTranslateX;
    private float textureTranslateY;

    private float previewPictRectWidth;
    private float previewPictRectHeight;

    /**
     * Carried by parcels and deep-copied by copyFields, but not written by toJson.
     */
    private MaskAlgorithmCookie maskAlgorithmCookie;

    /**
     * Starts at -1; copyFields and copyAppearanceFrom copy it and parcels carry it, but JSON does
     * not.
     */
    private int xfermodeIndex = -1;
    private Interval interval;

    private Animation animation;

    /**
     * Cached result of TextureRepository.getPhotoPath for textureId, refreshed by setTextureId and
     * copyFields; the parcel form carries the cached value itself.
     */
    private PhotoPath customTexturePath;

    /**
     * Transient, so Java serialization drops it, while JSON stores its string form and parcels
     * write it as a Parcelable.
     */
    private transient Uri uri;

    /**
     * Parses the text and fills fields through readJson. A JSONException from malformed text is
     * swallowed, which leaves every field at its initialiser, including a null uniqueId.
     */
    public SvgCookies(String json) {
        super();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            readJson(jsonObject);
        } catch (JSONException e) {}
    }

    public int getNewColor() {
        return newColor;
    }

    public void setGlowAlpha(int alpha) {
        this.mGlowAlpha = alpha;
    }

    public float getPreviewPictRectHeight() {
        return previewPictRectHeight;
    }

    public void setGlowColor(int color) {
        this.mGlowColor = color;
    }

    public float getPreviewPictRectWidth() {
        return previewPictRectWidth;
    }

    public int getResId() {
        return resId;
    }

    public void setGlowSize(float glowSize) {
        this.mGlowSize = glowSize;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public void setHasShadow(boolean hasShadow) {
        this.hasShadow = hasShadow;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public void setInterval(@Nullable Interval interval) {
        this.interval = interval;
    }

    public int getShadowAlpha() {
        return shadowAlpha;
    }

    public void setLeftOffset(float left) {
        this.leftOffset = left;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setNewColor(int newColor) {
        this.newColor = newColor;
    }

    public int getShadowSize() {
        return shadowSize;
    }

    public void setPreviewPictRectHeight(float previewPictRectHeight) {
        this.previewPictRectHeight = previewPictRectHeight;
    }

    public void setPreviewPictRectWidth(float previewPictRectWidth) {
        this.previewPictRectWidth = previewPictRectWidth;
    }

    public float getShadowXRatio() {
        return shadowXRatio;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public float getShadowYRatio() {
        return shadowYRatio;
    }

    public void setScaleX(float mScaleX) {
        this.mScaleX = mScaleX;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setScaleY(float mScaleY) {
        this.mScaleY = mScaleY;
    }

    public void setShadowAlpha(int shadowAlpha) {
        this.shadowAlpha = shadowAlpha;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public float getTextureScaleX() {
        return textureScaleX;
    }

    public void setShadowSize(int shadowSize) {
        this.shadowSize = shadowSize;
    }

    public float getTextureScaleY() {
        return textureScaleY;
    }

    public float getTextureTranslateX() {
        return textureTranslateX;
    }

    public void setShadowXRatio(float xRatio) {
        shadowXRatio = xRatio;
    }

    public void setShadowYRatio(float yRatio) {
        shadowYRatio = yRatio;
    }

    public float getTextureTranslateY() {
        return textureTranslateY;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public float getTopOffset() {
        return topOffset;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * Looks the path up again on every call so the cached customTexturePath matches the new id.
     */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
        customTexturePath = TextureRepository.getPhotoPath(textureId);
    }

    @Override
    public void setAnimation(@Nullable Animation animation) {
        this.animation = animation;
    }

    @Nullable
    public Uri getUri() {
        return uri;
    }

    public float getX() {
        return mX;
    }

    public void setTextureScaleX(float textureScaleX) {
        this.textureScaleX = textureScaleX;
    }

    public int getXfermodeIndex() {
        return xfermodeIndex;
    }

    public void setTextureScaleY(float textureScaleY) {
        this.textureScaleY = textureScaleY;
    }

    @Override
    @Nullable
    public Animation getAnimation() {
        return animation;
    }

    public float getY() {
        return mY;
    }

    public void setTextureTranslateX(float textureTranslateX) {
        this.textureTranslateX = textureTranslateX;
    }

    /**
     * Goes through the copy constructor, so the result has the same id and uniqueId as this item
     * but a fresh random uuid.
     */
    @Override
    public SvgCookies copy() {
        return new SvgCookies(this);
    }

    /**
     * Relies on getFileNames, so a filePath without explicit names is split first. It returns true
     * when any name contains the substring "screen": for example, ["bg_screen.svg"] gives true.
     * With no names it returns false.
     */
    public boolean hasScreenFileName() {
        final String[] fileNames = getFileNames();
        if (fileNames != null) {
            for (String fileName : fileNames) {
                if (fileName.contains("screen")) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setTextureTranslateY(float textureTranslateY) {
        this.textureTranslateY = textureTranslateY;
    }

    /**
     * Floats are compared with Float.compare, so +0.0 and -0.0 differ and NaN equals NaN.
     * Reference fields are compared null-safely. Calling getFileNames here may derive names from
     * filePath on either object as a side effect.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SvgCookies that = (SvgCookies) o;

        if (Float.compare(that.getTopOffset(), getTopOffset()) != 0) return false;
        if (Float.compare(that.getLeftOffset(), getLeftOffset()) != 0) return false;
        if (Float.compare(that.mScaleX, this.mScaleX) != 0) return false;
        if (Float.compare(that.mScaleY, this.mScaleY) != 0) return false;
        if (Float.compare(that.mAngle, this.mAngle) != 0) return false;
        if (getNewColor() != that.getNewColor()) return false;
        if (getTextureId() != that.getTextureId()) return false;
        if (getAlpha() != that.getAlpha()) return false;
        if (isRotateRight != that.isRotateRight) return false;
        if (isRotateLeft != that.isRotateLeft) return false;
        if (isFlipHorizontal() != that.isFlipHorizontal()) return false;
        if (isFlipVertical() != that.isFlipVertical()) return false;
        if (getBorderColor() != that.getBorderColor()) return false;
        if (getBorderSize() != that.getBorderSize()) return false;
        if (isImage != that.isImage) return false;
        if (isDecor != that.isDecor) return false;
        if (Float.compare(that.mX, this.mX) != 0) return false;
        if (Float.compare(that.mY, this.mY) != 0) return false;
        if (Float.compare(that.getDiff(), this.getDiff()) != 0) return false;
        if (mGlowAlpha != that.mGlowAlpha) return false;
        if (Float.compare(that.mGlowSize, this.mGlowSize) != 0) return false;
        if (mGlowColor != that.mGlowColor) return false;
        // Both null passes and exactly one null fails; otherwise Animation.equals decides, and the
        // interval check below follows the same pattern.
        if (this.animation != null && !animation.equals(that.animation) || this.animation == null && that.animation != null)
            return false;
        if (this.interval != null && !interval.equals(that.interval) || this.interval == null && that.interval != null)
            return false;
        if (getXfermodeIndex() != that.getXfermodeIndex()) return false;
        if (getResId() != that.getResId()) return false;
        if (getId() != that.getId()) return false;
        if (getFilePath() != null ? !getFilePath().equals(that.getFilePath()) : that.getFilePath() != null)
            return false;
        // Compares element by element; two null arrays count as equal.
        if (!Arrays.equals(getFileNames(), that.getFileNames())) return false;
        if (getFileRootPath() != null ? !getFileRootPath().equals(that.getFileRootPath()) : that.getFileRootPath() != null)
            return false;
        if (getUri() != null ? !getUri().equals(that.getUri()) : that.getUri() != null) return false;
        if (getUniqueId() != null ? !getUniqueId().equals(that.getUniqueId()) : that.getUniqueId() != null)
            return false;
        if (hasShadow != that.hasShadow) return false;
        if (shadowSize != that.shadowSize) return false;
        if (shadowAlpha != that.shadowAlpha) return false;
        if (shadowColor != that.shadowColor) return false;
        if (Float.compare(that.shadowXRatio, shadowXRatio) != 0) return false;
        if (Float.compare(that.shadowYRatio, shadowYRatio) != 0) return false;
        if (Float.compare(that.textureScaleX, textureScaleX) != 0) return false;
        if (Float.compare(that.textureScaleY, textureScaleY) != 0) return false;
        if (Float.compare(that.textureTranslateX, textureTranslateX) != 0) return false;
        if (Float.compare(that.textureTranslateY, textureTranslateY) != 0) return false;
        if (Float.compare(that.previewPictRectWidth, previewPictRectWidth) != 0) return false;
        if (Float.compare(that.previewPictRectHeight, previewPictRectHeight) != 0) return false;
        // The last check returns directly: the mask cookies are compared with equals, or both must
        // be null.
        if (getMaskAlgorithmCookie() != null) return getMaskAlgorithmCookie().equals(that.getMaskAlgorithmCookie());
        else return that.getMaskAlgorithmCookie() == null;
    }

    /**
     * Copies everything copyFields handles, position included.
     */
    public void copyFrom(SvgCookies vr) {
        copyFields(vr, false);
    }

    public boolean getHasShadow() {
        return hasShadow;
    }

    public void setTopOffset(float top) {
        this.topOffset = top;
    }

    /**
     * Overwrites this item's state with vr's. Passing skipPosition as true keeps offsets, scale,
     * angle and centre, so only the look and the source change. id and uuid are never touched.
     * Animation and uri are shared by reference, while interval and mask cookie get their own
     * copies.
     */
    public void copyFields(SvgCookies vr, boolean skipPosition) {
        if (!skipPosition) {
            topOffset = vr.getTopOffset();
            leftOffset = vr.getLeftOffset();
            mScaleX = vr.getScaleX();
            mScaleY = vr.getScaleY();
            mAngle = vr.getAngle();
            mX = vr.getX();
            mY = vr.getY();
        }
        newColor = vr.getNewColor();
        textureId = vr.getTextureId();
        alpha = vr.getAlpha();
        isRotateRight = vr.isRotateRight;
        isRotateLeft = vr.isRotateLeft;
        borderColor = vr.getBorderColor();
        borderSize = vr.getBorderSize();
        isImage = vr.isImage;
        isDecor = vr.isDecor;
        uri = vr.getUri();
        resId = vr.getResId();
        diff = vr.getDiff();
        mGlowAlpha = vr.getGlowAlpha();
        mGlowSize = vr.getGlowSize();
        mGlowColor = vr.getGlowColor();
        uniqueId = vr.getUniqueId();
        animation = vr.animation;
        // When vr has no interval, the current interval is kept rather than cleared.
        if (vr.interval != null) {
            interval = vr.interval.copy();
        }
        isFlipHorizontal = vr.isFlipHorizontal();
        isFlipVertical = vr.isFlipVertical();
        hasShadow = vr.getHasShadow();
        shadowSize = vr.getShadowSize();
        shadowAlpha = vr.getShadowAlpha();
        shadowColor = vr.getShadowColor();
        shadowXRatio = vr.getShadowXRatio();
        shadowYRatio = vr.getShadowYRatio();
        textureScaleX = vr.getTextureScaleX();
        textureScaleY = vr.getTextureScaleY();
        textureTranslateX = vr.getTextureTranslateX();
        textureTranslateY = vr.getTextureTranslateY();
        previewPictRectWidth = vr.getPreviewPictRectWidth();
        previewPictRectHeight = vr.getPreviewPictRectHeight();
        // Copied through the MaskAlgorithmCookie copy constructor; a null source mask leaves the
        // current one in place.
        if (vr.getMaskAlgorithmCookie() != null) {
            this.maskAlgorithmCookie = new MaskAlgorithmCookie(vr.getMaskAlgorithmCookie());
        }
        // Looked up again from the copied textureId rather than taken from vr.
        customTexturePath = TextureRepository.getPhotoPath(textureId);
        xfermodeIndex = vr.getXfermodeIndex();
        // Names are set before vr's root path is read, because vr.getFileNames() may derive
        // vr.fileRootPath from vr.filePath as a side effect. setFilePath then splits filePath only
        // if no names came across.
        setFileNames(vr.getFileNames());
        setFileRootPath(vr.getFileRootPath());
        setFilePath(vr.getFilePath());
    }

    public void setUniqueId(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Copies only colour, texture id, alpha, border, glow and blend index. Position, flips,
     * shadow, texture transform, files and identity stay as they are.
     */
    public void copyAppearanceFrom(SvgCookies vr) {
        newColor = vr.getNewColor();
        textureId = vr.getTextureId();
        alpha = vr.getAlpha();
        borderColor = vr.getBorderColor();
        borderSize = vr.getBorderSize();
        mGlowAlpha = vr.getGlowAlpha();
        mGlowSize = vr.getGlowSize();
        mGlowColor = vr.getGlowColor();
        xfermodeIndex = vr.getXfermodeIndex();
    }

    /**
     * Adds to the current angle without wrapping, so 350 plus 20 gives 370.
     */
    public void rotate(float angle) {
        this.mAngle += angle;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Hashes the same fields equals compares. The != +0.0f test maps both +0.0 and -0.0 to 0,
     * which stays consistent because equals already treats them as different. Changing any hashed
     * field changes the result, so an instance held in a hash-based collection must not be
     * mutated.
     */
    @Override
    public int hashCode() {
        int result = getTopOffset() != +0.0f ? Float.floatToIntBits(getTopOffset()) : 0;
        result = 31 * result + (getLeftOffset() != +0.0f ? Float.floatToIntBits(getLeftOffset()) : 0);
        result = 31 * result + (mScaleX != +0.0f ? Float.floatToIntBits(mScaleX) : 0);
        result = 31 * result + (mScaleY != +0.0f ? Float.floatToIntBits(mScaleY) : 0);
        result = 31 * result + (mAngle != +0.0f ? Float.floatToIntBits(mAngle) : 0);
        result = 31 * result + getNewColor();
        result = 31 * result + getTextureId();
        result = 31 * result + getAlpha();
        result = 31 * result + (isRotateRight ? 1 : 0);
        result = 31 * result + (isRotateLeft ? 1 : 0);
        result = 31 * result + (isFlipHorizontal() ? 1 : 0);
        result = 31 * result + (isFlipVertical() ? 1 : 0);
        result = 31 * result + getBorderColor();
        result = 31 * result + getBorderSize();
        result = 31 * result + (isImage ? 1 : 0);
        result = 31 * result + (isDecor ? 1 : 0);
        result = 31 * result + (mX != +0.0f ? Float.floatToIntBits(mX) : 0);
        result = 31 * result + (mY != +0.0f ? Float.floatToIntBits(mY) : 0);
        result = 31 * result + (getDiff() != +0.0f ? Float.floatToIntBits(getDiff()) : 0);
        result = 31 * result + mGlowAlpha;
        result = 31 * result + (mGlowSize != +0.0f ? Float.floatToIntBits(mGlowSize) : 0);
        result = 31 * result + mGlowColor;
        result = 31 * result + (animation != null ? animation.hashCode() : 0);
        result = 31 * result + (interval != null ? interval.hashCode() : 0);
        result = 31 * result + getXfermodeIndex();
        result = 31 * result + getResId();
        result = 31 * result + getId();
        result = 31 * result + (getFilePath() != null ? getFilePath().hashCode() : 0);
        result = 31 * result + (getUri() != null ? getUri().hashCode() : 0);
        result = 31 * result + (getUniqueId() != null ? getUniqueId().hashCode() : 0);
        result = 31 * result + (hasShadow ? 1 : 0);
        result = 31 * result + shadowSize;
        result = 31 * result + shadowAlpha;
        result = 31 * result + shadowColor;
        result = 31 * result + (shadowXRatio != +0.0f ? Float.floatToIntBits(shadowXRatio) : 0);
        result = 31 * result + (shadowYRatio != +0.0f ? Float.floatToIntBits(shadowYRatio) : 0);
        result = 31 * result + (textureScaleX != +0.0f ? Float.floatToIntBits(textureScaleX) : 0);
        result = 31 * result + (textureScaleY != +0.0f ? Float.floatToIntBits(textureScaleY) : 0);
        result = 31 * result + (textureTranslateX != +0.0f ? Float.floatToIntBits(textureTranslateX) : 0);
        result = 31 * result + (textureTranslateY != +0.0f ? Float.floatToIntBits(textureTranslateY) : 0);
        result = 31 * result + (previewPictRectWidth != +0.0f ? Float.floatToIntBits(previewPictRectWidth) : 0);
        result = 31 * result + (previewPictRectHeight != +0.0f ? Float.floatToIntBits(previewPictRectHeight) : 0);
        result = 31 * result + (getMaskAlgorithmCookie() != null ? getMaskAlgorithmCookie().hashCode() : 0);
        result = 31 * result + (getFileNames() != null ? Arrays.hashCode(getFileNames()) : 0);
        result = 31 * result + (getFileRootPath() != null ? getFileRootPath().hashCode() : 0);
        return result;
    }

    public void toggleFlipHorizontal() {
        isFlipHorizontal = !isFlipHorizontal;
    }

    public boolean isFlipHorizontal() {
        return isFlipHorizontal;
    }

    public void setX(float x) {
        this.mX = x;
    }

    public void toggleFlipVertical() {
        isFlipVertical = !isFlipVertical;
    }

    public boolean isFlipVertical() {
        return isFlipVertical;
    }

    public void setY(float y) {
        this.mY = y;
    }

    public int getAlpha() {
        return alpha;
    }

    /**
     * Writes a flat object tagged with cookie_type "sticker", using the same keys readJson reads.
     * Mask, animation, interval, xfermodeIndex, fileNames, fileRootPath, uuid and
     * customTexturePath are not written; after reading, file names are derived from filePath
     * again. JSONObject.put rejects NaN or infinite numbers with a JSONException, which is
     * swallowed, so the returned object then holds only the keys written before that field.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cookie_type", "sticker");
            jsonObject.put("topOffset", topOffset);
            jsonObject.put("leftOffset", leftOffset);
            jsonObject.put("mScaleX", mScaleX);
            jsonObject.put("mScaleY", mScaleY);
            jsonObject.put("mAngle", mAngle);
            jsonObject.put("newColor", newColor);
            jsonObject.put("textureId", textureId);
            jsonObject.put("alpha", alpha);
            jsonObject.put("isRotateRight", isRotateRight);
            jsonObject.put("isRotateLeft", isRotateLeft);
            jsonObject.put("isFlipHorizontal", isFlipHorizontal);
            jsonObject.put("isFlipVertical", isFlipVertical);
            jsonObject.put("borderColor", borderColor);
            jsonObject.put("borderSize", borderSize);
            jsonObject.put("filePath", filePath);
            jsonObject.put("resId", resId);
            jsonObject.put("id", id);
            jsonObject.put("mX", mX);
            jsonObject.put("mY", mY);
            jsonObject.put("mGlowAlpha", mGlowAlpha);
            jsonObject.put("mGlowSize", mGlowSize);
            // uri and uniqueId go in as objects; a null value removes the key, and JSONObject
            // renders a non-null value through toString, the form readJson parses back.
            jsonObject.put("uri", uri);
            jsonObject.put("mGlowColor", mGlowColor);
            jsonObject.put("isImage", isImage);
            jsonObject.put("isDecor", isDecor);
            jsonObject.put("diff", diff);
            jsonObject.put("uniqueId", uniqueId);
            jsonObject.put("hasShadow", hasShadow);
            jsonObject.put("shadowSize", shadowSize);
            jsonObject.put("shadowAlpha", shadowAlpha);
            jsonObject.put("shadowColor", shadowColor);
            jsonObject.put("shadowXRatio", shadowXRatio);
            jsonObject.put("shadowYRatio", shadowYRatio);
            jsonObject.put("textureScaleX", textureScaleX);
            jsonObject.put("textureScaleY", textureScaleY);
            jsonObject.put("textureTranslateX", textureTranslateX);
            jsonObject.put("textureTranslateY", textureTranslateY);
            jsonObject.put("previewPictRectWidth", previewPictRectWidth);
            jsonObject.put("previewPictRectHeight", previewPictRectHeight);
        } catch (JSONException e) {}
        return jsonObject;
    }

    public float getAngle() {
        return mAngle;
    }

    /**
     * Every key is optional. Missing numbers fall back to the given default or to 0, and missing
     * booleans to false. Unlike the Parcel reader, it leaves mask, animation, interval,
     * xfermodeIndex, uuid and fileNames alone, so those keep whatever the instance already held.
     */
    public void readJson(JSONObject js) {
        topOffset = (float) js.optDouble("topOffset", 0d);
        leftOffset = (float) js.optDouble("leftOffset", 0d);
        mScaleX = (float) js.optDouble("mScaleX", 1f);
        mScaleY = (float) js.optDouble("mScaleY", 1f);
        mAngle = (float) js.optDouble("mAngle", 0d);
        newColor = js.optInt("newColor");
        textureId = js.optInt("textureId");
        alpha = js.optInt("alpha");
        isRotateRight = js.optBoolean("isRotateRight");
        isRotateLeft = js.optBoolean("isRotateLeft");
        isFlipHorizontal = js.optBoolean("isFlipHorizontal");
        isFlipVertical = js.optBoolean("isFlipVertical");
        borderColor = js.optInt("borderColor");
        borderSize = js.optInt("borderSize");
        // A missing path becomes empty rather than null, and getFileNames and setFilePath treat an
        // empty path as no file.
        filePath = js.optString("filePath", "");
        resId = js.optInt("resId");
        id = js.optInt("id");
        mX = (float) js.optDouble("mX", 0f);
        mY = (float) js.optDouble("mY", 0f);
        mGlowAlpha = js.optInt("mGlowAlpha");
        mGlowSize = (float) js.optDouble("mGlowSize", 0f);
        String uriString = js.optString("uri", "");
        // An empty string, including a missing key, gives a null uri, which matches toJson leaving
        // out a null uri.
        uri = !uriString.isEmpty() ? Uri.parse(uriString) : null;
        mGlowColor = js.optInt("mGlowColor");
        // The isPng key wins when both keys are present; when neither is present, isImage keeps
        // its current value.
        if (js.has("isPng")) {
            isImage = js.optBoolean("isPng");
        }
        else if (js.has("isImage")) {
            isImage = js.optBoolean("isImage");
        }
        isDecor = js.optBoolean("isDecor");
        diff = (float) js.optDouble("diff", 1.0d);
        // optString returns an empty string for a missing key, and UUID.fromString rejects it with
        // IllegalArgumentException, so a missing or malformed id becomes a random one.
        try {
            uniqueId = UUID.fromString(js.optString("uniqueId"));
        }
        catch (IllegalArgumentException ex) {
            uniqueId = UUID.randomUUID();
        }

        hasShadow = js.optBoolean("hasShadow");
        shadowSize = js.optInt("shadowSize");
        shadowAlpha = js.optInt("shadowAlpha");
        // Defaults to the same opaque black as the field initialiser.
        shadowColor = js.optInt("shadowColor", 0xFF000000);
        shadowXRatio = (float) js.optDouble("shadowXRatio", 0f);
        shadowYRatio = (float) js.optDouble("shadowYRatio", 0f);
        textureScaleX = (float) js.optDouble("textureScaleX", 0f);
        textureScaleY = (float) js.optDouble("textureScaleY", 0f);
        textureTranslateX = (float) js.optDouble("textureTranslateX", 0f);
        textureTranslateY = (float) js.optDouble("textureTranslateY", 0f);
        previewPictRectWidth = (float) js.optDouble("previewPictRectWidth", 0f);
        previewPictRectHeight = (float) js.optDouble("previewPictRectHeight", 0f);
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getBorderSize() {
        return borderSize;
    }

    public void setAngle(float angle) {
        this.mAngle = angle;
    }

    public float getDiff() {
        return diff;
    }

    public void setBorder(int color, int size) {
        borderColor = color;
        borderSize = size;
    }

    /**
     * Lazily splits filePath at its last '/' when no names are set, and stores both results, so
     * this getter also sets fileRootPath. For "packs/shapes/star.svg" it gives root
     * "packs/shapes/" and names ["star.svg"]. A non-empty path must contain '/', because
     * lastIndexOf otherwise returns -1 and substring(0, -1) throws. A null or empty path returns
     * null.
     */
    public String[] getFileNames() {
        if (fileNames == null) {
            if (filePath != null && !filePath.isEmpty()) {
                fileRootPath = filePath.substring(0, filePath.lastIndexOf("/")) + "/";
                fileNames = new String[]{filePath.substring(filePath.lastIndexOf("/") + 1)};
            }
        }
        return fileNames;
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
    }

    public String getFilePath() {
        return filePath;
    }

    @Nullable
    public String getFileRootPath() {
        return fileRootPath;
    }

    public int getGlowAlpha() {
        return mGlowAlpha;
    }

    public void setBorderSize(int borderSize) {
        this.borderSize = borderSize;
    }

    public int getGlowColor() {
        return mGlowColor;
    }

    public void setDiff(float diff) {
        this.diff = diff;
    }

    /**
     * Passing null lets getFileNames or setFilePath derive the names from filePath again.
     */
    public void setFileNames(@Nullable String[] fileNames) {
        this.fileNames = fileNames;
    }

    public float getGlowSize() {
        return mGlowSize;
    }

    /**
     * Splits the new path into root and name only when no names are set yet. If names already
     * exist, they and the root are kept while filePath changes.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
        if (fileNames == null && filePath != null && !filePath.isEmpty()) {
            fileRootPath = filePath.substring(0, filePath.lastIndexOf("/")) + "/";
            fileNames = new String[] { filePath.substring(filePath.lastIndexOf("/") + 1) };
        }
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is a fixed protocol that the Parcel constructor mirrors: a field added,
     * removed or moved here must change there in the same place, or every later read is
     * misaligned. Booleans go as single bytes of 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.topOffset);
        dest.writeFloat(this.leftOffset);
        dest.writeFloat(this.mScaleX);
        dest.writeFloat(this.mScaleY);
        dest.writeFloat(this.mAngle);
        dest.writeInt(this.newColor);
        dest.writeInt(this.textureId);
        dest.writeInt(this.alpha);
        dest.writeByte((byte) (this.isRotateRight ? 1 : 0));
        dest.writeByte((byte) (this.isRotateLeft ? 1 : 0));
        dest.writeByte((byte) (this.isFlipHorizontal ? 1 : 0));
        dest.writeByte((byte) (this.isFlipVertical ? 1 : 0));
        dest.writeInt(this.borderColor);
        dest.writeInt(this.borderSize);
        dest.writeString(this.filePath);
        dest.writeInt(this.resId);
        dest.writeInt(this.id);
        dest.writeFloat(this.mX);
        dest.writeFloat(this.mY);
        dest.writeInt(this.mGlowAlpha);
        dest.writeFloat(this.mGlowSize);
        // Written as a nullable Parcelable; the reader needs a class loader to rebuild it.
        dest.writeParcelable(this.uri, flags);
        dest.writeInt(this.mGlowColor);
        dest.writeByte((byte) (this.isImage ? 1 : 0));
        dest.writeByte((byte) (this.isDecor ? 1 : 0));
        dest.writeFloat(this.diff);
        dest.writeParcelable(this.maskAlgorithmCookie, flags);
        dest.writeInt(this.xfermodeIndex);
        // Both identities travel, so a parcel round trip keeps uuid, unlike copy().
        dest.writeSerializable(uniqueId);
        dest.writeSerializable(uuid);
        dest.writeParcelable(animation, flags);
        dest.writeParcelable(interval, flags);
        dest.writeByte((byte) (hasShadow ? 1 : 0));
        dest.writeInt(shadowSize);
        dest.writeInt(shadowAlpha);
        dest.writeFloat(shadowXRatio);
        dest.writeFloat(shadowYRatio);
        dest.writeFloat(textureScaleX);
        dest.writeFloat(textureScaleY);
        dest.writeFloat(textureTranslateX);
        dest.writeFloat(textureTranslateY);
        dest.writeFloat(previewPictRectWidth);
        dest.writeFloat(previewPictRectHeight);
        // The cached texture path travels as it is, instead of being looked up again on read.
        dest.writeParcelable(customTexturePath, flags);
        dest.writeInt(shadowColor);
        dest.writeString(fileRootPath);
        // A count goes before the array, and null and empty arrays both write 0. The reader then
        // leaves fileNames null so it can later be derived from filePath. For example, ["a.svg",
        // "b.svg"] writes 2 followed by the array.
        if (fileNames != null && fileNames.length > 0) {
            dest.writeInt(fileNames.length);
            dest.writeStringArray(fileNames);
        } else {
            dest.writeInt(0);
        }
    }

    @Nullable
    public Interval getInterval() {
        return interval;
    }

    public void setFileRootPath(@Nullable String fileRootPath) {
        this.fileRootPath = fileRootPath;
    }

    public float getLeftOffset() {
        return leftOffset;
    }

    public void setFlipHorizontal(boolean isFlipHorizontal) {
        this.isFlipHorizontal = isFlipHorizontal;
    }

    public MaskAlgorithmCookie getMaskAlgorithmCookie() {
        return maskAlgorithmCookie;
    }

    public void setFlipVertical(boolean isFlipVertical) {
        this.isFlipVertical = isFlipVertical;
    }

    /**
     * Used by Parcel's readParcelable family to rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<SvgCookies> CREATOR = new Parcelable.Creator<SvgCookies>() {
        @Override
        public SvgCookies createFromParcel(Parcel source) {
            return new SvgCookies(source);
        }

        @Override
        public SvgCookies[] newArray(int size) {
            return new SvgCookies[size];
        }
    };

    /**
     * Like the String constructor but without parsing; fields that readJson does not set keep
     * their initialisers.
     */
    public SvgCookies(JSONObject js) {
        super();
        readJson(js);
    }

    /**
     * copyFields never copies id, so it is copied here first; uuid keeps the fresh random value
     * from its initialiser.
     */
    public SvgCookies(SvgCookies vr) {
        id = vr.getId();
        copyFrom(vr);
    }

    /**
     * Builds a new item with scale 1, zero angle and offsets, no flips and a random uniqueId.
     * Other fields keep their initialisers, such as alpha 255, textureId -1, a null
     * customTexturePath and shadowSize from defaultShadowSize.
     */
    public SvgCookies(int id) {
        super();
        mAngle = 0f;
        mScaleX = 1f;
        mScaleY = 1f;
        topOffset = 0f;
        leftOffset = 0f;
        newColor = 0;
        isFlipHorizontal = false;
        isFlipVertical =  false;
        this.id = id;
        uniqueId = UUID.randomUUID();
    }

    /**
     * Uses one colour for both the fill and the glow.
     */
    public SvgCookies(int id, int color) {
        this(id);
        newColor = color;
        mGlowColor = color;
    }

    /**
     * The uuid initialiser runs first but is replaced by the stored value, so an instance restored
     * from a parcel keeps the sender's uuid.
     */
    public SvgCookies(Parcel source) {
        super();
        topOffset = source.readFloat();
        leftOffset = source.readFloat();
        mScaleX = source.readFloat();
        mScaleY = source.readFloat();
        mAngle = source.readFloat();
        newColor = source.readInt();
        textureId = source.readInt();
        alpha = source.readInt();
        isRotateRight = source.readByte() == 1;
        isRotateLeft = source.readByte() == 1;
        isFlipHorizontal = source.readByte() == 1;
        isFlipVertical = source.readByte() == 1;
        borderColor = source.readInt();
        borderSize = source.readInt();
        filePath = source.readString();
        resId = source.readInt();
        id = source.readInt();
        mX = source.readFloat();
        mY = source.readFloat();
        mGlowAlpha = source.readInt();
        mGlowSize = source.readFloat();
        // Uri needs a class loader, taken here from the app context through StudioLib, so reading
        // a parcel depends on StudioLib.getAppContext() returning a context.
        uri = source.readParcelable(StudioLib.getAppContext().getClassLoader());
        mGlowColor = source.readInt();
        isImage = source.readByte() == 1;
        isDecor = source.readByte() == 1;
        diff = source.readFloat();
        this.maskAlgorithmCookie = source.readParcelable(MaskAlgorithmCookie.class.getClassLoader());
        this.xfermodeIndex = source.readInt();
        uniqueId = (UUID) source.readSerializable();
        uuid = (UUID) source.readSerializable();
        animation = source.readParcelable(Animation.class.getClassLoader());
        interval = source.readParcelable(Interval.class.getClassLoader());
        hasShadow = source.readByte() == 1;
        shadowSize = source.readInt();
        shadowAlpha = source.readInt();
        shadowXRatio = source.readFloat();
        shadowYRatio = source.readFloat();
        textureScaleX = source.readFloat();
        textureScaleY = source.readFloat();
        textureTranslateX = source.readFloat();
        textureTranslateY = source.readFloat();
        previewPictRectWidth = source.readFloat();
        previewPictRectHeight = source.readFloat();
        customTexturePath = source.readParcelable(PhotoPath.class.getClassLoader());
        shadowColor = source.readInt();
        fileRootPath = source.readString();
        // Mirrors the count written last. A count of 0 leaves fileNames null; otherwise an array
        // of that size is allocated and filled by readStringArray, which expects the stored length
        // to match.
        int size = source.readInt();
        if (size > 0) {
            String[] fileNames = new String[size];
            source.readStringArray(fileNames);
            this.fileNames = fileNames;
        }
    }
}
