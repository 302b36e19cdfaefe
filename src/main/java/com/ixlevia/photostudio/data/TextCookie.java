/*
 * Holds the settings of one text item (its text, font, placement, fill, border, glow, shadow,
 * background shape, bubble, mask, mirror, path and animation) and moves that state between
 * instances and formats. copyFields, reached through copyFrom, the copy constructor and copy,
 * duplicates nearly all of it, while copyStyleFrom and copyWithId carry only the look and leave
 * text and placement alone. equals checks layout values and then delegates to isSameStyle, which
 * isSameLayout also reuses. writeToParcel and the Parcel constructor write and read the same
 * fields in one fixed order, so the two must always change together. The nested StyleSerializer
 * writes only the non-default style groups to Gson JSON and reads them back with matching defaults
 * and older m-prefixed keys, while toJson serializes the whole object through the shared
 * PosterGson instance.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixlevia.clipstudio.data.Interval;
import com.ixlevia.photostudio.data.cookies.Copyable;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.TextEditorMagicTemplate;
import com.ixlevia.photostudio.utils.TextureRepository;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;
import com.ixlevia.photostudio.visual.components.TextPathDetails;
import com.ixlevia.posters.data.cookie.BaseTextCookie;
import com.ixlevia.posters.data.style.AnimatedStyleItem;
import com.ixlevia.posters.ui.animation.Animation;
import com.ixlevia.posters.ui.layer.BaseTextComponent;
import com.ixlevia.posters.utils.ColorUtils;

import com.google.gson.annotations.SerializedName;
import app.context.StudioLib;
import app.serialization.PosterGson;

import java.util.Objects;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseTextCookie, from which it inherits the text and fontId fields used throughout. The
 * interfaces let the same object travel in Android parcels, Java serialization streams and Gson,
 * and expose its animation and copy operations.
 */
public class TextCookie extends BaseTextCookie implements Parcelable, Serializable, AnimatedStyleItem, Copyable {
    /**
     * Java serialization compares this value with the one stored in a stream; changing it makes
     * previously written objects fail to read with InvalidClassException.
     */
    private static final long serialVersionUID = 4609156810817053209L;

    /**
     * Largest gap at which equals still treats textLeft and textTop as equal. Because equality on
     * these two is approximate, hashCode leaves them out, so cookies whose offsets differ slightly
     * still hash alike.
     */
    private static final float MIN_TEXT_OFFSET_DIFF = 0.0001f;

    /**
     * A value of -1 means no texture. serialize treats any id of 0 or more as the active fill and
     * then writes neither the gradient nor the plain color.
     */
    private int textureId = -1;
    private int textureAlpha = 255;
    /**
     * -1 means no gradient; in style JSON a gradient is written only when no texture is set, and
     * it is read back with alpha 255 when gradientAlpha is missing.
     */
    private int gradientId = -1;
    private int gradientAlpha = 255;
    /**
     * Alpha of the plain fill color. Style JSON omits it at 255, and deserialize restores 255 when
     * the member is missing, so that value survives a round trip without being written.
     */
    private int colorAlpha = 255;

    /**
     * Gson writes this member as shadowRadius and, when reading, also accepts mShadowRadius; every
     * field below annotated with an alternate name follows the same pattern, so JSON using the
     * older m-prefixed names still loads.
     */
    @SerializedName(value = "shadowRadius", alternate = "mShadowRadius")
    private int shadowRadius = 0;
    @SerializedName(value = "shadowAlpha", alternate = "mShadowAlpha")
    private int shadowAlpha = 255;
    /**
     * Both ratios default to 0. The style serializer writes each only when nonzero, and only
     * inside the shadow group, which exists only when shadowRadius is nonzero.
     */
    private float shadowXRatio = 0;
    private float shadowYRatio = 0;

    /**
     * fontSize, rotateAngle, width, height, cx and cy take part in equals with exact Float.compare
     * checks. copyFields with skipLayout true keeps this object's rotateAngle, width, height, cx
     * and cy, but fontSize is always copied.
     */
    private float fontSize;
    private float rotateAngle;
    private float width;
    private float height;
    private float cx;
    private float cy;
    /**
     * Starts at 1. isSameStyle compares it, while copyFields groups it with the layout values that
     * skipLayout leaves untouched.
     */
    private float scaleX = 1f;
    private int linesCount;
    /**
     * Bitmap size, set through setters or the long constructors and carried by copies and parcels;
     * neither equals nor hashCode looks at it.
     */
    private int bmpWidth;
    private int bmpHeight;
    /**
     * Not part of equals; isSameLayout uses it as a second way for two fixed-width cookies to
     * match when their widths differ.
     */
    private float maxLineWidth;
    /**
     * The starting fill color comes from the remote config entry passed through
     * ColorUtils.withAlpha with 255. Initializers run on every construction path, including the
     * copy and parcel constructors, so the remote config is queried even when the value is
     * overwritten right after.
     */
    private int color = ColorUtils.withAlpha(StudioLib.getRemoteConfig().getColor("TEXT_EDITOR_FILL_COLOR"), 255);
    /**
     * Defaults to 0, unlike lineSpacingMultiplier which defaults to 1; getLetterSpacing returns
     * this value as is.
     */
    @SerializedName(value = "letterSpacingMultiplier", alternate = "mLetterSpacingMultiplier")
    private float letterSpacingMultiplier = 0f;

    /**
     * A border size of 0 makes serialize skip the whole border group; create and createStyled
     * start from BaseTextComponent.fromSpacingUnits(20) instead.
     */
    private float borderSize;
    private int borderColor = ColorUtils.withAlpha(StudioLib.getRemoteConfig().getColor("TEXT_EDITOR_BORDER_COLOR"), 255);
    private int borderColorAlpha = 255;
    /**
     * -1 means no border texture. setBorderTextureId also refreshes customBorderTexturePath from
     * TextureRepository; copyFields, copyBorderFrom and the parcel constructor assign the id and
     * path as they find them instead.
     */
    private int borderTextureId = -1;
    /**
     * Stored as a String so parcels and JSON can carry it; setTextureBorderUri converts a Uri with
     * toString and stores null for null.
     */
    private String textureBorderUri;
    private int borderGradientId = -1;

    /**
     * A glow size of 0 makes serialize skip glow entirely, including its color and alpha.
     */
    @SerializedName(value = "glowSize", alternate = "mGlowSize")
    private float glowSize;
    /**
     * glowAlpha has no initializer, so a new cookie starts at 0; deserialize uses 100 when a glow
     * is present without glowAlpha, matching serialize, which omits 100.
     */
    @SerializedName(value = "glowAlpha", alternate = "mGlowAlpha")
    private int glowAlpha;
    @SerializedName(value = "glowColor", alternate = "mGlowColor")
    private int glowColor;

    /**
     * Defaults to centered text; getAlignment turns this into an int through the enum ordinal.
     */
    private Layout.Alignment fontAlign = Layout.Alignment.ALIGN_CENTER;

    /**
     * NONE means no background shape: serialize writes the background group only for other values,
     * and deserialize sets NONE when the shape member is missing or any background read fails.
     */
    @SerializedName(value = "shapeType", alternate = "mShapeType")
    private DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.NONE;
    @SerializedName(value = "drawType", alternate = "mDrawType")
    private DrawFigureBgHelper.DrawType drawType = DrawFigureBgHelper.DrawType.COLOR;
    /**
     * -1 means no background texture; setBackgroundTextureId keeps customBGTexturePath in step
     * with it.
     */
    @SerializedName(value = "backgroundTextureId", alternate = "mBackgroundTextureId")
    private int backgroundTextureId = -1;
    private String backgroundUri;
    @SerializedName(value = "backgroundBlurRadius", alternate = "mBackgroundBlurRadius")
    private int backgroundBlurRadius = 0;
    @SerializedName(value = "backgroundColor", alternate = "mBackgroundColor")
    private int backgroundColor = 0;
    @SerializedName(value = "backgroundOpacity", alternate = "mBackgroundOpacity")
    private int backgroundOpacity = 255;
    /**
     * Used as is when style JSON has a background shape but no thickness member.
     */
    @SerializedName(value = "thickness", alternate = "mThickness")
    private float thickness = 0.005f;
    @SerializedName(value = "backgroundPadding", alternate = "mBackgroundPadding")
    private float backgroundPadding = 0f;
    /**
     * Defaults to 1; getLineSpacing returns this multiplier directly.
     */
    @SerializedName(value = "lineSpacingMultiplier", alternate = "mLineSpacingMultiplier")
    private float lineSpacingMultiplier = 1f;

    /**
     * id is the numeric id set by create and createStyled; lastUsed holds the System.nanoTime
     * reading from markUsed. Neither takes part in equals or hashCode.
     */
    private long id;
    private long lastUsed;
    private int fontIndex;
    /**
     * Compared in equals within MIN_TEXT_OFFSET_DIFF rather than exactly.
     */
    private float textLeft;
    private float textTop;
    private float lampX;
    private float lampY;

    private String fontName;
    /**
     * The font and texture URIs are kept as Strings; their setters take a Uri and store its
     * toString, and copyStyleFrom turns fontUri back into a Uri with Uri.parse.
     */
    private String fontUri;
    private String defaultFontFamily;
    private int defaultFontStyle;
    private String textureUri;

    /**
     * Part of equals and hashCode but not of isSameStyle, so a vertical and a horizontal cookie
     * can still share a style.
     */
    private boolean isVertical;
    /**
     * -1 means no bubble. The bubble colors below start from their own remote config entries in
     * the same way as the fill color.
     */
    private int bubbleId = -1;
    private int bubbleColor = ColorUtils.withAlpha(StudioLib.getRemoteConfig().getColor("TEXT_EDITOR_BUBBLE_COLOR"), 255);
    private int bubbleColorAlpha = 255;
    private int bubbleBorderColor = ColorUtils.withAlpha(StudioLib.getRemoteConfig().getColor("TEXT_EDITOR_BUBBLE_BORDER_COLOR"), 255);
    private float bubbleBorderSize;
    private int bubbleGlowColor = ColorUtils.withAlpha(StudioLib.getRemoteConfig().getColor("TEXT_EDITOR_BUBBLE_GLOW_COLOR"), 255);
    private int bubbleGlowAlpha = 255;
    private float bubbleGlowSize;
    private boolean bubbleFlipHorizontal;
    private boolean bubbleFlipVertical;
    /**
     * Compared in isSameStyle and hashed, and set through setBubbleReplacedColor.
     */
    private int bubbleReplacedColor;
    private Uri bubbleUri;
    private Uri bubbleMaskUri;

    /**
     * Transient, so Java serialization drops it; only the long constructors assign it, and the
     * copy and parcel constructors leave it null.
     */
    private transient Typeface typeface;
    private transient Vector<TextCookie> history;

    /**
     * Full Gson output names this member textPath and accepts mTextPathCookie; StyleSerializer
     * uses the key textPathCookie instead. copyFields and copyStyleFrom rebuild it through the
     * TextPathCookie copy constructor rather than sharing it.
     */
    @SerializedName(value = "textPath", alternate = "mTextPathCookie")
    @Nullable
    private TextPathDetails.TextPathCookie textPathCookie;

    /**
     * Paths derived from the texture ids through TextureRepository.getPhotoPath by the id setters
     * and the long constructors. copyFields and copyBorderFrom share the source's PhotoPath
     * objects, and parcels carry them as Serializable.
     */
    private PhotoPath customTexturePath;
    private PhotoPath customBGTexturePath;
    private PhotoPath customBorderTexturePath;
    private float scaleFactor = 1f;

    /**
     * Shader offsets and scale are style values checked in isSameStyle; shaderScale starts at 1.
     */
    private float shaderXOffset;
    private float shaderYOffset;
    private float shaderScale = 1;
    private boolean isFlipHorizontal;
    private boolean isFlipVertical;

