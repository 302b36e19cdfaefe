/*
 * Draws a string along a vector outline that is scaled into a given box, fitting text size and
 * letter spacing so the text spans the path, with optional per-character colours and an optional
 * fill of the outline underneath. TextPathDetails caches the transformed Path and rebuilds it when
 * the box size changes, or after a flip or a new TextPath has reset it to null. Settings can be
 * captured in a TextPathCookie, which round-trips through Parcel, Java serialization and JSON via
 * TextPathDeSerializer. Applying a cookie looks the outline up by id in TextPathManager. drawText
 * puts the caller's TextPaint size and letter spacing back before it returns.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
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
import com.ixlevia.photostudio.data.TextPath;
import com.ixlevia.photostudio.utils.TextPathManager;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;

public class TextPathDetails {
    private Uri pathUri;
    private TextPath textPath;
    /**
     * Outline already translated, scaled to the last box and flipped; null means the next drawText
     * must rebuild it.
     */
    private Path path;
    private final Paint fillPaint;
    /**
     * Box size the cached path was built for, compared in rebuildPath to detect a resize.
     */
    private int lastWidth;
    private int lastHeight;

    /**
     * Scales the vertical offset from the path: drawText uses textSize * verticalAlign / 2.
     */
    private float verticalAlign = 0.5f;
    /**
     * Fraction of the leftover path length (path length minus text width) placed before the text.
     */
    private float leftOffset = 0;
    private float textSizeMultiplier = 1.0f;

    /**
     * Scratch rectangle reused for every bounds computation, so its contents are only valid right
     * after a computeBounds call.
     */
    private RectF bounds = new RectF();
    private final PathMeasure pathMeasure = new PathMeasure();
    private boolean flipHorizontal = false;
    private boolean flipVertical;
    /**
     * When true, per-character colours are used with their own alpha; otherwise their alpha byte
     * is replaced by the paint's alpha.
     */
    private boolean useRawColors = false;
    
    /**
     * Maps a char index in the drawn text (UTF-16 units, as from toCharArray) to an ARGB colour;
     * missing indices keep the paint colour.
     */
    private HashMap<Integer, Integer> charColors;

    public TextPathDetails(@Nullable Paint fillPaint) {
        this(fillPaint, null);
    }

    public TextPathDetails(TextPathCookie cookie) {
        this(null, cookie);
    }

    /**
     * The cookie is applied after fillPaint is set; instances built from a cookie have no
     * fillPaint, so the outline is never filled for them.
     */
    private TextPathDetails(@Nullable Paint fillPaint, @Nullable TextPathCookie cookie) {
        this.fillPaint = fillPaint;
        if (cookie != null) {
            TextPathCookie.applyCookie(cookie, this);
        }
    }

    /**
     * Measures with the paint as fitTextToPath left it, so the slack reflects the fitted size and
     * spacing; e.g. length 500, text 300, leftOffset 0.5, offset 10 gives 200 * 0.5 + 10 = 110,
     * and the clamp keeps the start at or after the path's start.
     */
    private float computeTextOffset(String text, TextPaint textPaint, int offset) {
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float length = pathMeasure.getLength() - textPaint.measureText(text);
        return Math.max(length * leftOffset + offset, 0);
    }

    /**
     * Scales the text size so the text plus offset on both sides fills the path, caps it at three
     * quarters of the path length, then applies the multiplier; e.g. size 40, path 600, width 200,
     * offset 0 gives min(120, 450) * 1 = 120. Letter spacing is then stepped by 0.001 em until the
     * width reaches pathLength * multiplier, and stepped back while it overshoots. The spacing is
     * left on the paint for the caller to restore.
     */
    private float fitTextToPath(String text, TextPaint textPaint, int offset) {
        pathMeasure.setPath(path, false);
        final float pathLength = pathMeasure.getLength();

        float widthText = textPaint.measureText(text);
        float textSize = textPaint.getTextSize();
        textSize = Math.min(textSize * pathLength / (widthText + offset * 2), 0.75F * pathLength) * textSizeMultiplier;
        textPaint.setTextSize(textSize);

        widthText = textPaint.measureText(text);

        final float szA = pathLength * textSizeMultiplier;

        float letterSpacing = textPaint.getLetterSpacing();

        float sz = widthText;
        while (sz < szA) {
            letterSpacing += 0.001f;
            textPaint.setLetterSpacing(letterSpacing);
            
            sz = textPaint.measureText(text);
            // Stops when a spacing change leaves the width unchanged (as for empty text), which
            // would otherwise loop forever.
            if (sz == widthText) {
                break;
            }
        }

        while (sz > szA) {
            letterSpacing -= 0.001f;
            textPaint.setLetterSpacing(letterSpacing);
            
            sz = textPaint.measureText(text);
            if (sz == widthText) {
                break;
            }
        }
        return textSize;
    }

    /**
     * Keeps the RGB bytes of color and puts alpha in the top byte; e.g. alpha 0x80 with 0xFF112233
     * gives 0x80112233.
     */
    private int withAlpha(int alpha, int color) {
        return (alpha << 24) | (((color >> 16) & 0xFF) << 16) | (((color >> 8) & 0xFF) << 8) | (color & 0xFF);
    }
    
    @Nullable
    private Path getOutlinePath() {
        if (textPath != null) {
            return textPath.buildPath();
        } else {
            return null;
        }
    }

    /**
     * Because && binds tighter than ||, this rebuilds either on the first build (positive size, an
     * outline present, no cached path) or when a cached path exists and the box size changed. The
     * outline is moved to the origin and scaled uniformly by the smaller ratio, so a 200x100
     * outline in a 400x400 box gets ratio 2 and becomes 400x200.
     */
    private void rebuildPath(int width, int height, TextPaint textPaint) {
        if (width > 0 && height > 0 && getOutlinePath() != null && path == null || path != null && (lastWidth != width || lastHeight != height)) {
            path = new Path();
            path.addPath(getOutlinePath());
            path.computeBounds(bounds, false);
            Matrix matrix = new Matrix();
            float ratio = Math.min(width / bounds.width(), height / bounds.height());
            matrix.postTranslate(-bounds.left, -bounds.top);
            matrix.postScale(ratio, ratio, 0, 0);
            path.transform(matrix);

            // Flips around the scaled path's own centre so flipping mirrors the shape in place
            // instead of moving it out of the box.
            Matrix scaleMatrix = new Matrix();
            path.computeBounds(bounds, false);
            scaleMatrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1, bounds.centerX(), bounds.centerY());
            path.transform(scaleMatrix);
            lastWidth = width;
            lastHeight = height;
        }
    }
    
    /**
     * Clearing path forces the next drawText to rebuild from the new outline; the Uri is taken
     * from the TextPath so a later cookie records it.
     */
    void applyTextPath(@Nullable TextPath textPath) {
        this.textPath = textPath;
        this.pathUri = textPath == null ? null : textPath.getResourceUri();
        this.path = null;
    }
    
    public float getLeftOffset() {
        return leftOffset;
    }

    public float getVerticalAlign() {
        return verticalAlign;
    }

    public float getTextSizeMultiplier() {
        return textSizeMultiplier;
    }

    public void setLeftOffset(float leftOffset) {
        this.leftOffset = leftOffset;
    }
    
    public void setTextSizeMultiplier(float multiplier) {
        this.textSizeMultiplier = multiplier;
    }
    
    public void setVerticalAlign(float verticalAlign) {
        this.verticalAlign = verticalAlign;
    }
    
    /**
     * Order matters: the path is rebuilt first, the caller's size and spacing are saved before
     * fitting changes them, and the fill is drawn before the text so the text sits on top.
     */
    void drawText(Canvas canvas, String text, int width, int height, TextPaint textPaint, boolean alternativeColor, int offset, boolean canUseSingleCharColor) {
        rebuildPath(width, height, textPaint);
        if (path == null) {
            return;
        }

        float initialTextSize = textPaint.getTextSize();
        float initialLetterSpacing = textPaint.getLetterSpacing();
        textPaint.setTextSize(fitTextToPath(text, textPaint, offset));
        canvas.save();
        path.computeBounds(bounds, false);

        if (fillPaint != null && alternativeColor) {
            canvas.drawPath(path, fillPaint);
        }

        if (!TextUtils.isEmpty(text)) {
            // E.g. a fitted size of 120 with verticalAlign 0.5 shifts the glyphs 30 px off the
            // path line.
            float vOffset = textPaint.getTextSize() * verticalAlign / 2f;
            float hOffset = computeTextOffset(text, textPaint, offset);
            // Each character is drawn alone at a running hOffset advanced by its measured width,
            // so each one can take its own colour.
            if (charColors != null && canUseSingleCharColor) {
                final int textColor = textPaint.getColor();
                final char[] chars = text.toCharArray();
                for (int charIndex = 0; charIndex < text.length(); charIndex++) {
                    Integer color = charColors != null ? charColors.get(charIndex) : null;
                    if (color != null) {
                        textPaint.setColor(useRawColors ? color : withAlpha(textPaint.getAlpha(), color));
                    } else {
                        textPaint.setColor(textColor);
                    }

                    canvas.drawTextOnPath(chars, charIndex, 1, path, hOffset, vOffset, textPaint);
                    hOffset += textPaint.measureText(chars, charIndex, 1);
                }
                // Puts back the colour saved before the loop, since the last character may have
                // changed it.
                textPaint.setColor(textColor);
            } else {
                canvas.drawTextOnPath(text, path, hOffset, vOffset, textPaint);
            }
        }

        canvas.restore();
        textPaint.setTextSize(initialTextSize);
        textPaint.setLetterSpacing(initialLetterSpacing);
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public void setCharColors(HashMap<Integer, Integer> charColors) {
        this.charColors = charColors;
    }

    public void setUseRawColors(boolean useRawColors) {
        this.useRawColors = useRawColors;
    }

    /**
     * Flips are applied when the path is built, so the cached path is dropped to pick up the
     * change.
     */
    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
        path = null;
    }

    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
        path = null;
    }
    
    /**
     * Height the unflipped outline would have when scaled to width with its aspect ratio kept;
     * e.g. bounds 200x100 at width 400 give 200, and no outline gives 0.
     */
    int getScaledHeight(int width) {
        if (getOutlinePath() == null) {
            return 0;
        }
        
        getOutlinePath().computeBounds(bounds, false);
        return (int) (bounds.height() * width / bounds.width());
    }
    
    @Nullable
    public TextPath getTextPath() {
        return textPath;
    }
    
    public TextPathCookie toCookie() {
        return new TextPathCookie(this);
    }
    
    /**
     * Snapshot of the settings without the drawing state; the TextPath is kept only as its id. The
     * Uri is transient, so Java serialization drops it while Parcel and JSON carry it. equals
     * covers every field but the Uri, and hashCode uses a subset of those, so equal cookies hash
     * alike.
     */
    public static class TextPathCookie implements Parcelable, Serializable {
        private static final long serialVersionUID = 5239449809682649782L;
        /**
         * Id stored when the details have no TextPath.
         */
        private static final int UNDEFINED = -1;
        private int textPathId;
        private float verticalAlign;
        private float leftOffset;
        private float textSizeMultiplier;
                
        private boolean flipHorizontal;
        private boolean flipVertical;

        private final transient Uri textPathUri;
        
        private TextPathCookie(TextPathDetails details) {
            this(details.getTextPath() != null ? details.getTextPath().getId() : UNDEFINED, details.verticalAlign, details.leftOffset, 
                    details.textSizeMultiplier, details.isFlipHorizontal(), details.isFlipVertical(), details.pathUri);
        }

        public TextPathCookie(TextPathCookie textPath) {
            this(textPath.textPathId, textPath.verticalAlign, textPath.leftOffset, textPath.textSizeMultiplier, textPath.flipHorizontal, textPath.flipVertical, textPath.textPathUri);
        }

        /**
         * Shared by every other constructor and the JSON reader.
         */
        private TextPathCookie(int textPathId, float verticalAlign, float leftOffset, float textSizeMultiplier, boolean flipHorizontal, boolean flipVertical, Uri textPathUri) {
            this.textPathId = textPathId;
            this.verticalAlign = verticalAlign;
            this.leftOffset = leftOffset;
            this.textSizeMultiplier = textSizeMultiplier;
            this.flipHorizontal = flipHorizontal;
            this.flipVertical = flipVertical;
            this.textPathUri = textPathUri;
        }

        public boolean isFlipHorizontal() {
            return flipHorizontal;
        }

        public boolean isFlipVertical() {
            return flipVertical;
        }

        public float getLeftOffset() {
            return leftOffset;
        }

        public int getTextPathId() {
            return textPathId;
        }

        public Uri getTextPathUri() {
            return textPathUri;
        }

        public float getTextSizeMultiplier() {
            return textSizeMultiplier;
        }

        public float getVerticalAlign() {
            return verticalAlign;
        }

        public void setFlipHorizontal(boolean flipHorizontal) {
            this.flipHorizontal = flipHorizontal;
        }

        public void setFlipVertical(boolean flipVertical) {
            this.flipVertical = flipVertical;
        }

        public void setLeftOffset(float leftOffset) {
            this.leftOffset = leftOffset;
        }

        public void setTextPathId(int textPathId) {
            this.textPathId = textPathId;
        }

        public void setTextSizeMultiplier(float textSizeMultiplier) {
            this.textSizeMultiplier = textSizeMultiplier;
        }

        public void setVerticalAlign(float verticalAlign) {
            this.verticalAlign = verticalAlign;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TextPathCookie that = (TextPathCookie) o;

            if (textPathId != that.textPathId) return false;
            if (Float.compare(that.verticalAlign, verticalAlign) != 0) return false;
            if (Float.compare(that.leftOffset, leftOffset) != 0) return false;
            if (that.flipHorizontal != flipHorizontal) return false;
            if (that.flipVertical != flipVertical) return false;
            return Float.compare(that.textSizeMultiplier, textSizeMultiplier) == 0;
        }

        @Override
        public int hashCode() {
            int result = textPathId;
            // A zero value (either sign, since -0.0f == +0.0f) contributes 0; other values
            // contribute their bit pattern.
            result = 31 * result + (verticalAlign != +0.0f ? Float.floatToIntBits(verticalAlign) : 0);
            result = 31 * result + (leftOffset != +0.0f ? Float.floatToIntBits(leftOffset) : 0);
            result = 31 * result + (textSizeMultiplier != +0.0f ? Float.floatToIntBits(textSizeMultiplier) : 0);
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match the Parcel constructor's read order; booleans go as ints 1 or
            // 0.
            dest.writeInt(textPathId);
            dest.writeFloat(verticalAlign);
            dest.writeFloat(leftOffset);
            dest.writeFloat(textSizeMultiplier);
            dest.writeInt(flipHorizontal ? 1 : 0);
            dest.writeInt(flipVertical ? 1 : 0);
            dest.writeParcelable(textPathUri, 0);
        }

        public static final Parcelable.Creator<TextPathCookie> CREATOR = new Parcelable.Creator<TextPathCookie>() {
            @Override
            public TextPathCookie createFromParcel(Parcel source) {
                return new TextPathCookie(source);
            }

            @Override
            public TextPathCookie[] newArray(int size) {
                return new TextPathCookie[size];
            }
        };

        protected TextPathCookie(Parcel in) {
            // Java evaluates arguments left to right, so the reads happen in the same order as
            // writeToParcel wrote them.
            this(in.readInt(), in.readFloat(), in.readFloat(), in.readFloat(), in.readInt() == 1, in.readInt() == 1, (Uri) in.readParcelable(Uri.class.getClassLoader()));
        }


        static void applyCookie(TextPathCookie textPathCookie, TextPathDetails textPathDetails) {
            textPathCookie.applyTo(textPathDetails);
        }
        
        /**
         * Fields are written directly, bypassing the setters, so a cached path in details is not
         * cleared; the constructor calls this while path is still null. The Uri comes from the
         * cookie, not from the TextPath found by id.
         */
        private void applyTo(@NonNull TextPathDetails details) {
            details.textPath = TextPathManager.getInstance().getPath(textPathId);
            details.verticalAlign = verticalAlign;
            details.leftOffset = leftOffset;
            details.textSizeMultiplier = textSizeMultiplier;

            details.flipHorizontal = flipHorizontal;
            details.flipVertical = flipVertical;
            details.pathUri = textPathUri;
        }
    }

    /**
     * Gson adapter that reads and writes cookie fields under explicit keys, handing the Uri to the
     * context for conversion.
     */
    public static class TextPathDeSerializer implements JsonDeserializer<TextPathCookie>, JsonSerializer<TextPathCookie> {
        @Override
        public TextPathCookie deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();

            // Every number and boolean key must be present: a missing key makes get return null
            // and the conversion call fails.
            final int textPathId = jsonObject.get("textPathId").getAsInt();
            final Uri textPathUri = context.deserialize(jsonObject.get("textPathUri"), Uri.class);
            final float verticalAlign = jsonObject.get("verticalAlign").getAsFloat();
            final float leftOffset = jsonObject.get("leftOffset").getAsFloat();
            final float textSizeMultiplier = jsonObject.get("textSizeMultiplier").getAsFloat();
            final boolean flipHorizontal = jsonObject.get("flipHorizontal").getAsBoolean();
            final boolean flipVertical = jsonObject.get("flipVertical").getAsBoolean();

            return new TextPathCookie(textPathId, verticalAlign, leftOffset, textSizeMultiplier, flipHorizontal, flipVertical, textPathUri);
        }

        @Override
        public JsonElement serialize(TextPathCookie src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();

            jsonObject.add("textPathUri", context.serialize(src.textPathUri, Uri.class));
            jsonObject.addProperty("textPathId", src.textPathId);
            jsonObject.addProperty("verticalAlign", src.verticalAlign);
            jsonObject.addProperty("leftOffset", src.leftOffset);
            jsonObject.addProperty("textSizeMultiplier", src.textSizeMultiplier);
            jsonObject.addProperty("flipHorizontal", src.flipHorizontal);
            jsonObject.addProperty("flipVertical", src.flipVertical);
            return jsonObject;
        }
    }
}