    /**
     * maskId 0 is what serialize treats as no mask and what deserialize leaves when maskId is
     * missing. maskSide is copied and parceled but not compared.
     */
    private int maskId;
    private int maskOpacity = 255;
    private boolean isMaskFlipH;
    private boolean isMaskFlipV;
    private float maskXOffset;
    private float maskYOffset;
    private float maskScale = 1;
    private int maskSide;

    /**
     * Random unless supplied. copyFields copies it, so copyFrom, the copy constructor and copy
     * produce objects with the same uniqueId, while copyWithId takes a new one from its caller.
     */
    private UUID uniqueId;
    /**
     * Copied by copyFields and parceled, but not compared or written to style JSON.
     */
    private int templateId = -1;
    private boolean canDrawBackground = true;

    /**
     * Shadow angle and distance default to 0 and the shadow color to black.
     */
    private float shadowAngle;
    private float shadowDistance;
    private int shadowColor = Color.BLACK;

    /**
     * multiColorType defaults to NONE and is written to style JSON only when it differs.
     * charColors may be null; charColorsEqual treats two nulls as equal and a single null as
     * different.
     */
    private TextEditorMagicTemplate.MultiColorType multiColorType = TextEditorMagicTemplate.MultiColorType.NONE;
    private LinkedHashMap<Integer, Integer> charColors;

    /**
     * mirrorMode gates the other mirror values: copyStyleFrom and serialize take mirrorY,
     * mirrorLevel and mirrorAlpha only when it is true.
     */
    private boolean mirrorMode;
    private int mirrorAlpha;
    private float mirrorY;
    private int mirrorLevel;

    /**
     * interval is compared in equals; animation is not. version is set to v2 by create,
     * createStyled and the long constructors, stays null for new TextCookie() and new
     * TextCookie(UUID), and is otherwise copied or parceled.
     */
    private Interval interval;
    private Animation animation;
    private String version;

    /**
     * When both cookies have this flag, isSameLayout also needs their width or maxLineWidth to
     * match.
     */
    private boolean isTextWidthFixed = false;
    /**
     * AutoHyphenation (перенос слов) in target text
     */
    private boolean isAutoHyphenation = true;

    /**
     * isTextForList and isTextCellSelected are copied and parceled but take no part in equals,
     * hashCode or style JSON.
     */
    private boolean isTextForList = false;

    private boolean isTextCellSelected = false;

    /** Whether the text was being edited when the cookie was taken; carried in parcels only. */
    private transient boolean editing = false;

    /**
     * Leaves every other field at its initializer. TextCookie() and copyWithId reach new objects
     * through here.
     */
    public TextCookie(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Uses a random UUID; StyleSerializer.deserialize, create and createStyled all start from
     * here.
     */
    public TextCookie() {
        this(UUID.randomUUID());
    }

    /**
     * Field initializers run first, including the remote config color lookups, and copyFrom then
     * overwrites with everything, layout included; the result shares the source's uniqueId.
     */
    public TextCookie(TextCookie textCookie) {
        copyFrom(textCookie);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TextCookie that = (TextCookie) o;

        if (Float.compare(that.fontSize, fontSize) != 0) return false;
        if (Float.compare(that.rotateAngle, rotateAngle) != 0) return false;
        if (!Objects.equals(text, that.text)) return false;
        if (Float.compare(that.width, width) != 0) return false;
        if (Float.compare(that.height, height) != 0) return false;
        if (Float.compare(that.backgroundPadding, backgroundPadding) != 0) return false;
        // Example: textLeft values 10.00005 and 10.0 differ by about 0.00005, within
        // MIN_TEXT_OFFSET_DIFF, so this check passes; 10.001 and 10.0 fail it.
        if (Math.abs(textLeft - that.textLeft) > MIN_TEXT_OFFSET_DIFF) return false;
        if (Math.abs(textTop - that.textTop) > MIN_TEXT_OFFSET_DIFF) return false;
        if (isVertical != that.isVertical) return false;
        if (!Objects.equals(textPathCookie, that.textPathCookie)) return false;
        // Passes when both intervals are null or when interval.equals accepts the other one; a
        // null on only one side fails.
        if (interval != null && !interval.equals(that.interval) || interval == null && that.interval != null) return false;

        return isSameStyle(that);
    }

    /**
     * Compares the look only, leaving out text, size, offsets, orientation, path and interval, so
     * equals and isSameLayout can both build on it. Floats use Float.compare, so 0.0f and -0.0f
     * differ and two NaN values match. The argument must not be null.
     */
    public boolean isSameStyle(TextCookie that) {
        if (textureId != that.textureId) return false;
        if (textureAlpha != that.textureAlpha) return false;
        if (gradientId != that.gradientId) return false;
        if (gradientAlpha != that.gradientAlpha) return false;
        if (colorAlpha != that.colorAlpha) return false;
        if (shadowRadius != that.shadowRadius) return false;
        if (shadowAlpha != that.shadowAlpha) return false;
        if (shadowColor != that.shadowColor) return false;
        if (linesCount != that.linesCount) return false;
        if (color != that.color) return false;
        if (Float.compare(that.borderSize, borderSize) != 0) return false;
        if (borderColor != that.borderColor) return false;
        if (borderColorAlpha != that.borderColorAlpha) return false;
        if (borderTextureId != that.borderTextureId) return false;
        if (borderGradientId != that.borderGradientId) return false;
        if (backgroundTextureId != that.backgroundTextureId) return false;
        if (backgroundBlurRadius != that.backgroundBlurRadius) return false;
        if (backgroundColor != that.backgroundColor) return false;
        if (backgroundOpacity != that.backgroundOpacity) return false;
        if (Float.compare(that.thickness, thickness) != 0) return false;
        if (Float.compare(that.glowSize, glowSize) != 0) return false;
        if (glowAlpha != that.glowAlpha) return false;
        if (glowColor != that.glowColor) return false;
        if (Float.compare(that.lineSpacingMultiplier, lineSpacingMultiplier) != 0) return false;
        if (Float.compare(that.letterSpacingMultiplier, letterSpacingMultiplier) != 0) return false;
        if (fontId != that.fontId) return false;
        if (bubbleId != that.bubbleId) return false;
        if (bubbleReplacedColor != that.bubbleReplacedColor) return false;
        if (bubbleColor != that.bubbleColor) return false;
        if (bubbleColorAlpha != that.bubbleColorAlpha) return false;
        if (bubbleBorderColor != that.bubbleBorderColor) return false;
        if (Float.compare(that.bubbleBorderSize, bubbleBorderSize) != 0) return false;
        if (bubbleGlowColor != that.bubbleGlowColor) return false;
        if (bubbleGlowAlpha != that.bubbleGlowAlpha) return false;
        if (Float.compare(that.bubbleGlowSize, bubbleGlowSize) != 0) return false;
        if (bubbleFlipHorizontal != that.bubbleFlipHorizontal) return false;
        if (bubbleFlipVertical != that.bubbleFlipVertical) return false;
        if (fontAlign != that.fontAlign) return false;
        if (shapeType != that.shapeType) return false;
        if (drawType != that.drawType) return false;
        if (Float.compare(that.shaderXOffset, shaderXOffset) != 0) return false;
        if (Float.compare(that.shaderYOffset, shaderYOffset) != 0) return false;
        if (Float.compare(that.shaderScale, shaderScale) != 0) return false;
        if (isFlipHorizontal != that.isFlipHorizontal) return false;
        if (isFlipVertical != that.isFlipVertical) return false;
        if (maskId != that.maskId) return false;
        if (maskOpacity != that.maskOpacity) return false;
        if (Float.compare(that.maskXOffset, maskXOffset) != 0) return false;
        if (Float.compare(that.maskYOffset, maskYOffset) != 0) return false;
        if (Float.compare(that.maskScale, maskScale) != 0) return false;
        if (isMaskFlipH != that.isMaskFlipH) return false;
        if (isMaskFlipV != that.isMaskFlipV) return false;
        if (Float.compare(that.shadowAngle, shadowAngle) != 0) return false;
        if (Float.compare(that.shadowDistance, shadowDistance) != 0) return false;
        if (mirrorMode != that.mirrorMode) return false;
        if (mirrorAlpha != that.mirrorAlpha) return false;
        if (Float.compare(that.mirrorY, mirrorY) != 0) return false;
        if (mirrorLevel != that.mirrorLevel) return false;
        if (Float.compare(that.scaleX, scaleX) != 0) return false;
        if (Float.compare(that.shadowXRatio, shadowXRatio) != 0) return false;
        if (Float.compare(that.shadowYRatio, shadowYRatio) != 0) return false;
        // Char colors come last and are compared by content rather than by reference.
        return charColorsEqual(that.charColors);
    }

    /**
     * Compares two char colors maps taking into account that any of the maps could be null.
     *
     * @param theirCharColors Char color map to compare with our internal char colors map
     * @return True if both colors are null or equals (inner maps are equal)
     */
    private boolean charColorsEqual(@Nullable HashMap<Integer, Integer> theirCharColors) {
        if (charColors == null && theirCharColors == null) return true;
        if (charColors == null || theirCharColors == null) return false;

        // Map equality compares entries, so the insertion order of the LinkedHashMap does not
        // matter. Example: {1=5, 2=7} equals {2=7, 1=5}.
        return charColors.equals(theirCharColors);
    }

    @Override
    public int hashCode() {
        int result = textureId;
        result = 31 * result + textureAlpha;
        result = 31 * result + gradientId;
        result = 31 * result + gradientAlpha;
        result = 31 * result + colorAlpha;
        result = 31 * result + shadowRadius;
        result = 31 * result + shadowAlpha;
        result = 31 * result + shadowColor;
        // Both +0.0f and -0.0f add 0 here, because -0.0f != +0.0f is false, while equals tells
        // them apart; that only lets two unequal cookies share a hash. Any other value adds its
        // raw IEEE bits.
        result = 31 * result + (fontSize != +0.0f ? Float.floatToIntBits(fontSize) : 0);
        result = 31 * result + (rotateAngle != +0.0f ? Float.floatToIntBits(rotateAngle) : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + linesCount;
        result = 31 * result + color;
        result = 31 * result + (fontAlign != null ? fontAlign.hashCode() : 0);
        result = 31 * result + (borderSize != +0.0f ? Float.floatToIntBits(borderSize) : 0);
        result = 31 * result + borderColor;
        result = 31 * result + borderColorAlpha;
        result = 31 * result + borderTextureId;
        result = 31 * result + borderGradientId;
        result = 31 * result + (shapeType != null ? shapeType.hashCode() : 0);
        result = 31 * result + (drawType != null ? drawType.hashCode() : 0);
        result = 31 * result + backgroundTextureId;
        result = 31 * result + backgroundBlurRadius;
        result = 31 * result + backgroundColor;
        result = 31 * result + backgroundOpacity;
        result = 31 * result + (thickness != +0.0f ? Float.floatToIntBits(thickness) : 0);
        result = 31 * result + (glowSize != +0.0f ? Float.floatToIntBits(glowSize) : 0);
        result = 31 * result + glowAlpha;
        result = 31 * result + glowColor;
        result = 31 * result + (lineSpacingMultiplier != +0.0f ? Float.floatToIntBits(lineSpacingMultiplier) : 0);
        result = 31 * result + (letterSpacingMultiplier != +0.0f ? Float.floatToIntBits(letterSpacingMultiplier) : 0);
        result = 31 * result + fontId;
        result = 31 * result + (isVertical ? 1 : 0);
        result = 31 * result + bubbleId;
        result = 31 * result + bubbleReplacedColor;
        result = 31 * result + bubbleColor;
        result = 31 * result + bubbleColorAlpha;
        result = 31 * result + bubbleBorderColor;
        result = 31 * result + (bubbleBorderSize != +0.0f ? Float.floatToIntBits(bubbleBorderSize) : 0);
        result = 31 * result + bubbleGlowColor;
        result = 31 * result + bubbleGlowAlpha;
        result = 31 * result + (bubbleGlowSize != +0.0f ? Float.floatToIntBits(bubbleGlowSize) : 0);
        result = 31 * result + (bubbleFlipHorizontal ? 1 : 0);
        result = 31 * result + (bubbleFlipVertical ? 1 : 0);
        result = 31 * result + (width != +0.0f ? Float.floatToIntBits(width) : 0);
        result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
        result = 31 * result + (backgroundPadding != +0.0f ? Float.floatToIntBits(backgroundPadding) : 0);
        result = 31 * result + (shaderXOffset != +0.0f ? Float.floatToIntBits(shaderXOffset) : 0);
        result = 31 * result + (shaderYOffset != +0.0f ? Float.floatToIntBits(shaderYOffset) : 0);
        result = 31 * result + (shaderScale != +0.0f ? Float.floatToIntBits(shaderScale) : 0);
        result = 31 * result + (isFlipHorizontal ? 1 : 0);
        result = 31 * result + (isFlipVertical ? 1 : 0);
        result = 31 * result + maskId;
        result = 31 * result + maskOpacity;
        result = 31 * result + (maskXOffset != +0.0f ? Float.floatToIntBits(maskXOffset) : 0);
        result = 31 * result + (maskYOffset != +0.0f ? Float.floatToIntBits(maskYOffset) : 0);
        result = 31 * result + (maskScale != +0.0f ? Float.floatToIntBits(maskScale) : 0);
        result = 31 * result + (isMaskFlipH ? 1 : 0);
        result = 31 * result + (isMaskFlipV ? 1 : 0);
        result = 31 * result + (shadowDistance != +0.0f ? Float.floatToIntBits(shadowDistance) : 0);
        result = 31 * result + (shadowAngle != +0.0f ? Float.floatToIntBits(shadowAngle) : 0);
        result = 31 * result + (mirrorMode ? 1 : 0);
        result = 31 * result + mirrorAlpha;
        result = 31 * result + (mirrorY != +0.0f ? Float.floatToIntBits(mirrorY) : 0);
        result = 31 * result + mirrorLevel;
        result = 31 * result + (scaleX != +0.0f ? Float.floatToIntBits(scaleX) : 0);

        // Nested objects supply their own hashCode, and null contributes 0.
        result = 31 * result + (textPathCookie != null ? textPathCookie.hashCode() : 0);
        result = 31 * result + (interval != null ? interval.hashCode() : 0);

        result = 31 * result + (shadowXRatio != +0.0f ? Float.floatToIntBits(shadowXRatio) : 0);
        result = 31 * result + (shadowYRatio != +0.0f ? Float.floatToIntBits(shadowYRatio) : 0);

        return result;
    }

    @NonNull
    public UUID getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(@NonNull UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getMaskId() {
        return maskId;
    }

    /**
     * System.nanoTime readings only order calls made within one running VM; lastUsed is carried
     * through copies and parcels as a plain long.
     */
    public void markUsed() {
        lastUsed = System.nanoTime();
    }

    public void setShaderXOffset(float shaderXOffset) {
        this.shaderXOffset = shaderXOffset;
    }

    public void setShaderYOffset(float shaderYOffset) {
        this.shaderYOffset = shaderYOffset;
    }

    public void setShaderScale(float scale) {
        this.shaderScale = scale;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        isFlipHorizontal = flipHorizontal;
    }

    public void setFlipVertical(boolean flipVertical) {
        isFlipVertical = flipVertical;
    }

    public void setMaskId(int maskId) {
        this.maskId = maskId;
    }

    public int getBorderTextureId() {
        return borderTextureId;
    }

    /**
     * Refreshes customBorderTexturePath from TextureRepository so the id and its path change
     * together; setTextureId and setBackgroundTextureId do the same for their own fields.
     */
    public void setBorderTextureId(int borderTextureId) {
        this.borderTextureId = borderTextureId;
        this.customBorderTexturePath = TextureRepository.getPhotoPath(borderTextureId);
    }

    public int getGradientId() {
        return gradientId;
    }

    public void setGradientId(int gradientId) {
        this.gradientId = gradientId;
    }

    public boolean isFlipHorizontal() {
        return isFlipHorizontal;
    }

    public boolean isFlipVertical() {
        return isFlipVertical;
    }

    public float getShaderXOffset() {
        return shaderXOffset;
    }

    public int getBmpHeight() {
        return bmpHeight;
    }

    public int getBmpWidth() {
        return bmpWidth;
    }

    public float getShaderYOffset() {
        return shaderYOffset;
    }

    public float getShaderScale() {
        return shaderScale;
    }

    public int getBorderGradientId() {
        return borderGradientId;
    }

    public void setBorderGradientId(int borderGradientId) {
        this.borderGradientId = borderGradientId;
    }

    public void setRotateAngle(float newAngle) {
        rotateAngle = newAngle;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
        customTexturePath = TextureRepository.getPhotoPath(textureId);
    }

    public void setBackgroundTextureId(int textureId) {
        this.backgroundTextureId = textureId;
        customBGTexturePath = TextureRepository.getPhotoPath(textureId);
    }

    public int getBackgroundTextureId() {
        return backgroundTextureId;
    }

    public void setBubbleMaskUri(Uri bubbleMaskUri) {
        this.bubbleMaskUri = bubbleMaskUri;
    }

    public void setGradientAlpha(int gradientAlpha) {
        this.gradientAlpha = gradientAlpha;
    }

    public int getTextureAlpha() {
        return textureAlpha;
    }

    public void setTextureAlpha(int textureAlpha) {
        this.textureAlpha = textureAlpha;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setFontIndex(int fontIndex) {
        this.fontIndex = fontIndex;
    }

    public float getLineSpacingMultiplier() {
        return lineSpacingMultiplier;
    }

    public boolean isAutoHyphenation() { return isAutoHyphenation; }

    public void setAutoHyphenation(boolean autoHyphenation) { this.isAutoHyphenation = autoHyphenation; }

    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        this.lineSpacingMultiplier = lineSpacingMultiplier;
    }

    public float getLetterSpacingMultiplier() {
        return letterSpacingMultiplier;
    }

    public void setLetterSpacingMultiplier(float letterSpacingMultiplier) {
        this.letterSpacingMultiplier = letterSpacingMultiplier;
    }

    /**
     * Builds a preset on top of a new TextCookie: random uniqueId, the given id and gradient ids,
     * a border of fromSpacingUnits(20) and version v2. All remaining fields, including the remote
     * config colors, stay at their initializers.
     */
    public static TextCookie create(int id, int gradientId, int borderGradientId) {
        TextCookie textCookie = new TextCookie();
        textCookie.setId(id);
        textCookie.setGradientId(gradientId);
        textCookie.setBorderGradientId(borderGradientId);
        textCookie.setBorderSize(BaseTextComponent.fromSpacingUnits(20));
        textCookie.version = "v2";
        return textCookie;
    }

    /**
     * Same base as create, plus gradient alpha and the shadow group; shadowAngle and
     * shadowDistance arrive as int and widen to float in their setters.
     */
    public static TextCookie createStyled(int id, int gradientId, int borderGradientId, int gradientAlpha, int shadowAlpha,
                                          int shadowRadius, int shadowAngle, int shadowDistance) {
        TextCookie textCookie = new TextCookie();
        textCookie.setId(id);
        textCookie.setGradientId(gradientId);
        textCookie.setBorderGradientId(borderGradientId);
        textCookie.setBorderSize(BaseTextComponent.fromSpacingUnits(20));
        textCookie.setGradientAlpha(gradientAlpha);
        textCookie.setShadowAlpha(shadowAlpha);
        textCookie.setShadowRadius(shadowRadius);
        textCookie.setShadowAngle(shadowAngle);
        textCookie.setShadowDistance(shadowDistance);
        textCookie.version = "v2";
        return textCookie;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public float getThickness() {
        return thickness;
    }

    /**
     * Passes the core text, fill, border, shadow and glow values to the private constructor, then
     * sets background, bubble, path, bitmap size, border texture and shader values here. Note that
     * bitmapHeight comes before bitmapWidth in the parameter list. Fields outside the parameters,
     * such as letterSpacingMultiplier, scaleX and the mask values, keep their initializers.
     */
    public TextCookie(float fontSize,
                float cx, float cy, float rotateAngle, String text, float widthDefault,
                float heightDefault, int linesCount, Typeface typeface, int color,
                Layout.Alignment fontAlign, float borderSize, int borderColor, int textureId,
                int textureAlpha, int gradientId, int gradientAlpha, float shadowAngle,
                float shadowDistance, int shadowRadius, int shadowAlpha, int shadowColor, float shadowXRatio,
                float shadowYRatio, DrawFigureBgHelper.ShapeType shapeType, DrawFigureBgHelper.DrawType drawType,
                int bgTextureId, int backgroundBlurRadius, int backgroundColor, int backgroundOpacity,
                float thickness, float backgroundPadding, float textLeft, float textTop,
                float lampX, float lampY, int colorAlpha, int borderColorAlpha, float glowSize,
                int glowAlpha, int glowColor, float lineSpacingMultiplier, int bubbleId, int bubbleColor,
                int bubbleColorAlpha, int bubbleBorderColor, float bubbleBorderSize, int bubbleGlowColor,
                int bubbleGlowAlpha, float bubbleGlowSize, boolean bubbleFlipHorizontal,
                boolean bubbleFlipVertical, @Nullable TextPathDetails.TextPathCookie textPathCookie,
                int bitmapHeight, int bitmapWidth,
                int borderTextureId, int borderGradientId, float shaderXOffset,
                float shaderYOffset, float shaderScale, float scaleFactor) {
        this(fontSize, cx, cy, rotateAngle, text, widthDefault, heightDefault,
                linesCount, typeface, color, fontAlign, borderSize, borderColor, textureId,
                textureAlpha, gradientId, gradientAlpha, shadowAngle, shadowDistance,
                shadowRadius, shadowAlpha,
                shadowColor, glowSize, glowAlpha,
                glowColor, lineSpacingMultiplier, thickness, scaleFactor);

        this.shapeType = shapeType;
        this.drawType = drawType;
        this.backgroundTextureId = bgTextureId;
        // The background texture path is derived from bgTextureId rather than passed in.
        this.customBGTexturePath = TextureRepository.getPhotoPath(bgTextureId);
        this.backgroundBlurRadius = backgroundBlurRadius;
        this.backgroundColor = backgroundColor;
        this.backgroundOpacity = backgroundOpacity;
        this.thickness = thickness;
        this.backgroundPadding = backgroundPadding;
        this.textLeft = textLeft;
        this.textTop = textTop;
        this.lampX = lampX;
        this.lampY = lampY;
        this.colorAlpha = colorAlpha;
        this.borderColorAlpha = borderColorAlpha;
        this.bubbleId = bubbleId;
        this.bubbleColor = bubbleColor;
        this.bubbleColorAlpha = bubbleColorAlpha;
        this.bubbleBorderColor = bubbleBorderColor;
        this.bubbleBorderSize = bubbleBorderSize;
        this.bubbleGlowColor = bubbleGlowColor;
        this.bubbleGlowAlpha = bubbleGlowAlpha;
        this.bubbleGlowSize = bubbleGlowSize;
        this.bubbleFlipHorizontal = bubbleFlipHorizontal;
        this.bubbleFlipVertical = bubbleFlipVertical;
        this.textPathCookie = textPathCookie;
        this.bmpWidth = bitmapWidth;
        this.bmpHeight = bitmapHeight;
        this.borderTextureId = borderTextureId;
        this.customBorderTexturePath = TextureRepository.getPhotoPath(borderTextureId);
        this.borderGradientId = borderGradientId;
        this.shaderXOffset = shaderXOffset;
        this.shaderYOffset = shaderYOffset;
        this.shaderScale = shaderScale;
        this.scaleFactor = scaleFactor;
        this.version = "v2";

        this.shadowXRatio = shadowXRatio;
        this.shadowYRatio = shadowYRatio;
    }

    /**
     * Same as the constructor above with shadowXRatio and shadowYRatio fixed at 0f.
     */
    public TextCookie(float fontSize, float cx, float cy, float rotateAngle, String text, float widthDefault, float heightDefault, int linesCount, Typeface typeface, int color, Layout.Alignment fontAlign, float borderSize, int borderColor, int textureId, int textureAlpha, int gradientId, int gradientAlpha, float shadowAngle, float shadowDistance, int shadowRadius, int shadowAlpha, int shadowColor, DrawFigureBgHelper.ShapeType shapeType, DrawFigureBgHelper.DrawType drawType, int bgTextureId, int backgroundBlurRadius, int backgroundColor, int backgroundOpacity, float thickness, float backgroundPadding, float textLeft, float textTop, float lampX, float lampY, int colorAlpha, int borderColorAlpha, float glowSize, int glowAlpha, int glowColor, float lineSpacingMultiplier, int bubbleId, int bubbleColor, int bubbleColorAlpha, int bubbleBorderColor, float bubbleBorderSize, int bubbleGlowColor, int bubbleGlowAlpha, float bubbleGlowSize, boolean bubbleFlipHorizontal, boolean bubbleFlipVertical, @Nullable TextPathDetails.TextPathCookie textPathCookie, int bitmapHeight, int bitmapWidth, int borderTextureId, int borderGradientId, float shaderXOffset, float shaderYOffset, float shaderScale, float scaleFactor) {
        this(fontSize, cx, cy, rotateAngle, text, widthDefault, heightDefault, linesCount, typeface, color, fontAlign, borderSize, borderColor, textureId, textureAlpha, gradientId, gradientAlpha, shadowAngle, shadowDistance, shadowRadius, shadowAlpha, shadowColor, 0f, 0f, shapeType, drawType, bgTextureId, backgroundBlurRadius, backgroundColor, backgroundOpacity, thickness, backgroundPadding, textLeft, textTop, lampX, lampY, colorAlpha, borderColorAlpha, glowSize, glowAlpha, glowColor, lineSpacingMultiplier, bubbleId, bubbleColor, bubbleColorAlpha, bubbleBorderColor, bubbleBorderSize, bubbleGlowColor, bubbleGlowAlpha, bubbleGlowSize, bubbleFlipHorizontal, bubbleFlipVertical, textPathCookie, bitmapHeight, bitmapWidth, borderTextureId, borderGradientId, shaderXOffset, shaderYOffset, shaderScale, scaleFactor);
    }

    /**
     * Shared core of the long constructors. It is the only place that assigns typeface, and it
     * fixes version v2 and a random uniqueId for every object built this way.
     */
    private TextCookie(float fontSize, float cx, float cy, float rotateAngle, String text, float widthDefault, float heightDefault, int linesCount, Typeface typeface, int color, Layout.Alignment fontAlign, float borderSize, int borderColor, int textureId, int textureAlpha, int gradientId, int gradientAlpha, float shadowAngle, float shadowDistance, int shadowRadius, int shadowAlpha, int shadowColor, float glowSize, int glowAlpha, int glowColor, float lineSpacing, float thickness, float scaleFactor) {
        this.fontSize = fontSize;
        this.rotateAngle = rotateAngle;
        this.width = widthDefault;
        this.height = heightDefault;
        this.cx = cx;
        this.cy = cy;
        this.text = text;
        this.linesCount = linesCount;
        this.typeface = typeface;
        this.color = color;
        this.fontAlign = fontAlign;
        this.borderSize = borderSize;
        this.borderColor = borderColor;
        this.textureId = textureId;
        // Derives the fill texture path from textureId through TextureRepository.
        customTexturePath = TextureRepository.getPhotoPath(textureId);
        this.textureAlpha = textureAlpha;
        this.gradientId = gradientId;
        this.gradientAlpha = gradientAlpha;
        this.shadowAngle = shadowAngle;
        this.shadowDistance = shadowDistance;
        this.shadowColor = shadowColor;
        this.shadowRadius = shadowRadius;
        this.shadowAlpha = shadowAlpha;
        this.glowSize = glowSize;
        this.glowAlpha = glowAlpha;
        this.glowColor = glowColor;
        this.lineSpacingMultiplier = lineSpacing;
        this.thickness = thickness;
        this.scaleFactor = scaleFactor;
        this.version = "v2";
        uniqueId = UUID.randomUUID();
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public float getBackgroundPadding() {
        return backgroundPadding;
    }

    public int getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public float getTextTop() {
        return textTop;
    }

    public float getTextLeft() {
        return textLeft;
    }

    public float getCx() {
        return cx;
    }

    public float getCy() {
        return cy;
    }

    public Layout.Alignment getFontAlign() {
        return fontAlign;
    }

    public int getShadowRadius() {
        return shadowRadius;
    }

    public int getShadowAlpha() {
        return shadowAlpha;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public float getShadowAngle() {
        return shadowAngle;
    }

    public float getShadowDistance() {
        return shadowDistance;
    }

    public int getLinesCount() {
        return linesCount;
    }

    public void setLinesCount(int linesCount) {
        this.linesCount = linesCount;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getGlowSize() {
        return glowSize;
    }

    public int getGlowAlpha() {
        return glowAlpha;
    }

    public int getGlowColor() {
        return glowColor;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getFillColor() {
        return color;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setBackgroundOpacity(int backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
    }

    public void setShadowRadius(int shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public void setShadowAlpha(int shadowAlpha) {
        this.shadowAlpha = shadowAlpha;
    }

    public void setShadowAngle(float shadowAngle) {
        this.shadowAngle = shadowAngle;
    }

    public void setShadowDistance(float shadowDistance) {
        this.shadowDistance = shadowDistance;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void setBorderSize(float borderSize) {
        this.borderSize = borderSize;
    }

    public void setBorderColor(int textStrokeColor) {
        this.borderColor = textStrokeColor;
    }
    public void setFillAlpha(int alpha) {
        colorAlpha = alpha;
    }
    public int getFillAlpha() {
        return colorAlpha;
    }
    public float getBorderSize() {
        return borderSize;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getGradientAlpha() {
        return gradientAlpha;
    }

    public DrawFigureBgHelper.DrawType getDrawType() {
        return drawType;
    }

    public void setDrawType(DrawFigureBgHelper.DrawType drawType) {
        this.drawType = drawType;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public DrawFigureBgHelper.ShapeType getShapeType() {
        return shapeType;
    }

    public void setShapeType(DrawFigureBgHelper.ShapeType figureType) {
        this.shapeType = figureType;
    }

    /**
     * Copies just the border group, sharing the source's PhotoPath and leaving TextureRepository
     * out.
     */
    public void copyBorderFrom(TextCookie textCookie) {
        this.borderSize = textCookie.borderSize;
        this.borderColor = textCookie.borderColor;
        this.borderColorAlpha = textCookie.borderColorAlpha;
        this.borderTextureId = textCookie.borderTextureId;
        this.borderGradientId = textCookie.borderGradientId;
        this.textureBorderUri = textCookie.textureBorderUri;
        this.customBorderTexturePath = textCookie.customBorderTexturePath;
    }

    /**
     * Switches the border off: size 0, alpha 255, and -1 for the texture and gradient ids, which
     * serialize reads as absent. borderColor becomes 0 rather than the remote config default used
     * by new cookies.
     */
    public void resetBorder() {
        this.borderSize = 0;
        this.borderColor = 0;
        this.borderColorAlpha = 255;
        this.borderTextureId = -1;
        this.borderGradientId = -1;
        this.textureBorderUri = null;
        this.customBorderTexturePath = null;
    }

    /**
     * Returns true at the first border field that differs, checking size, color, alpha, texture id
     * and gradient id, then the texture URI, and finally compares the PhotoPath references with
     * !=.
     */
    public boolean hasDifferentBorder(TextCookie textCookie) {
        if (borderSize != textCookie.borderSize) {
            return true;
        } else if (borderColor != textCookie.borderColor) {
            return true;
        } else if (borderColorAlpha != textCookie.borderColorAlpha) {
            return true;
        } else if (borderTextureId != textCookie.getBorderTextureId()) {
            return true;
        } else if (borderGradientId != textCookie.getBorderGradientId()) {
            return true;
        } else if (textureBorderUri != null && !textureBorderUri.equals(textCookie.textureBorderUri)) {
            return true;
        }
        return customBorderTexturePath != textCookie.customBorderTexturePath;
    }

    /**
     * Covers the background shape group and every bubble setting; padding, mask and shader values
     * are outside it. Floats are compared with != here rather than with Float.compare as in
     * isSameStyle.
     */
    public boolean hasDifferentDecoration(TextCookie textCookie) {
        if (shapeType != textCookie.shapeType) {
            return true;
        } else if (drawType != textCookie.drawType) {
            return true;
        } else if (backgroundTextureId != textCookie.backgroundTextureId) {
            return true;
        } else if (backgroundBlurRadius != textCookie.backgroundBlurRadius) {
            return true;
        } else if (backgroundColor != textCookie.backgroundColor) {
            return true;
        } else if (backgroundOpacity != textCookie.backgroundOpacity) {
            return true;
        } else if (thickness != textCookie.thickness) {
            return true;
        } else if (bubbleId != textCookie.bubbleId) {
            return true;
        } else if (bubbleColor != textCookie.bubbleColor) {
            return true;
        } else if (bubbleColorAlpha != textCookie.bubbleColorAlpha) {
            return true;
        } else if (bubbleBorderColor != textCookie.bubbleBorderColor) {
            return true;
        } else if (bubbleBorderSize != textCookie.bubbleBorderSize) {
            return true;
        } else if (bubbleGlowColor != textCookie.bubbleGlowColor) {
            return true;
        } else if (bubbleGlowAlpha != textCookie.bubbleGlowAlpha) {
            return true;
        } else if (bubbleGlowSize != textCookie.bubbleGlowSize) {
            return true;
        } else if (bubbleFlipHorizontal != textCookie.bubbleFlipHorizontal) {
            return true;
        }
        return bubbleFlipVertical != textCookie.bubbleFlipVertical;
    }

    public void setMaxLineWidth(float maxLineWidth) {
        this.maxLineWidth = maxLineWidth;
    }
    /**
     * Returns maximum full line width.
     */
    public float getMaxLineWidth() {
        return maxLineWidth;
    }

    public void setVertical(boolean vertical) {
        isVertical = vertical;
    }

    public boolean isVertical() {
        return isVertical;
    }

    public void setGlowSize(float glowSize) {
        this.glowSize = glowSize;
    }

    public void setGlowAlpha(int glowAlpha) {
        this.glowAlpha = glowAlpha;
    }

    public void setGlowColor(int glowColor) {
        this.glowColor = glowColor;
    }

    public int getFontId() {
        return fontId;
    }

    public void setFontId(int fontId) {
        this.fontId = fontId;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * Null clears the stored URI; any other Uri is kept as its toString.
     */
    public void setFontUri(Uri fontUri) {
        this.fontUri = fontUri == null ? null : fontUri.toString();
    }

    public void setDefaultFontFamily(String defaultFontFamily) {
        this.defaultFontFamily = defaultFontFamily;
    }

    public void setDefaultFontStyle(int defaultFontStyle) {
        this.defaultFontStyle = defaultFontStyle;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setTextLeft(float textLeft) {
        this.textLeft = textLeft;
    }

    public void setTextTop(float textTop) {
        this.textTop = textTop;
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public int getColor() {
        return color;
    }

    /**
     * Same value as getRotateAngle.
     */
    public float getRotation() {
        return rotateAngle;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColorAlpha() {
        return colorAlpha;
    }

    public void setColorAlpha(int colorAlpha) {
        this.colorAlpha = colorAlpha;
    }

    @Override
    public int getAlignment() {
        // Returns the ordinal of the Layout.Alignment enum, so the default ALIGN_CENTER gives 2; a
        // null fontAlign throws NullPointerException here.
        return fontAlign.ordinal();
    }

    @Override
    public float getLineSpacing() {
        return lineSpacingMultiplier;
    }

    @Override
    public float getLetterSpacing() {
        return letterSpacingMultiplier;
    }

    @Override
    public Copyable copy() {
        // Full copy through the copy constructor, so the result shares this cookie's uniqueId.
        return new TextCookie(this);
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public int getBubbleId() {
        return bubbleId;
    }

    public void setBubbleId(int bubbleId) {
        this.bubbleId = bubbleId;
    }

    public int getBubbleColor() {
        return bubbleColor;
    }

    public void setBubbleColor(int bubbleColor) {
        this.bubbleColor = bubbleColor;
    }

    public int getBubbleColorAlpha() {
        return bubbleColorAlpha;
    }

    public void setBubbleColorAlpha(int bubbleColorAlpha) {
        this.bubbleColorAlpha = bubbleColorAlpha;
    }

    public int getBubbleBorderColor() {
        return bubbleBorderColor;
    }

    public void setBubbleBorderColor(int bubbleBorderColor) {
        this.bubbleBorderColor = bubbleBorderColor;
    }

    public float getBubbleBorderSize() {
        return bubbleBorderSize;
    }

    public void setBubbleBorderSize(float bubbleBorderSize) {
        this.bubbleBorderSize = bubbleBorderSize;
    }

    public int getBubbleGlowColor() {
        return bubbleGlowColor;
    }

    public void setBubbleGlowColor(int bubbleGlowColor) {
        this.bubbleGlowColor = bubbleGlowColor;
    }

    public int getBubbleGlowAlpha() {
        return bubbleGlowAlpha;
    }

    public void setBubbleGlowAlpha(int bubbleGlowAlpha) {
        this.bubbleGlowAlpha = bubbleGlowAlpha;
    }

    public float getBubbleGlowSize() {
        return bubbleGlowSize;
    }

    public void setBubbleGlowSize(float bubbleGlowSize) {
        this.bubbleGlowSize = bubbleGlowSize;
    }

    public boolean isBubbleFlipHorizontal() {
        return bubbleFlipHorizontal;
    }

    public void setBubbleFlipHorizontal(boolean bubbleFlipHorizontal) {
        this.bubbleFlipHorizontal = bubbleFlipHorizontal;
    }

    public boolean isBubbleFlipVertical() {
        return bubbleFlipVertical;
    }

    public void setBubbleFlipVertical(boolean bubbleFlipVertical) {
        this.bubbleFlipVertical = bubbleFlipVertical;
    }

    public void setBmpWidth(int bmpWidth) {
        this.bmpWidth = bmpWidth;
    }

    public void setBmpHeight(int bmpHeight) {
        this.bmpHeight = bmpHeight;
    }

    @Nullable
    public TextPathDetails.TextPathCookie getTextPathCookie() {
        return textPathCookie;
    }

    @Override
    public void setAnimation(@Nullable Animation animation) {
        this.animation = animation;
    }

    public int getBackgroundBlurRadius() {
        return backgroundBlurRadius;
    }

    public void setBackgroundBlurRadius(int backgroundBlurRadius) {
        this.backgroundBlurRadius = backgroundBlurRadius;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public float getMaskXOffset() {
        return maskXOffset;
    }

    public void setMaskXOffset(float maskXOffset) {
        this.maskXOffset = maskXOffset;
    }

    public float getMaskYOffset() {
        return maskYOffset;
    }

    public void setMaskYOffset(float maskYOffset) {
        this.maskYOffset = maskYOffset;
    }

    public float getMaskScale() {
        return maskScale;
    }

    public void setMaskScale(float maskScale) {
        this.maskScale = maskScale;
    }

    public int getMaskSide() {
        return maskSide;
    }

    public void setMaskSide(int maskSide) {
        this.maskSide = maskSide;
    }

    public boolean isMaskFlipH() {
        return isMaskFlipH;
    }

    public void setMaskFlipH(boolean maskFlipH) {
        isMaskFlipH = maskFlipH;
    }

    public boolean isMaskFlipV() {
        return isMaskFlipV;
    }

    public void setMaskFlipV(boolean maskFlipV) {
        isMaskFlipV = maskFlipV;
    }

    public boolean canDrawBackground() {
        return canDrawBackground;
    }

    public TextEditorMagicTemplate.MultiColorType getMultiColorType() {
        return multiColorType;
    }

    public void setMultiColorType(TextEditorMagicTemplate.MultiColorType multiColorType) {
        this.multiColorType = multiColorType;
    }

    public int getMirrorAlpha() {
        return mirrorAlpha;
    }

    public void setMirrorAlpha(int mirrorAlpha) {
        this.mirrorAlpha = mirrorAlpha;
    }

    public boolean isMirrorMode() {
        return mirrorMode;
    }

    public void setMirrorMode(boolean mirrorMode) {
        this.mirrorMode = mirrorMode;
    }

    public float getMirrorY() {
        return mirrorY;
    }

    public void setMirrorY(float mirrorY) {
        this.mirrorY = mirrorY;
    }

    public int getMirrorLevel() {
        return mirrorLevel;
    }

    public void setMirrorLevel(int mirrorLevel) {
        this.mirrorLevel = mirrorLevel;
    }

    public void setBubbleReplacedColor(int bubbleReplacedColor) {
        this.bubbleReplacedColor = bubbleReplacedColor;
    }

    public void setBubbleUri(Uri bubbleUri) {
        this.bubbleUri = bubbleUri;
    }

    public LinkedHashMap<Integer, Integer> getCharColors() {
        return charColors;
    }

    public void setCharColors(LinkedHashMap<Integer, Integer> charColors) {
        this.charColors = charColors;
    }

    public int getBorderColorAlpha() {
        return borderColorAlpha;
    }

    public void setBorderColorAlpha(int borderColorAlpha) {
        this.borderColorAlpha = borderColorAlpha;
    }

    public void setTextureBorderUri(Uri textureBorderUri) {
        this.textureBorderUri = textureBorderUri == null ? null : textureBorderUri.toString();
    }

    /**
     * Serializes the whole object with the shared PosterGson instance, then reparses the text into
     * an org.json JSONObject; a JSONException yields an empty object rather than an error.
     */
    public JSONObject toJson() {
        String json = PosterGson.getGson().toJson(this, TextCookie.class);
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void copyFrom(TextCookie textCookie) {
        // Full copy, layout values included.
        copyFields(textCookie, false);
    }

    /**
     * Overwrites this cookie with another's state. The cast needs a TextCookie and throws
     * ClassCastException for any other BaseTextCookie. With skipLayout true, rotateAngle, width,
     * height, textLeft, textTop, scaleX, cx and cy keep this object's values while everything
     * below is still replaced.
     */
    public void copyFields(BaseTextCookie textCookie, boolean skipLayout) {
        TextCookie newTextCookie = (TextCookie) textCookie;

        if (!skipLayout) {
            rotateAngle = newTextCookie.rotateAngle;
            width = newTextCookie.width;
            height = newTextCookie.height;
            textLeft = newTextCookie.textLeft;
            textTop = newTextCookie.textTop;
            scaleX = newTextCookie.scaleX;
            cx = newTextCookie.cx;
            cy = newTextCookie.cy;
        }

        textureId = newTextCookie.textureId;
        textureAlpha = newTextCookie.textureAlpha;
        gradientId = newTextCookie.gradientId;
        gradientAlpha = newTextCookie.gradientAlpha;
        colorAlpha = newTextCookie.colorAlpha;
        shadowRadius = newTextCookie.shadowRadius;
        shadowAlpha = newTextCookie.shadowAlpha;
        fontSize = newTextCookie.fontSize;
        text = newTextCookie.text;
        linesCount = newTextCookie.linesCount;
        bmpWidth = newTextCookie.bmpWidth;
        bmpHeight = newTextCookie.bmpHeight;
        color = newTextCookie.color;
        fontAlign = newTextCookie.fontAlign;
        borderSize = newTextCookie.borderSize;
        borderColor = newTextCookie.borderColor;
        borderColorAlpha = newTextCookie.borderColorAlpha;
        shapeType = newTextCookie.shapeType;
        drawType = newTextCookie.drawType;
        backgroundTextureId = newTextCookie.backgroundTextureId;
        backgroundBlurRadius = newTextCookie.backgroundBlurRadius;
        backgroundColor = newTextCookie.backgroundColor;
        backgroundOpacity = newTextCookie.backgroundOpacity;
        thickness = newTextCookie.thickness;
        backgroundPadding = newTextCookie.backgroundPadding;
        lastUsed = newTextCookie.lastUsed;
        id = newTextCookie.id;
        fontIndex = newTextCookie.fontIndex;
        lampX = newTextCookie.lampX;
        lampY = newTextCookie.lampY;

        glowSize = newTextCookie.glowSize;
        glowAlpha = newTextCookie.glowAlpha;
        fontId = newTextCookie.fontId;
        fontUri = newTextCookie.fontUri;
        defaultFontFamily = newTextCookie.defaultFontFamily;
        defaultFontStyle = newTextCookie.defaultFontStyle;
        textureUri = newTextCookie.textureUri;
        backgroundUri = newTextCookie.backgroundUri;
        glowColor = newTextCookie.glowColor;

        lineSpacingMultiplier = newTextCookie.lineSpacingMultiplier;

        isVertical = newTextCookie.isVertical;

        bubbleId = newTextCookie.bubbleId;
        bubbleColor = newTextCookie.bubbleColor;
        bubbleColorAlpha = newTextCookie.bubbleColorAlpha;
        bubbleBorderColor = newTextCookie.bubbleBorderColor;
        bubbleBorderSize = newTextCookie.bubbleBorderSize;
        bubbleGlowColor = newTextCookie.bubbleGlowColor;
        bubbleGlowAlpha = newTextCookie.bubbleGlowAlpha;
        bubbleGlowSize = newTextCookie.bubbleGlowSize;
        bubbleFlipHorizontal = newTextCookie.bubbleFlipHorizontal;
        bubbleFlipVertical = newTextCookie.bubbleFlipVertical;

        // The path is rebuilt through the TextPathCookie copy constructor rather than shared; a
        // null source path gives null.
        textPathCookie = newTextCookie.textPathCookie != null ? new TextPathDetails.TextPathCookie(newTextCookie.textPathCookie) : null;

        bmpWidth = newTextCookie.getBmpWidth();
        bmpHeight = newTextCookie.getBmpHeight();
        borderTextureId = newTextCookie.getBorderTextureId();
        borderGradientId = newTextCookie.getBorderGradientId();
        textureBorderUri = newTextCookie.textureBorderUri;

        // charColors is shared, not copied: changing entries in the map afterwards shows in both
        // cookies.
        charColors = newTextCookie.getCharColors();

        shaderXOffset = newTextCookie.getShaderXOffset();
        shaderYOffset = newTextCookie.getShaderYOffset();
        shaderScale = newTextCookie.shaderScale;
        isFlipHorizontal = newTextCookie.isFlipHorizontal;
        isFlipVertical = newTextCookie.isFlipVertical;
        maskId = newTextCookie.maskId;
        maskOpacity = newTextCookie.maskOpacity;
        isMaskFlipH = newTextCookie.isMaskFlipH;
        isMaskFlipV = newTextCookie.isMaskFlipV;
        maskXOffset = newTextCookie.maskXOffset;
        maskYOffset = newTextCookie.maskYOffset;
        maskScale = newTextCookie.maskScale;
        maskSide = newTextCookie.maskSide;
        templateId = newTextCookie.templateId;
        shadowAngle = newTextCookie.shadowAngle;
        shadowDistance = newTextCookie.shadowDistance;
        multiColorType = newTextCookie.multiColorType;

        letterSpacingMultiplier = newTextCookie.letterSpacingMultiplier;
        mirrorMode = newTextCookie.mirrorMode;
        mirrorAlpha = newTextCookie.mirrorAlpha;
        mirrorY = newTextCookie.mirrorY;
        mirrorLevel = newTextCookie.mirrorLevel;
        shadowColor = newTextCookie.shadowColor;

        // Texture paths are taken as the source's objects rather than looked up again from the
        // ids.
        customTexturePath = newTextCookie.customTexturePath;
        customBGTexturePath = newTextCookie.customBGTexturePath;
        customBorderTexturePath = newTextCookie.customBorderTexturePath;
        scaleFactor = newTextCookie.scaleFactor;
        // interval is taken through copy() and animation through the Animation copy constructor;
        // when the source has none, this cookie keeps the one it had.
        if (newTextCookie.interval != null) {
            interval = newTextCookie.interval.copy();
        }

        if (newTextCookie.animation != null) {
            animation = new Animation(newTextCookie.animation);
        }

        version = newTextCookie.version;

        isTextWidthFixed = newTextCookie.isTextWidthFixed;
        isAutoHyphenation = newTextCookie.isAutoHyphenation;
        maxLineWidth = newTextCookie.maxLineWidth;
        shadowXRatio = newTextCookie.shadowXRatio;
        shadowYRatio = newTextCookie.shadowYRatio;

        isTextForList = newTextCookie.isTextForList;
        isTextCellSelected = newTextCookie.isTextCellSelected;
        // editing is transient yet still copied here, as it is in parcels.
        editing = newTextCookie.editing;

        // Taking the source's uniqueId makes the two cookies share an identity.
        uniqueId = newTextCookie.uniqueId;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Returns true if the style and the text match and, for two fixed-width texts, the width or the max line width matches.
     */
    public boolean isSameLayout(TextCookie c) {
        boolean equalStyle = isSameStyle(c);
        // A null text never matches, not even another null.
        boolean equalText = text != null && text.equals(c.text);
        // Width counts only when both cookies are fixed-width, and then either the width or
        // maxLineWidth must match. Example: both fixed, widths 300 and 320, maxLineWidth 280 on
        // both gives true; widths 300 and 320 with maxLineWidth 280 and 290 gives false.
        boolean equalWidth = !isTextWidthFixed || !c.isTextWidthFixed || (Float.compare(c.width, width) == 0 || Float.compare(c.maxLineWidth, maxLineWidth) == 0);

        return equalStyle && equalText && equalWidth;
    }

    /**
     * Takes over the look of another cookie while keeping this one's text, placement, bubble, mask
     * offsets and uniqueId. It goes through setters, so setTextureId and setBorderTextureId
     * refresh their PhotoPath values from TextureRepository.
     */
    public void copyStyleFrom(TextCookie cookie) {
        setFontId(cookie.fontId);
        // When the source has no font URI, this cookie keeps its own.
        if (!TextUtils.isEmpty(cookie.fontUri)) {
            setFontUri(Uri.parse(cookie.fontUri));
        }
        setFillAlpha(cookie.getFillAlpha());
        // The source's fill alpha and fill color pass together through
        // TextEditorComponent.withAlpha, and the result becomes this fill color.
        setFillColor(TextEditorComponent.withAlpha(cookie.getFillAlpha(), cookie.getFillColor()));
        setGradientId(cookie.getGradientId());
        setGradientAlpha(cookie.getGradientAlpha());
        setTextureId(cookie.getTextureId());
        setTextureAlpha(cookie.getTextureAlpha());

        setGlowSize(cookie.getGlowSize());
        setGlowColor(cookie.getGlowColor());
        setGlowAlpha(cookie.getGlowAlpha());

        setBorderSize(cookie.getBorderSize());
        setBorderColor(cookie.getBorderColor());
        setBorderColorAlpha(cookie.getBorderColorAlpha());
        setBorderTextureId(cookie.getBorderTextureId());
        setBorderGradientId(cookie.getBorderGradientId());

        setShadowRadius(cookie.getShadowRadius());
        setShadowAngle(cookie.getShadowAngle());
        setShadowDistance(cookie.getShadowDistance());
        setShadowColor(cookie.getShadowColor());
        setShadowAlpha(cookie.getShadowAlpha());

        setShapeType(cookie.getShapeType());
        setDrawType(cookie.getDrawType());
        // Background color is copied only for the COLOR draw type; otherwise this cookie keeps its
        // own, while opacity and thickness below are always copied.
        if (cookie.getDrawType() == DrawFigureBgHelper.DrawType.COLOR) {
            setBackgroundColor(cookie.getBackgroundColor());
        }
            setBackgroundOpacity(cookie.getBackgroundOpacity());
            setThickness(cookie.getThickness());

        setMaskId(cookie.getMaskId());

        setMultiColorType(cookie.getMultiColorType());

        // Mirror values come over only when the source mirrors; a source without mirror mode
        // leaves this cookie's mirror settings as they were.
        if (cookie.mirrorMode) {
            mirrorMode = true;
            mirrorY = cookie.mirrorY;
            mirrorLevel = cookie.mirrorLevel;
            mirrorAlpha = cookie.mirrorAlpha;
        }

        // A null path in the source leaves this cookie's path in place.
        if (cookie.getTextPathCookie() != null) {
            textPathCookie = new TextPathDetails.TextPathCookie(cookie.getTextPathCookie());
        }

        // animation is shared by reference, and a null source animation clears this one.
        animation = cookie.getAnimation();
    }

    /**
     * New cookie with the given uniqueId and only this cookie's style; text and layout stay at
     * field defaults.
     */
    public TextCookie copyWithId(UUID uniqueId) {
        TextCookie cookie = new TextCookie(uniqueId);
        cookie.copyStyleFrom(this);
        return cookie;
    }

    public void setFillColor(int color) {
        this.color = color;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    public void setBackgroundUri(Uri backgroundUri) {
        this.backgroundUri = backgroundUri == null ? null : backgroundUri.toString();
    }

    public void setTextureUri(Uri textureUri) {
        this.textureUri = textureUri == null ? null : textureUri.toString();
    }

    @Override
    public Animation getAnimation() {
        return animation;
    }

    public boolean isAnimationEnabled() {
        // Needs both an animation and an effect reported by hasEffect.
        return animation != null && animation.hasEffect();
    }

    public String getVersion() {
        return version;
    }

    public boolean isTextWidthFixed() {
        return isTextWidthFixed;
    }

    public void setTextWidthFixed(boolean textWidthFixed) {
        isTextWidthFixed = textWidthFixed;
    }

    public boolean isTextForList() {
        return isTextForList;
    }

    public void setTextForList(boolean textForList) {
        this.isTextForList = textForList;
    }

    public boolean isTextCellSelected() {
        return isTextCellSelected;
    }

    public void setTextCellSelected(boolean textCellSelected) {
        this.isTextCellSelected = textCellSelected;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public Interval getInterval() {
        return interval;
    }

    public void setInterval(Interval interval) {
        this.interval = interval;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textureId);
        dest.writeInt(textureAlpha);
        dest.writeInt(gradientId);
        dest.writeInt(gradientAlpha);
        dest.writeInt(colorAlpha);
        dest.writeInt(shadowRadius);
        dest.writeInt(shadowAlpha);
        dest.writeFloat(fontSize);
        dest.writeFloat(rotateAngle);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeFloat(cx);
        dest.writeFloat(cy);
        // writeString accepts null, and readString returns it as null.
        dest.writeString(text);
        dest.writeInt(linesCount);
        dest.writeInt(bmpWidth);
        dest.writeInt(bmpHeight);
        dest.writeInt(color);
        dest.writeValue(fontAlign);
        dest.writeFloat(borderSize);
        dest.writeInt(borderColor);
        dest.writeInt(borderColorAlpha);
        dest.writeValue(shapeType);
        dest.writeValue(drawType);
        dest.writeInt(backgroundTextureId);
        dest.writeInt(backgroundBlurRadius);
        dest.writeInt(backgroundColor);
        dest.writeInt(backgroundOpacity);
        dest.writeFloat(thickness);
        dest.writeFloat(backgroundPadding);
        dest.writeLong(lastUsed);
        dest.writeLong(id);
        dest.writeInt(fontIndex);
        dest.writeFloat(textLeft);
        dest.writeFloat(textTop);
        dest.writeFloat(lampX);
        dest.writeFloat(lampY);
        dest.writeFloat(glowSize);
        dest.writeInt(glowAlpha);
        dest.writeInt(fontId);
        dest.writeString(fontUri);
        dest.writeString(defaultFontFamily);
        dest.writeInt(defaultFontStyle);
        dest.writeString(textureUri);
        dest.writeString(backgroundUri);
        dest.writeInt(glowColor);
        dest.writeFloat(lineSpacingMultiplier);
        dest.writeByte((byte) (isVertical ? 1 : 0));
        dest.writeInt(bubbleId);
        dest.writeInt(bubbleColor);
        dest.writeInt(bubbleColorAlpha);
        dest.writeInt(bubbleBorderColor);
        dest.writeFloat(bubbleBorderSize);
        dest.writeInt(bubbleGlowColor);
        dest.writeInt(bubbleGlowAlpha);
        dest.writeFloat(bubbleGlowSize);
        dest.writeByte((byte) (bubbleFlipHorizontal ? 1 : 0));
        dest.writeByte((byte) (bubbleFlipVertical ? 1 : 0));

        // writeParcelable accepts null and writes a marker that readParcelable turns back into
        // null.
        dest.writeParcelable(textPathCookie, flags);

        dest.writeInt(borderTextureId);
        dest.writeInt(borderGradientId);
        dest.writeString(textureBorderUri);
        // Written as a Serializable; the reading side casts it back to LinkedHashMap.
        dest.writeSerializable(charColors);

        dest.writeFloat(shaderXOffset);
        dest.writeFloat(shaderYOffset);
        dest.writeFloat(shaderScale);
        dest.writeByte((byte) (isFlipHorizontal ? 1 : 0));
        dest.writeByte((byte) (isFlipVertical ? 1 : 0));
        dest.writeInt(maskId);
        dest.writeInt(maskOpacity);
        dest.writeByte((byte) (isMaskFlipH ? 1 : 0));
        dest.writeByte((byte) (isMaskFlipV ? 1 : 0));
        dest.writeFloat(maskXOffset);
        dest.writeFloat(maskYOffset);
        dest.writeFloat(maskScale);
        dest.writeInt(maskSide);

        dest.writeSerializable(uniqueId);

        dest.writeInt(templateId);
        dest.writeFloat(shadowAngle);
        dest.writeFloat(shadowDistance);
        dest.writeValue(multiColorType);

        dest.writeFloat(letterSpacingMultiplier);
        dest.writeByte((byte) (mirrorMode ? 1 : 0));
        dest.writeInt(mirrorAlpha);
        dest.writeFloat(mirrorY);
        dest.writeInt(mirrorLevel);

        dest.writeFloat(scaleX);
        dest.writeInt(shadowColor);
        dest.writeSerializable(customTexturePath);
        dest.writeSerializable(customBorderTexturePath);
        dest.writeSerializable(customBGTexturePath);
        dest.writeFloat(scaleFactor);

        dest.writeParcelable(interval, flags);
        dest.writeParcelable(animation, flags);

        dest.writeString(version);

        dest.writeByte((byte) (isTextWidthFixed ? 1 : 0));
        dest.writeByte((byte) (isAutoHyphenation ? 1 : 0));
        dest.writeFloat(maxLineWidth);
        dest.writeFloat(shadowXRatio);
        dest.writeFloat(shadowYRatio);

        dest.writeByte((byte) (isTextForList ? 1 : 0));
        dest.writeByte((byte) (isTextCellSelected ? 1 : 0));
        // editing is transient for Java serialization but travels in parcels, as the last value.
        dest.writeByte((byte) (editing ? 1 : 0));
    }

    @SuppressWarnings("unchecked")
    public TextCookie(Parcel in) {
        // Reads in exactly the order writeToParcel writes. Field initializers run first, so values
        // that are never parceled, such as typeface, fontName and the bubble URIs, keep their
        // defaults. The class loader lets readValue and readParcelable rebuild the enum and path
        // objects.
        ClassLoader classLoader = TextCookie.class.getClassLoader();

        textureId = in.readInt();
        textureAlpha = in.readInt();
        gradientId = in.readInt();
        gradientAlpha = in.readInt();
        colorAlpha = in.readInt();
        shadowRadius = in.readInt();
        shadowAlpha = in.readInt();
        fontSize = in.readFloat();
        rotateAngle = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        cx = in.readFloat();
        cy = in.readFloat();
        text = in.readString();
        linesCount = in.readInt();
        bmpWidth = in.readInt();
        bmpHeight = in.readInt();
        color = in.readInt();
        // readValue returns Object, so each enum needs a cast; a null written by writeValue comes
        // back null.
        fontAlign = (Layout.Alignment) in.readValue(classLoader);
        borderSize = in.readFloat();
        borderColor = in.readInt();
        borderColorAlpha = in.readInt();
        shapeType = (DrawFigureBgHelper.ShapeType) in.readValue(classLoader);
        drawType = (DrawFigureBgHelper.DrawType) in.readValue(classLoader);
        backgroundTextureId = in.readInt();
        backgroundBlurRadius = in.readInt();
        backgroundColor = in.readInt();
        backgroundOpacity = in.readInt();
        thickness = in.readFloat();
        backgroundPadding = in.readFloat();
        lastUsed = in.readLong();
        id = in.readLong();
        fontIndex = in.readInt();
        textLeft = in.readFloat();
        textTop = in.readFloat();
        lampX = in.readFloat();
        lampY = in.readFloat();
        glowSize = in.readFloat();
        glowAlpha = in.readInt();
        fontId = in.readInt();
        fontUri = in.readString();
        defaultFontFamily = in.readString();
        defaultFontStyle = in.readInt();
        textureUri = in.readString();
        backgroundUri = in.readString();
        glowColor = in.readInt();
        lineSpacingMultiplier = in.readFloat();
        // Any byte other than 1 reads as false.
        isVertical = in.readByte() == 1;
        bubbleId = in.readInt();
        bubbleColor = in.readInt();
        bubbleColorAlpha = in.readInt();
        bubbleBorderColor = in.readInt();
        bubbleBorderSize = in.readFloat();
        bubbleGlowColor = in.readInt();
        bubbleGlowAlpha = in.readInt();
        bubbleGlowSize = in.readFloat();
        bubbleFlipHorizontal = in.readByte() == 1;
        bubbleFlipVertical = in.readByte() == 1;

        this.textPathCookie = in.readParcelable(classLoader);

        borderTextureId = in.readInt();
        borderGradientId = in.readInt();
        textureBorderUri = in.readString();
        // The unchecked cast relies on writeToParcel having stored a LinkedHashMap or null here.
        charColors = (LinkedHashMap<Integer, Integer>) in.readSerializable();

        shaderXOffset = in.readFloat();
        shaderYOffset = in.readFloat();
        shaderScale = in.readFloat();
        isFlipHorizontal = in.readByte() == 1;
        isFlipVertical = in.readByte() == 1;
        maskId = in.readInt();
        maskOpacity = in.readInt();
        isMaskFlipH = in.readByte() == 1;
        isMaskFlipV = in.readByte() == 1;
        maskXOffset = in.readFloat();
        maskYOffset = in.readFloat();
        maskScale = in.readFloat();
        maskSide = in.readInt();

        uniqueId = (UUID) in.readSerializable();

        templateId = in.readInt();
        shadowAngle = in.readFloat();
        shadowDistance = in.readFloat();
        multiColorType = (TextEditorMagicTemplate.MultiColorType) in.readValue(classLoader);

        letterSpacingMultiplier = in.readFloat();
        mirrorMode = in.readByte() == 1;
        mirrorAlpha = in.readInt();
        mirrorY = in.readFloat();
        mirrorLevel = in.readInt();
        scaleX = in.readFloat();
        shadowColor = in.readInt();
        customTexturePath = (PhotoPath) in.readSerializable();
        customBorderTexturePath = (PhotoPath) in.readSerializable();
        customBGTexturePath = (PhotoPath) in.readSerializable();
        this.scaleFactor = in.readFloat();

        // Each parcelable is read with its own class's loader.
        interval = in.readParcelable(Interval.class.getClassLoader());
        animation = in.readParcelable(Animation.class.getClassLoader());

        this.version = in.readString();

        isTextWidthFixed = in.readByte() == 1;
        isAutoHyphenation = in.readByte() == 1;
        this.maxLineWidth = in.readFloat();
        shadowXRatio = in.readFloat();
        shadowYRatio = in.readFloat();
        isTextForList = in.readByte() == 1;
        isTextCellSelected = in.readByte() == 1;
        editing = in.readByte() == 1;
    }

    /**
     * Parcelable requires this static CREATOR; createFromParcel delegates to the Parcel
     * constructor and newArray returns an array of nulls.
     */
    public static final Creator<TextCookie> CREATOR = new Creator<TextCookie>() {
        @Override
        public TextCookie createFromParcel(Parcel source) {
            return new TextCookie(source);
        }

        @Override
        public TextCookie[] newArray(int size) {
            return new TextCookie[size];
        }
    };

    // Field accessors used by StyleSerializer

    static String getFontUri(TextCookie cookie) {
        // Returns the stored String rather than a Uri, so serialize can write it directly.
        return cookie.fontUri;
    }

    static int getGlowAlpha(TextCookie cookie) {
        return cookie.glowAlpha;
    }

    static int getGlowColor(TextCookie cookie) {
        return cookie.glowColor;
    }

    static float getGlowSize(TextCookie cookie) {
        return cookie.glowSize;
    }

    static int getGradientAlpha(TextCookie cookie) {
        return cookie.gradientAlpha;
    }

    static int getGradientId(TextCookie cookie) {
        return cookie.gradientId;
    }

    static int getMaskId(TextCookie cookie) {
        return cookie.maskId;
    }

    static int getMirrorAlpha(TextCookie cookie) {
        return cookie.mirrorAlpha;
    }

    static int getMirrorLevel(TextCookie cookie) {
        return cookie.mirrorLevel;
    }

    static boolean isMirrorMode(TextCookie cookie) {
        return cookie.mirrorMode;
    }

    static float getMirrorY(TextCookie cookie) {
        return cookie.mirrorY;
    }

    static TextEditorMagicTemplate.MultiColorType getMultiColorType(TextCookie cookie) {
        return cookie.multiColorType;
    }

    static int getShadowAlpha(TextCookie cookie) {
        return cookie.shadowAlpha;
    }

    static float getShadowAngle(TextCookie cookie) {
        return cookie.shadowAngle;
    }

    static float getShadowDistance(TextCookie cookie) {
        return cookie.shadowDistance;
    }

    static int getShadowRadius(TextCookie cookie) {
        return cookie.shadowRadius;
    }

    static float getShadowXRatio(TextCookie cookie) {
        return cookie.shadowXRatio;
    }

    static float getShadowYRatio(TextCookie cookie) {
        return cookie.shadowYRatio;
    }

    static DrawFigureBgHelper.ShapeType getShapeType(TextCookie cookie) {
        return cookie.shapeType;
    }

    static TextPathDetails.TextPathCookie getTextPathCookie(TextCookie cookie) {
        return cookie.textPathCookie;
    }

    static int getTextureAlpha(TextCookie cookie) {
        return cookie.textureAlpha;
    }

    static int getTextureId(TextCookie cookie) {
        return cookie.textureId;
    }

    static float getThickness(TextCookie cookie) {
        return cookie.thickness;
    }

    static void setAnimation(TextCookie cookie, Animation animation) {
        // These static setters assign the fields directly, alongside the instance setters of the
        // same names.
        cookie.animation = animation;
    }

    static void setMirrorAlpha(TextCookie cookie, int mirrorAlpha) {
        cookie.mirrorAlpha = mirrorAlpha;
    }

    static void setMirrorLevel(TextCookie cookie, int mirrorLevel) {
        cookie.mirrorLevel = mirrorLevel;
    }

    static void setMirrorMode(TextCookie cookie, boolean mirrorMode) {
        cookie.mirrorMode = mirrorMode;
    }

    static void setMirrorY(TextCookie cookie, float mirrorY) {
        cookie.mirrorY = mirrorY;
    }

    static void setTextPathCookie(TextCookie cookie, TextPathDetails.TextPathCookie textPathCookie) {
        cookie.textPathCookie = textPathCookie;
    }

    static Animation getAnimation(TextCookie cookie) {
        return cookie.animation;
    }

    static int getBackgroundColor(TextCookie cookie) {
        return cookie.backgroundColor;
    }

    static int getBackgroundOpacity(TextCookie cookie) {
        return cookie.backgroundOpacity;
    }

    static int getBorderColor(TextCookie cookie) {
        return cookie.borderColor;
    }

    static int getBorderColorAlpha(TextCookie cookie) {
        return cookie.borderColorAlpha;
    }

    static int getBorderGradientId(TextCookie cookie) {
        return cookie.borderGradientId;
    }

    static float getBorderSize(TextCookie cookie) {
        return cookie.borderSize;
    }

    static int getBorderTextureId(TextCookie cookie) {
        return cookie.borderTextureId;
    }

    static int getColor(TextCookie cookie) {
        return cookie.color;
    }

    static int getColorAlpha(TextCookie cookie) {
        return cookie.colorAlpha;
    }

    static DrawFigureBgHelper.DrawType getDrawType(TextCookie cookie) {
        return cookie.drawType;
    }

    static int getFontId(TextCookie cookie) {
        return cookie.fontId;
    }

    /**
     * Gson adapter for a compact style-only JSON form. serialize writes each style group only when
     * it differs from its default, and deserialize starts from a new TextCookie and restores the
     * same defaults for omitted members, so alphas of 255, or 100 for glow alpha, survive without
     * being written. Text, position, size and uniqueId are not part of this form, so a read cookie
     * gets a new random uniqueId.
     */
    public static class StyleSerializer implements JsonSerializer<TextCookie>, JsonDeserializer<TextCookie> {
        /**
         * fontId is written whenever this is true, which it is from construction; nothing in this
         * class changes it.
         */
        private boolean writeFontId = true;

        /**
         * Prefers the current key and otherwise returns the legacy name, even when that is missing
         * too, in which case the caller's has check fails. Example: an object holding only
         * mShadowRadius yields mShadowRadius.
         */
        private static String keyOf(JsonObject object, String key, String legacyKey) {
            return object.has(key) ? key : legacyKey;
        }

        @Override
        public TextCookie deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // The new cookie brings a random uniqueId and the remote config colors, which stay
            // wherever the JSON lacks a member.
            TextCookie tc = new TextCookie();
            JsonObject object = json.getAsJsonObject();

            if (object.has("fontId")) {
                tc.setFontId(object.get("fontId").getAsInt());
            }
            if (object.has("fontUri")) {
                // Parsed into a Uri, then stored again as its string form by setFontUri.
                tc.setFontUri(Uri.parse(object.get("fontUri").getAsString()));
            }
            // With colorAlpha present, the color read is rebuilt through withAlpha; without it the
            // color is kept as read and the alpha set to 255.
            if (object.has("color")) {
                tc.setFillColor(object.get("color").getAsInt());
                if (object.has("colorAlpha")) {
                    tc.setFillAlpha(object.get("colorAlpha").getAsInt());
                    tc.setFillColor(TextEditorComponent.withAlpha(tc.getFillAlpha(), tc.getFillColor()));
                } else {
                    tc.setFillAlpha(255);
                }
            }
            // A gradient without gradientAlpha gets 255, mirroring serialize, which omits 255.
            if (object.has("gradientId")) {
                tc.setGradientId(object.get("gradientId").getAsInt());
                if (object.has("gradientAlpha")) {
                    tc.setGradientAlpha(object.get("gradientAlpha").getAsInt());
                } else {
                    tc.setGradientAlpha(255);
                }
            }
            // setTextureId also refreshes customTexturePath from TextureRepository.
            if (object.has("textureId")) {
                tc.setTextureId(object.get("textureId").getAsInt());
                if (object.has("textureAlpha")) {
                    tc.setTextureAlpha(object.get("textureAlpha").getAsInt());
                } else {
                    tc.setTextureAlpha(255);
                }
            }
            // glowAlpha falls back to 100, matching serialize, which leaves it out only at 100; a
            // missing glowColor leaves the field at 0.
            if (object.has("glowSize")) {
                tc.setGlowSize(object.get("glowSize").getAsFloat());
                if (object.has("glowColor")) {
                    tc.setGlowColor(object.get("glowColor").getAsInt());
                }
                if (object.has("glowAlpha")) {
                    tc.setGlowAlpha(object.get("glowAlpha").getAsInt());
                } else {
                    tc.setGlowAlpha(100);
                }
            }
            // serialize writes exactly one of borderTextureId, borderGradientId and borderColor;
            // the others keep their defaults, -1 for the ids and the remote config color for
            // borderColor. setBorderTextureId refreshes the border path.
            if (object.has("borderSize")) {
                tc.setBorderSize(object.get("borderSize").getAsFloat());
                if (object.has("borderColor")) {
                    tc.setBorderColor(object.get("borderColor").getAsInt());
                }
                if (object.has("borderTextureId")) {
                    tc.setBorderTextureId(object.get("borderTextureId").getAsInt());
                }
                if (object.has("borderGradientId")) {
                    tc.setBorderGradientId(object.get("borderGradientId").getAsInt());
                }
                if (object.has("borderColorAlpha")) {
                    tc.setBorderColorAlpha(object.get("borderColorAlpha").getAsInt());
                } else {
                    tc.setBorderColorAlpha(255);
                }
            }
            // The shadow block is entered only when the key "shadowRadius" or "mShadowRadius" is
            // present. Angle, distance and alpha are read only inside it, so without that key the
            // shadow stays at the constructor defaults.
            String radiusKey = keyOf(object, "shadowRadius", "mShadowRadius");
            if (object.has(radiusKey)) {
                tc.setShadowRadius(object.get(radiusKey).getAsInt());
                if (object.has("shadowAngle")) {
                    tc.setShadowAngle(object.get("shadowAngle").getAsFloat());
                }
                if (object.has("shadowDistance")) {
                    tc.setShadowDistance(object.get("shadowDistance").getAsFloat());
                }
                String alphaKey = keyOf(object, "shadowAlpha", "mShadowAlpha");
                if (object.has(alphaKey)) {
                    tc.setShadowAlpha(object.get(alphaKey).getAsInt());
                } else {
                    tc.setShadowAlpha(255);
                }
                // The ratios are assigned straight to the fields, as the class has no setters for
                // them.
                if (object.has("shadowXRatio")) {
                    tc.shadowXRatio = object.get("shadowXRatio").getAsFloat();
                }
                if (object.has("shadowYRatio")) {
                    tc.shadowYRatio = object.get("shadowYRatio").getAsFloat();
                }
            }

            // Background shape, draw type, color, opacity and thickness are read as one group. If
            // any step throws, the shape falls back to NONE, but a draw type or color set before
            // the failure stays. For example, DrawType.COLOR with no background color member
            // makes get return null, and getAsInt then throws into the catch.
            String shapeKey = keyOf(object, "shapeType", "mShapeType");
            if (object.has(shapeKey)) {
                try {
                    tc.setShapeType(context.deserialize(object.get(shapeKey), DrawFigureBgHelper.ShapeType.class));
                    tc.setDrawType(context.deserialize(object.get(keyOf(object, "drawType", "mDrawType")), DrawFigureBgHelper.DrawType.class));
                    if (tc.getDrawType() == DrawFigureBgHelper.DrawType.COLOR) {
                        tc.setBackgroundColor(object.get(keyOf(object, "backgroundColor", "mBackgroundColor")).getAsInt());
                    }

                    // Opacity defaults to 255 when missing, matching serialize, which omits 255.
                    String opacityKey = keyOf(object, "backgroundOpacity", "mBackgroundOpacity");
                    if (object.has(opacityKey)) {
                        tc.setBackgroundOpacity(object.get(opacityKey).getAsInt());
                    } else {
                        tc.setBackgroundOpacity(255);
                    }

                    String thicknessKey = keyOf(object, "thickness", "mThickness");
                    // A missing thickness keeps the 0.005f initializer.
                    if (object.has(thicknessKey)) {
                        tc.setThickness(object.get(thicknessKey).getAsFloat());
                    }
                } catch (Exception e) {
                    tc.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
                }
            } else {
                // No shape key at all gives NONE, the same as the initializer.
                tc.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
            }

            // A missing maskId leaves 0, which serialize treats as no mask.
            if (object.has("maskId")) {
                tc.setMaskId(object.get("maskId").getAsInt());
            }

            // serialize writes this under the key multiColor, and the Gson context turns it back
            // into the enum.
            if (object.has("multiColor")) {
                TextEditorMagicTemplate.MultiColorType multiColorType = context.deserialize(object.get("multiColor"), TextEditorMagicTemplate.MultiColorType.class);
                tc.setMultiColorType(multiColorType);
            }

            // The member's presence alone turns mirror mode on, whatever its value. mirrorY and
            // mirrorLevel must then be present: get returns null for a missing member and the
            // getAs call throws.
            if (object.has("mirrorMode")) {
                setMirrorMode(tc, true);
                setMirrorY(tc, object.get("mirrorY").getAsFloat());
                setMirrorLevel(tc, object.get("mirrorLevel").getAsInt());
                if (object.has("mirrorAlpha")) {
                    setMirrorAlpha(tc, object.get("mirrorAlpha").getAsInt());
                } else {
                    setMirrorAlpha(tc, 255);
                }
            }

            // serialize writes textPathCookie; the legacy mTextPathCookie is also read.
            String textPathKey = keyOf(object, "textPathCookie", "mTextPathCookie");
            if (object.has(textPathKey)) {
                TextPathDetails.TextPathCookie textPathCookie = context.deserialize(object.get(textPathKey), TextPathDetails.TextPathCookie.class);
                setTextPathCookie(tc, textPathCookie);
            }

            // The animation is rebuilt through the Gson context and set directly on the field.
            if (object.has("animation")) {
                Animation animation = context.deserialize(object.get("animation"), Animation.class);
                setAnimation(tc, animation);
            }

            return tc;
        }

        @Override
        public JsonElement serialize(TextCookie src, Type typeOfSrc, JsonSerializationContext context) {
            // Adds members group by group, skipping each group whose gate value is at its default.
            JsonObject object = new JsonObject();

            if (writeFontId) {
                object.addProperty("fontId", getFontId(src));
            }
            if (getFontUri(src) != null) {
                object.addProperty("fontUri", getFontUri(src));
            }

            // Only one fill source is written: texture first, then gradient, then color. Example:
            // textureId 3 with gradientId 5 writes just textureId 3, so reading it back leaves
            // gradientId at -1.
            if (getTextureId(src) >= 0) {
                object.addProperty("textureId", getTextureId(src));
                if (getTextureAlpha(src) != 255) {
                    object.addProperty("textureAlpha", getTextureAlpha(src));
                }
            } else if (getGradientId(src) >= 0) {
                object.addProperty("gradientId", getGradientId(src));
                if (getGradientAlpha(src) != 255) {
                    object.addProperty("gradientAlpha", getGradientAlpha(src));
                }
            } else {
                object.addProperty("color", getColor(src));
                if (getColorAlpha(src) != 255) {
                    object.addProperty("colorAlpha", getColorAlpha(src));
                }
            }

            // glowColor is written with every glow; glowAlpha only when it is not 100.
            if (getGlowSize(src) != 0) {
                object.addProperty("glowSize", getGlowSize(src));
                object.addProperty("glowColor", getGlowColor(src));
                if (getGlowAlpha(src) != 100) {
                    object.addProperty("glowAlpha", getGlowAlpha(src));
                }
            }

            // Example: borderTextureId -1 and borderGradientId 2 write borderGradientId 2 and no
            // borderColor, so a read cookie keeps the remote config border color.
            if (getBorderSize(src) != 0) {
                object.addProperty("borderSize", getBorderSize(src));

                if (getBorderTextureId(src) != -1) {
                    object.addProperty("borderTextureId", getBorderTextureId(src));
                } else if (getBorderGradientId(src) != -1) {
                    object.addProperty("borderGradientId", getBorderGradientId(src));
                } else {
                    object.addProperty("borderColor", getBorderColor(src));
                }

                if (getBorderColorAlpha(src) != 255) {
                    object.addProperty("borderColorAlpha", getBorderColorAlpha(src));
                }
            }

            // Radius 0 drops the whole shadow group, and deserialize reads angle, distance and
            // ratios only under a radius, so the two sides agree. Angle and distance are always
            // written inside the group.
            if (getShadowRadius(src) != 0) {
                object.addProperty("shadowRadius", getShadowRadius(src));
                if (getShadowAlpha(src) != 255) {
                    object.addProperty("shadowAlpha", getShadowAlpha(src));
                }
                object.addProperty("shadowAngle", getShadowAngle(src));
                object.addProperty("shadowDistance", getShadowDistance(src));

                if (getShadowXRatio(src) != 0) {
                    object.addProperty("shadowXRatio", getShadowXRatio(src));
                }

                if (getShadowYRatio(src) != 0) {
                    object.addProperty("shadowYRatio", getShadowYRatio(src));
                }
            }

            // drawType is written with every shape, and backgroundColor only for COLOR, which is
            // exactly when deserialize reads it.
            if (getShapeType(src) != DrawFigureBgHelper.ShapeType.NONE) {
                object.add("shapeType", context.serialize(getShapeType(src)));
                object.add("drawType", context.serialize(getDrawType(src)));
                if (getDrawType(src) == DrawFigureBgHelper.DrawType.COLOR) {
                    object.addProperty("backgroundColor", getBackgroundColor(src));
                }
                if (getBackgroundOpacity(src) != 255) {
                    object.addProperty("backgroundOpacity", getBackgroundOpacity(src));
                }
                // thickness is always written with a shape, even at its 0.005f initializer.
                object.addProperty("thickness", getThickness(src));
            }
            // 0 means no mask here.
            if (getMaskId(src) != 0) {
                object.addProperty("maskId", getMaskId(src));
            }

            if (getMultiColorType(src) != TextEditorMagicTemplate.MultiColorType.NONE) {
                object.add("multiColor", context.serialize(getMultiColorType(src)));
            }

            // mirrorY and mirrorLevel are always written with mirrorMode, which deserialize needs.
            if (isMirrorMode(src)) {
                object.addProperty("mirrorMode", true);
                object.addProperty("mirrorY", getMirrorY(src));
                object.addProperty("mirrorLevel", getMirrorLevel(src));
                if (getMirrorAlpha(src) != 255) {
                    object.addProperty("mirrorAlpha", getMirrorAlpha(src));
                }
            }

            // Written under textPathCookie, which keyOf on the reading side prefers.
            if (getTextPathCookie(src) != null) {
                object.add("textPathCookie", context.serialize(getTextPathCookie(src)));
            }

            if (getAnimation(src) != null) {
                object.add("animation", context.serialize(getAnimation(src)));
            }

            return object;
        }
    }

}
