/*
 * Draws one styled text block, described by a TextCookie, onto the ARGB pixel buffer held by the
 * base renderer, then reports that buffer through the callback. run calls renderToBitmap, which
 * copies the buffer into a bitmap, lets drawText paint on it, copies the result back and calls
 * onSuccess, or onError if anything is thrown. drawText turns the cookie's fractional sizes into
 * pixels and rebuilds the layout with the line breaks it had at edit size. It loads the stroke,
 * fill and background shaders into fields, then draws the background shape, an optional faded
 * reflection, the outline, the stroked and filled text through drawTextLayer and
 * drawStrokedLayout, and the mask last. drawText itself changes posX, posY, textSize and
 * layoutWidth, so a second call on the same instance starts from shifted values.
 */
package app.edit.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixlevia.photostudio.algorithm.NDKBridge;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.SvgBubble;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.AppConstants;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.BubbleStore;
import com.ixlevia.photostudio.utils.DeviceUtils;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.ExifOrientationUtils;
import com.ixlevia.photostudio.utils.GradientManager;
import com.ixlevia.photostudio.utils.TextMaskRegistry;
import com.ixlevia.photostudio.utils.TextMeasureUtils;
import com.ixlevia.photostudio.utils.TextureRepository;
import com.ixlevia.photostudio.visual.components.ExtendedStaticLayout;
import com.ixlevia.photostudio.visual.components.TextLayoutWithOverhang;
import com.ixlevia.photostudio.visual.components.TextPathDetails;
import com.ixlevia.posters.utils.TextLayoutUtilsKt;
import com.vdurmont.emoji.EmojiParser;

import app.context.StudioLib;
import gradient.GradientUtils;
import svg.ImageSource;
import svg.SvgLoader;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Renderer for styled text with effects, shadows, and bubbles.
 */
public class StyledTextRenderer extends BaseBitmapRenderer {

    /**
     * Writes the pixel buffer region to the bitmap.
     */
    private void writeBufferRegion(Bitmap bitmap, int x0, int y0, int xN, int yN) {
        // Both callers in this class pass the full image (x0 = y0 = 0, xN = width), so the pixel
        // copy covers every row.
        writeBufferRegionPixels(bitmap, x0, y0, xN, yN);
    }

    /**
     * Writes the pixel buffer region to the bitmap using pixel copy.
     */
    private void writeBufferRegionPixels(Bitmap bitmap, int x0, int y0, int xN, int yN) {
        // With no pixel buffer there is nothing to copy, and the bitmap keeps the blank contents
        // it was created with.
        if (pixels == null)
            return;
        // Clamps the row length to the columns left to the right of x0, so a region that runs past
        // the right edge is cut off rather than read out of range.
        int rowWidth = Math.min(xN, width - x0);
        yN = Math.min(yN, height - y0);

        for (int i = 0; i < yN; i++) {
            // Start of row i of the region in the row-major buffer: with width 1000, y0 = 0 and i
            // = 3 this is 3000 + x0.
            int offset = (i + y0) * width + x0;
            // Copies one row at a time into bitmap row i; xN is used as the stride, which matches
            // the buffer's row length only for the full-width region that callers here pass.
            bitmap.setPixels(pixels, offset, xN, 0, i, rowWidth, 1);
        }
    }

    /**
     * Reads the bitmap region back into the pixel buffer.
     */
    private void readBufferRegion(Bitmap bitmap, int x0, int y0, int xN, int yN) {
        readBufferRegionPixels(bitmap, x0, y0, xN, yN);
    }

    /**
     * Reads the bitmap region back into the pixel buffer using pixel copy.
     */
    private void readBufferRegionPixels(Bitmap bitmap, int x0, int y0, int xN, int yN) {
        // Same clamping as the write side, so a round trip over one region reads back exactly the
        // pixels it wrote.
        int rowWidth = Math.min(xN, width - x0);
        yN = Math.min(yN, height - y0);

        for (int i = 0; i < yN; i++) {
            int offset = (i + y0) * width + x0;
            // Pulls row i of the bitmap back into the shared buffer, overwriting the original
            // pixels with the rendered result.
            bitmap.getPixels(pixels, offset, xN, 0, i, rowWidth, 1);
        }
    }

    /**
     * Loads the background texture bitmap with scaling to match canvas dimensions.
     */
    private void loadTextureBitmap() {
        // An id the repository does not know falls back to its first texture id instead of leaving
        // the background without a texture.
        if (!TextureRepository.isTextureAvailable(backgroundId)) {
            backgroundId = TextureRepository.getIds()[0];
        }
        textureBitmap = TextureRepository.getInstance().getTextureBitmap(backgroundId);
        // With no texture bitmap the background is switched to a flat color fill, so drawFigure
        // never receives a missing texture for a texture draw.
        if (textureBitmap == null) {
            drawType = DrawFigureBgHelper.DrawType.COLOR;
            return;
        }

        // Texture sizes are kept relative to the width the cookie was edited at: edited at 1080
        // and rendered at 2160, scale is 2 and a 256 px tile becomes 512 px.
        float scale = (float) width / referenceWidth;
        if (scale != 1.0f) {
            int newWidth = (int) (textureBitmap.getWidth() * scale);
            int newHeight = (int) (textureBitmap.getHeight() * scale);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(textureBitmap, newWidth, newHeight, true);
            if (scaledBitmap != textureBitmap) {
                textureBitmap = scaledBitmap;
            }
        }
    }

    private final Rect bounds = new Rect();
    /**
     * Filled by drawBackgroundShape with the bounds of the drawn bubble or figure, in image
     * coordinates.
     */
    public final RectF resultBounds = new RectF();
    /**
     * Top-left of the text in output pixels; drawText later moves it up and left by the stroke
     * margin, and up again when it corrects for aspect ratio.
     */
    private float posX;
    private float posY;
    private final String text;
    private final int textColor;
    private final int strokeColor;
    private final int fontId;
    /**
     * Font size in output pixels, taken as a fraction of the output height; drawText may rescale
     * it when the output aspect ratio differs from the edit one.
     */
    private float textSize;
    /**
     * Starts as the cookie width fraction times the output width and is replaced by the fitted
     * layout's real width in drawText.
     */
    private float layoutWidth;
    /**
     * Border size as a fraction of the text size; the stroke is textSize times this value, and
     * negative values are clamped to zero.
     */
    private final float strokeWidth;
    private final int maxLines;
    private final Layout.Alignment alignment;
    private final float rotation;
    /**
     * Alpha of the border color, applied to the stroke paint and checked in drawTextLayer to skip
     * the stroke pass when it is zero.
     */
    private final int opacity;
    private int backgroundId;
    private Typeface typeface;
    private final int bubbleId;
    private final int bubbleColor;
    private final int bubbleColorAlpha;
    private final int bubbleBorderColor;
    private final float bubbleBorderSize;
    private final int bubbleGlowColor;
    private final int bubbleGlowAlpha;
    private final float bubbleGlowSize;
    private final boolean bubbleFlipX;
    private final boolean bubbleFlipY;
    @Nullable
    private final TextPathDetails.TextPathCookie textPathCookie;
    private final int glowAlpha;
    private final int glowThreshold;
    private final float glowOffset;
    private final boolean glowEnabled;
    private final boolean flipX;
    private final boolean flipY;
    /**
     * Repeating shader for the text fill, built either from an image texture or from a square
     * gradient bitmap; when null the text is drawn with its plain colors.
     */
    private Shader patternShader;
    /**
     * Side of the square gradient bitmap behind patternShader, used to scale that gradient to the
     * layout width.
     */
    private int patternWidth;
    /**
     * Shader for the stroke, built from a border texture or a border gradient; it stays null when
     * neither is set.
     */
    private Shader fillShader;
    private int imageTextureId;
    private final int patternId;
    private final float lineSpacing;
    private final int width;
    private final int height;
    private final Paint paint;
    /**
     * Color overrides keyed by character index; how an index maps onto the text depends on
     * perCharColor, see createColoredText.
     */
    private final HashMap<Integer, Integer> charColors;
    /**
     * Set from the cookie's vertical flag; it switches createColoredText to index counting that
     * skips single line breaks, and is also passed to drawFigure.
     */
    private final boolean perCharColor;
    private Bitmap textureBitmap;
    private final DrawFigureBgHelper.ShapeType shapeType;
    private final float shaderScale;
    private final float shaderOffsetX;
    private final float shaderOffsetY;
    /**
     * Shadow offsets stored as fractions of the layout width and height; the setShadowLayer calls
     * multiply them back by those sizes.
     */
    private float shadowDx;
    private float shadowDy;
    private final float shadowRadius;
    private final float shadowAngle;
    private final float shadowDistance;
    private final int shadowAlpha;
    private final int shadowColor;
    /**
     * Not final because loading can fall back: a missing texture or a missing SVG resource
     * switches it to COLOR.
     */
    private DrawFigureBgHelper.DrawType drawType;
    private final int backgroundBlurRadius;
    private final int backgroundColor;
    private final int backgroundOpacity;
    private final float shapeSize;
    private final int fillAlpha;
    private final float bubbleScale;
    private final float outlineWidth;
    private final int outlineAlpha;
    private final int outlineColor;
    private final TextCookie cookie;
    private final int textPathId;
    private final int colorAlpha;
    private final float textScaleX;
    private final int referenceWidth;

    private final int maskTextureId;
    private final boolean maskFlipX;
    private final boolean maskFlipY;
    private final float maskOffsetX;
    private final float maskOffsetY;
    private final float maskScale;
    private final int maskReferenceWidth;
    /**
     * Handed to drawLayoutScaled as an offscreen target; that method makes its own bitmap whenever
     * the one given is null or too small.
     */
    private Bitmap bufferBitmap;
    private Canvas bufferCanvas;
    private final float letterSpacing;
    private int imageWidth;
    private int imageHeight;
    private int strokeTextureId;
    /**
     * Vertical alpha ramp for the mirror reflection, built on the first mirrored draw and reused
     * by later calls on this instance.
     */
    private Bitmap fadeMask;

    /**
     * Creates a new StyledTextRenderer.
     */
    public StyledTextRenderer(int[] pixels, AlgorithmCallback callback, int w, int h, TextCookie cookie) {
        // Every cookie value is read once here; positions, widths and offsets stored as fractions
        // are multiplied by w or h so the rest of the class works in output pixels.
        super(pixels, callback, w, h);
        this.cookie = cookie;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        width = w;
        height = h;
        referenceWidth = cookie.getBmpWidth();

        // A font size of 0.05 on a 2000 px tall output gives textSize = 100 px.
        textSize = cookie.getFontSize() * h;
        posX = cookie.getTextLeft() * w;
        posY = cookie.getTextTop() * h;
        rotation = cookie.getRotation();
        text = cookie.getText();
        layoutWidth = cookie.getWidth() * w;
        maxLines = cookie.getLinesCount();
        alignment = cookie.getFontAlign();
        textColor = cookie.getColor();
        strokeColor = cookie.getBorderColor();
        fontId = cookie.getFontId();
        typeface = cookie.getTypeface();
        strokeWidth = Math.max(cookie.getBorderSize(), 0f);
        imageTextureId = cookie.getTextureId();
        patternId = cookie.getGradientId();

        // A positive gradient id means the fill comes from the gradient, so the gradient's own
        // alpha is used as the fill alpha instead of the plain fill alpha.
        if (patternId > 0) {
            fillAlpha = cookie.getGradientAlpha();
        } else {
            fillAlpha = cookie.getFillAlpha();
        }
        shadowAngle = cookie.getShadowAngle();
        shadowDistance = cookie.getShadowDistance();
        shadowAlpha = cookie.getShadowAlpha();
        shadowRadius = cookie.getShadowRadius();
        shapeType = cookie.getShapeType();
        drawType = cookie.getDrawType();
        backgroundId = cookie.getBackgroundTextureId();
        backgroundBlurRadius = cookie.getBackgroundBlurRadius();
        backgroundColor = cookie.getBackgroundColor();
        backgroundOpacity = cookie.getBackgroundOpacity();
        // Figure thickness scales with the shorter image side, so it keeps its proportion on both
        // portrait and landscape outputs.
        shapeSize = cookie.getThickness() * Math.min(w, h);
        // Padding of the background shape as a fraction of the text block height, applied on every
        // side in drawBackgroundShape.
        bubbleScale = cookie.getBackgroundPadding();
        outlineWidth = cookie.getGlowSize();
        outlineAlpha = cookie.getGlowAlpha();
        outlineColor = cookie.getGlowColor();
        lineSpacing = cookie.getLineSpacing();

        bubbleId = cookie.getBubbleId();

        bubbleColor = cookie.getBubbleColor();
        bubbleColorAlpha = cookie.getBubbleColorAlpha();
        bubbleBorderColor = cookie.getBubbleBorderColor();
        bubbleBorderSize = cookie.getBubbleBorderSize();
        bubbleGlowColor = cookie.getBubbleGlowColor();
        bubbleGlowAlpha = cookie.getBubbleGlowAlpha();
        bubbleGlowSize = cookie.getBubbleGlowSize();
        bubbleFlipX = cookie.isBubbleFlipHorizontal();
        bubbleFlipY = cookie.isBubbleFlipVertical();

        textPathCookie = cookie.getTextPathCookie();
        strokeTextureId = cookie.getBorderTextureId();
        textPathId = cookie.getBorderGradientId();

        opacity = cookie.getBorderColorAlpha();

        perCharColor = cookie.isVertical();
        charColors = cookie.getCharColors();

        colorAlpha = cookie.getColorAlpha();
        // Offsets of the fill image texture in output pixels, added as a translation after the
        // texture's cover-fit in drawTextLayer.
        shaderOffsetX = cookie.getShaderXOffset() * w;
        shaderOffsetY = cookie.getShaderYOffset() * h;
        shaderScale = cookie.getShaderScale();
        flipX = cookie.isFlipHorizontal();
        flipY = cookie.isFlipVertical();

        maskTextureId = cookie.getMaskId();
        maskFlipX = cookie.isMaskFlipH();
        maskFlipY = cookie.isMaskFlipV();
        // Mask offsets in output pixels, added last to the mask matrix in drawText.
        maskOffsetX = cookie.getMaskXOffset() * w;
        maskOffsetY = cookie.getMaskYOffset() * h;
        maskScale = cookie.getMaskScale();
        maskReferenceWidth = cookie.getMaskSide();

        letterSpacing = cookie.getLetterSpacing();

        // The mirror settings drive the reflection pass in drawText: alpha of the reflection, its
        // vertical shift as a fraction of the layout height, and the fade start row in fadeMask.
        glowEnabled = cookie.isMirrorMode();
        glowAlpha = cookie.getMirrorAlpha();
        glowOffset = cookie.getMirrorY();
        glowThreshold = cookie.getMirrorLevel();
        textScaleX = cookie.getScaleX();
        shadowColor = cookie.getShadowColor();
    }

    /**
     * Builds fillShader for the stroke from a repeating border texture, scaled by the output width
     * over the edit width like the background texture.
     */
    private void loadFillTexture() {
        if (!TextureRepository.isTextureAvailable(strokeTextureId)) {
            strokeTextureId = TextureRepository.getIds()[0];
        }

        // With no bitmap for the id, fillShader keeps whatever value it had, which is null on the
        // first call.
        Bitmap src = TextureRepository.getInstance().getTextureBitmap(strokeTextureId);
        float scale = (float) width / referenceWidth;
        if (scale != 1.0f && src != null) {
            src = Bitmap.createScaledBitmap(src, (int) (src.getWidth() * scale), (int) (src.getHeight() * scale), true);
        }

        if (src != null) {
            fillShader = new BitmapShader(src, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    /**
     * Builds the stroke shader from the border gradient; lineHeightScale comes from
     * computeLineHeightScale and sets the gradient bitmap's height relative to its width.
     */
    private void buildTextPathShader(StaticLayout layout, float layoutWidth, float lineHeightScale) {
        var textPath = GradientManager.getInstance().getTexture(textPathId).getGradient();
        // Without a text path the gradient is rendered as a bitmap wide enough to cover the stroke
        // on both sides: layoutWidth 500, textSize 100 and strokeWidth 0.1 give w = 520, and a
        // scale of 0.4 gives h = 208.
        if (textPathCookie == null || textPathCookie.getTextPathId() == -1) {
            float w = layoutWidth + 2f * textSize * strokeWidth;
            float h = w * lineHeightScale;
            Bitmap bitmap = GradientUtils.renderGradientBitmapSafe((int) w, (int) h, textPath, null);
            if (bitmap != null) {
                fillShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        } else {
            // On a text path, the gradient is built from the layout itself at the gradient's
            // default angle rather than tiled from a bitmap.
            fillShader = GradientUtils.createLayoutShader(layout, textPath.getDefaultAngle(), textPath.getColors());
        }
    }

    /**
     * Loads an image texture and creates a bitmap shader for pattern filling.
     */
    private void loadImageShader() {
        // Unknown ids fall back to the repository's first texture, as for the other textures.
        if (!TextureRepository.isTextureAvailable(imageTextureId)) {
            imageTextureId = TextureRepository.getIds()[0];
        }

        Bitmap bitmap = TextureRepository.getInstance().getTextureBitmap(imageTextureId);
        // Custom textures come from photos, so they are turned upright by the photo's EXIF
        // rotation before use.
        if (TextureRepository.isCustomId(imageTextureId)) {
            var texture = TextureRepository.getInstance().getTexture(imageTextureId);
            bitmap = BitmapUtils.rotateBitmap(bitmap, ExifOrientationUtils.getRotationDegrees(texture.toPhotoPath()));
        }

        if (bitmap != null) {
            // The image size is kept for drawTextLayer, which centers shaderScale on it and
            // cover-fits the image to the layout.
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            patternShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    /**
     * Renders the fill gradient into a square bitmap whose side is the larger layout dimension, so
     * one tile covers the whole block before the local matrix is applied.
     */
    private void loadPatternShader(float layoutWidth, float layoutHeight) {
        var pattern = GradientManager.getInstance().getTexture(patternId).getGradient();
        int width = Math.max((int) layoutWidth, (int) layoutHeight);
        // A zero-sized layout produces no bitmap, and patternShader stays null, so the text is
        // drawn without a pattern.
        if (width > 0) {
            Bitmap bitmap = GradientUtils.renderGradientBitmapSafe(width, width, pattern, null);
            if (bitmap != null) {
                patternShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                patternWidth = bitmap.getWidth();
            }
        }
    }

    /**
     * The stroke paint copies the text paint's typeface, size and spacing, so stroke glyphs line
     * up with the fill glyphs they surround.
     */
    @NonNull
    private TextPaint createStrokePaint(TextPaint textPaint) {
        TextPaint strokePaint = new TextPaint(textPaint);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // A solid stroke color is set only when no border texture or gradient is chosen; otherwise
        // the shader provides the color.
        if (strokeWidth > 0) {
            if (strokeTextureId == -1 && textPathId == -1) {
                strokePaint.setColor(strokeColor);
            }
            // Stroke width in pixels: textSize 100 and strokeWidth 0.1 give a 10 px stroke.
            strokePaint.setStrokeWidth(textSize * strokeWidth);
        } else {
            strokePaint.setStrokeWidth(0);
        }
        strokePaint.setTextSize(textSize);
        strokePaint.setTextScaleX(textScaleX);

        // drawText calls this before the stroke shaders are loaded, so fillShader may still be
        // null here; drawText sets the shader and alpha again once loading is done.
        strokePaint.setShader(fillShader);
        // The alpha is set after the shader so the border color's alpha applies to textured and
        // gradient strokes too.
        strokePaint.setAlpha(opacity);
        return strokePaint;
    }

    @Override
    public void run() {
        // Any Throwable, out-of-memory errors included, goes to onError; without a callback the
        // failure is dropped silently.
        try {
            renderToBitmap();
        } catch (Throwable t) {
            if (callback != null) {
                callback.onError(t);
            }
        }
    }

    /**
     * Renders the text over the pixel buffer and reports the result.
     */
    public void renderToBitmap() {
        System.currentTimeMillis();
        // Drawing happens on a full-size ARGB copy of the buffer so the text blends over the
        // existing image; the pixels are then written back into the same array that onSuccess
        // receives.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        writeBufferRegion(bitmap, 0, 0, width, height);
        drawText(new Canvas(bitmap));
        readBufferRegion(bitmap, 0, 0, width, height);

        if (callback != null) {
            callback.onSuccess(pixels, width, height);
        }
    }

    /**
     * Outline width in pixels is f per 200 units of text size: f = 20 at text size 100 gives 10.
     */
    private static float computeOutlineWidth(float f, Paint paint) {
        final float s = 200f;
        float textSize = paint.getTextSize();
        final float w = f * textSize / s;
        return w;
    }

    /**
     * Draws one pass of the text: the stroke inside its own layer, then the fill in plain colors
     * or with patternShader, and emoji again through drawLayoutScaled. translate is the rounded
     * stroke margin that moves drawing inside the layout padding.
     */
    private void drawTextLayer(Canvas canvas, TextLayoutWithOverhang layout, StaticLayout strokeLayout, int translate, boolean enlargedText) {
        // Emoji handling is skipped when extractEmojis returns an empty result.
        boolean ignoreEmoji = EmojiParser.extractEmojis(layout.getText().toString()).isEmpty();
        // A fully transparent copy of the layout is only needed when the text contains emoji.
        StaticLayout transparent = null;
        if (!ignoreEmoji) {
            transparent = createTransparentLayout(layout);
        }

        // Shifts by the padding margin, and by the vertical offset that the last line of this
        // method adds back, so the canvas leaves in the state it entered.
        canvas.translate(translate, translate);
        canvas.translate(0, -layout.getVerticalOffset());
        TextPaint textPaint = layout.getPaint();
        // The fill alpha overwrites the paint alpha below, so the original is kept and restored at
        // the end; the paint belongs to the layout and is reused by later passes.
        int textAlpha = textPaint.getAlpha();
        // True when the stroke uses a border gradient without a text path; drawStrokedLayout then
        // moves the gradient across the stroke glyphs.
        boolean createShader = textPathId != -1 && (textPathCookie == null || textPathCookie.getTextPathId() == -1);
        // The stroke goes in its own layer because drawStrokedLayout erases the glyph interiors
        // with CLEAR; inside the layer this removes only stroke pixels and not the image below.
        if (strokeLayout != null && strokeWidth > 0 && opacity > 0) {
            canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
            drawStrokedLayout(canvas, layout, strokeLayout, translate, createShader, bufferBitmap, bufferCanvas, textPathCookie != null && textPathCookie.getTextPathId() != -1, enlargedText);
            canvas.restore();
        }

        // Without a pattern the layout draws its own colors and spans; it is skipped only when the
        // paint is fully transparent and there are no per-character colors.
        if (patternShader == null) {
            if (textAlpha != 0 || charColors != null) {
                layout.draw(canvas);
            }

            if (!ignoreEmoji) {
                drawLayoutScaled(canvas, transparent, bufferBitmap, bufferCanvas, textPathCookie != null && textPathCookie.getTextPathId() != -1);
            }
        } else {
            // Ratio of line height to layout width, used to stretch gradient patterns vertically.
            float lineHeightScale = computeLineHeightScale(textPaint, layout.lines, layout.getWidth(), layout.getHeight());
            // Photo-like textures are scaled by shaderScale around the image center, then
            // cover-fitted: a 600x200 layout on a 300x300 image gives max(2, 0.67) = 2, then the
            // offset is added.
            if (TextureRepository.isCustomId(imageTextureId) || TextureRepository.isInPackType7(imageTextureId) || TextureRepository.isProvided(imageTextureId)) {
                Matrix matrix = new Matrix();
                matrix.preScale(shaderScale, shaderScale, imageWidth / 2f, imageHeight / 2f);
                float scale = Math.max((float) layout.getWidth() / imageWidth, (float) layout.getHeight() / imageHeight);
                matrix.postScale(scale, scale);
                matrix.postTranslate(shaderOffsetX, shaderOffsetY);
                patternShader.setLocalMatrix(matrix);
            } else if (TextureRepository.isInPackType5(imageTextureId)) {
                Matrix matrix = new Matrix();
                matrix.preScale((float) width / referenceWidth, (float) width / referenceWidth);
                patternShader.setLocalMatrix(matrix);
            }
            var oldShader = textPaint.getShader();

            // The fill alpha holds for both the shadow pass and the pattern pass below.
            textPaint.setAlpha(fillAlpha);
            // with shadow
            if (shadowRadius != 0) {
                layout.draw(canvas);
                textPaint.setShadowLayer(0, 0, 0, 0);
            }
            textPaint.setShader(patternShader);
            // Gradient fill without a text path: the square gradient is scaled to the layout width
            // and stretched vertically by lineHeightScale.
            if (patternId != -1 && (textPathCookie == null || textPathCookie.getTextPathId() == -1)) {
                Matrix matrix = new Matrix();
                float scale = (float) layout.getWidth() / patternWidth;
                matrix.postScale(scale, scale * lineHeightScale);

                // On the newer API the whole layout is drawn once with an enlarged gradient: width
                // 600 with two 150 px lines gives lineScale = 750/600 + 0.2 = 1.45 and a shift of
                // (-75, -37.5).
                if (DeviceUtils.isNewApi()) {
                    int lineHeight = layout.getHeight() / layout.getLineCount();
                    float lineScale = (float) (layout.getWidth() + lineHeight) / layout.getWidth() + 0.2f;
                    matrix.preScale(lineScale, lineScale);
                    matrix.postTranslate(-lineHeight * 0.5f, -lineHeight * 0.25f);
                    patternShader.setLocalMatrix(matrix);
                    layout.draw(canvas);

                    if (!ignoreEmoji) {
                        drawLayoutScaled(canvas, transparent, bufferBitmap, bufferCanvas, textPathCookie != null && textPathCookie.getTextPathId() != -1);
                    }
                } else {
                    // On older APIs each line is drawn on its own through Layout.drawText(Canvas,
                    // int, int), looked up by reflection, with the gradient moved to that line's
                    // top.
                    try {
                        StaticLayout layout2 = layout;
                        Class<Layout> layoutClass = (Class<Layout>) Class.forName("android.text.Layout");
                        Method drawTextMethod = layoutClass.getMethod("drawText", Canvas.class, int.class, int.class);
                        int heightLine = layout2.getHeight() / layout2.getLineCount();
                        float margin1 = (float) (layout2.getWidth() + heightLine) / layout2.getWidth();
                        for (int i = 0; i < layout2.getLineCount(); i++) {
                            float margin = margin1 + 0.2f;
                            matrix.preScale(margin, margin);
                            matrix.postTranslate(-heightLine * 0.5f, layout2.getLineTop(i) - heightLine * 0.25f);
                            patternShader.setLocalMatrix(matrix);
                            drawTextMethod.invoke(layout2, canvas, i, i);
                            // Undoes this line's scale and shift so the matrix is back at its base
                            // for the next line.
                            matrix.preScale(1f / margin, 1f / margin);
                            matrix.postTranslate(heightLine * 0.5f, -layout2.getLineTop(i) + (heightLine * 0.25f));
                        }

                        if (!ignoreEmoji) {
                            drawLayoutScaled(canvas, transparent, bufferBitmap, bufferCanvas, textPathCookie != null && textPathCookie.getTextPathId() != -1);
                        }
                    } catch (Exception e) {
                        layout.draw(canvas);
                        if (!ignoreEmoji) {
                            drawLayoutScaled(canvas, transparent, bufferBitmap, bufferCanvas, textPathCookie != null && textPathCookie.getTextPathId() != -1);
                        }
                    }
                }
            } else {
                // Reached with a gradient only when a text path is set: scale = width * 3 / width
                // = 3, shifted left by half the width and up by the full height.
                if (patternId != -1) {
                    float scale = (float) layout.getWidth() * 3 / layout.getWidth();
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale * lineHeightScale);
                    matrix.postTranslate(-layout.getWidth() * 0.5f, -layout.getHeight());
                    patternShader.setLocalMatrix(matrix);
                }

                layout.draw(canvas);

                if (!ignoreEmoji) {
                    drawLayoutScaled(canvas, transparent, bufferBitmap, bufferCanvas, textPathCookie != null && textPathCookie.getTextPathId() != -1);
                }
            }
            // The layout's paint is shared with later passes, so its previous shader is put back.
            textPaint.setShader(oldShader);
        }

        textPaint.setAlpha(textAlpha);
        canvas.translate(0, layout.getVerticalOffset());
    }

    /**
     * Draws the bubble or figure behind the text in image coordinates, rotated around the text's
     * top-left point. offsetX extends the bottom edge, offsetY shifts the left edge and offsetZ
     * extends the right edge.
     */
    private void drawBackgroundShape(Canvas canvas, float originalWidth, float originalHeight, float offsetX, float offsetY, float offsetZ) {

        // Nothing is drawn when no shape is set, unless an SVG bubble is requested.
        if (shapeType == DrawFigureBgHelper.ShapeType.NONE && drawType != DrawFigureBgHelper.DrawType.SVG) {
            return;
        }

        Canvas drawCanvas = canvas;
        Bitmap original = null;
        // With a pixel buffer the shape is drawn on a separate full-size bitmap loaded with the
        // buffer's pixels, which is also handed to drawFigure, and is then composited onto the
        // canvas at the end.
        if (pixels != null) {
            original = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(original);
            drawCanvas.rotate(rotation, posX, posY);
            writeBufferRegion(original, 0, 0, width, height);
        } else {
            canvas.save();
            canvas.rotate(rotation, posX, posY);
        }

        // Padding on each side scales with the block height: 0.2 for a 120 px tall block gives 24
        // px.
        float bubbleScaleValue = bubbleScale * originalHeight;
        if (drawType == DrawFigureBgHelper.DrawType.SVG) {
            try {
                SvgBubble bubble = BubbleStore.getInstance().getBubble(bubbleId);
                if (bubble != null) {
                    SvgCookies cookies = new SvgCookies(0, bubbleColor);
                    cookies.setAlpha(bubbleColorAlpha);
                    cookies.setBorder(bubbleBorderColor, (int) bubbleBorderSize);
                    cookies.setGlowColor(bubbleGlowColor);
                    cookies.setGlowAlpha(bubbleGlowAlpha);
                    cookies.setGlowSize(bubbleGlowSize);

                    // bubble.getWidth() and bubble.getHeight() are the values passed to the
                    // loader; the first picture gets the bubble colors, border and glow, and the
                    // second is the reference given to the mirrored draw and to the fit.
                    ImageSource svgSource = SvgLoader.load(StudioLib.getContext().getResources(), bubble.getWidth());
                    svgSource.applyCookies(cookies);
                    ImageSource svgSourceMask = SvgLoader.load(StudioLib.getContext().getResources(), bubble.getHeight());
                    RectF barr = new RectF(posX + offsetY, posY, posX + originalWidth + offsetZ, posY + originalHeight + offsetX);
                    DrawFigureBgHelper.drawMirroredPicture(drawCanvas, barr, svgSource.getPicture(), svgSourceMask, bubbleFlipX, bubbleFlipY);

                    RectF bResult = DrawFigureBgHelper.fitPictureRect(barr, svgSourceMask);
                    // The reported bounds are the fitted picture rectangle, not the raw text
                    // rectangle.
                    resultBounds.set(bResult);
                }
            } catch (Resources.NotFoundException e) {
                drawType = DrawFigureBgHelper.DrawType.COLOR;
            }
        }
        if (drawType != DrawFigureBgHelper.DrawType.SVG) {
            RectF frameRect = new RectF(posX - bubbleScaleValue + offsetY, posY - bubbleScaleValue, posX + originalWidth + bubbleScaleValue + offsetZ, posY + originalHeight + bubbleScaleValue + offsetX);
            RectF figureBounds = DrawFigureBgHelper.drawFigure(drawCanvas, shapeType, original, frameRect, new Rect(0, 0, width, height), rotation, posX, posY, drawType, textureBitmap, backgroundBlurRadius, backgroundColor, backgroundOpacity, shapeSize, perCharColor);
            resultBounds.set(figureBounds);
        }
        // The scaled background texture is dropped after one use; the next drawText loads it again
        // when a background texture id is set.
        textureBitmap = null;
        // In the branch without a buffer, drawCanvas is the caller's canvas, so the restore
        // matches the save made before the rotation.
        if (pixels != null && original != null) {
            canvas.drawBitmap(original, 0, 0, paint);
        } else {
            drawCanvas.restore();
        }
    }

    /**
     * Draws the fill first, then the stroke on top, then erases the glyph interiors with CLEAR,
     * leaving only the stroke ring around the text. The caller must wrap this in a save or layer
     * and restore it, because the clear is not confined otherwise and the emoji branch leaves the
     * canvas translated.
     */
    public static void drawStrokedLayout(Canvas canvas,
                                         StaticLayout layout, StaticLayout strokeLayout,
                                         int translate,
                                         boolean lieText,
                                         Bitmap bufferBitmap,
                                         Canvas bufferCanvas,
                                         boolean needScale,
                                         boolean ignoredEmojiLayout) {
        boolean ignoreEmoji = EmojiParser.extractEmojis(layout.getText().toString()).isEmpty();
        var paint = layout.getPaint();
        int alpha = paint.getAlpha();
        int color = paint.getColor();

        // The fill is drawn first so that its shadow, when set, lands under the stroke.
        layout.draw(canvas);
        // With emoji and the flag set, the layout is drawn again with alpha 0 through
        // drawLayoutScaled.
        if (!ignoreEmoji && ignoredEmojiLayout) {
            paint.setAlpha(0);
            drawLayoutScaled(canvas, layout, bufferBitmap, bufferCanvas, needScale);
        }
        // Shadow, color and alpha are reset so the clearing pass below uses the layout's own color
        // without a shadow.
        paint.setShadowLayer(0, 0, 0, 0);
        paint.setColor(color);
        paint.setAlpha(alpha);

        if (strokeLayout.getPaint().getStrokeWidth() > 0) {
            if (lieText) {
                // With a stroke gradient on the newer API, the gradient is enlarged to the whole
                // block: width 600 and height 200 give (800/600) + 0.1 = 1.43, shifted left by
                // half the height.
                if (DeviceUtils.isNewApi()) {
                    var shader = strokeLayout.getPaint().getShader();
                    if (shader != null) {
                        Matrix matrix = new Matrix();
                        float scale = (float) (layout.getWidth() + layout.getHeight()) / layout.getWidth() + 0.1f;
                        matrix.preScale(scale, scale);
                        matrix.postTranslate(-layout.getHeight() * 0.5f, 0);
                        shader.setLocalMatrix(matrix);
                    }
                    strokeLayout.draw(canvas);
                } else {
                    // On older APIs the stroke is drawn line by line by reflection, starting from
                    // the shader's current matrix moved back by translate; the per-line scale and
                    // shift are undone after each line.
                    try {
                        Matrix matrix = new Matrix();
                        var shader = strokeLayout.getPaint().getShader();
                        shader.getLocalMatrix(matrix);
                        matrix.postTranslate(-translate, -translate);
                        Class<Layout> layoutClass = (Class<Layout>) Class.forName("android.text.Layout");
                        Method methodDrawText = layoutClass.getMethod("drawText", Canvas.class, int.class, int.class);
                        int heightLine = layout.getHeight() / layout.getLineCount();
                        float margin1 = (float) (layout.getWidth() + heightLine) / layout.getWidth();
                        for (int i = 0; i < strokeLayout.getLineCount(); i++) {
                            float margin = margin1 + 0.1f;
                            matrix.preScale(margin, margin);
                            matrix.postTranslate(-heightLine * 0.5f, strokeLayout.getLineTop(i));
                            shader.setLocalMatrix(matrix);
                            methodDrawText.invoke(strokeLayout, canvas, i, i);
                            matrix.preScale(1f / margin, 1f / margin);
                            matrix.postTranslate(heightLine * 0.5f, -strokeLayout.getLineTop(i));
                        }
                    } catch (Exception e) {
                        strokeLayout.draw(canvas);
                    }
                }
            } else {
                strokeLayout.draw(canvas);
            }
        }

        Paint textPaint = layout.getPaint();
        Xfermode oldXfermode = textPaint.getXfermode();
        // CLEAR erases every pixel the glyphs cover, so the stroke remains only outside the letter
        // shapes.
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Emoji text is cleared with glyph outline paths per source line instead of the layout,
        // moving the baseline from textSize to -ascent and stepping down by line height times the
        // spacing multiplier; blank lines are skipped.
        if (!ignoreEmoji) {
            Path textPath = new Path();
            canvas.translate(0, -(layout.getPaint().getTextSize() + layout.getPaint().getFontMetrics().ascent));
            String text = layout.getText().toString();
            String[] lines = text.split("\n");
            Paint.FontMetrics fm = layout.getPaint().getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            for (int i = 0; i < lines.length; ++i) {
                if (!TextUtils.isEmpty(lines[i].trim())) {
                    float lineX = layout.getLineLeft(i);
                    float lineY = i * textHeight * layout.getSpacingMultiplier();
                    canvas.translate(lineX, lineY);
                    layout.getPaint().getTextPath(lines[i], 0, lines[i].length(), 0, layout.getPaint().getTextSize(), textPath);
                    textPath.close();
                    canvas.drawPath(textPath, layout.getPaint());
                    canvas.translate(-lineX, -lineY);
                }
            }
        } else {
            layout.draw(canvas);
        }

        // The paint is shared with the layout, so its original transfer mode must be restored
        // before any later fill pass.
        textPaint.setXfermode(oldXfermode);
    }

    /**
     * Draws a soft colored halo under the text: a stroked and blurred copy of the layout, offset
     * by the padding margin.
     */
    public static void drawOutline(Canvas canvas,
                                   ExtendedStaticLayout ownerLayout,
                                   float outlineWidth,
                                   int outlineAlpha,
                                   int outlineColor,
                                   float offset,
                                   Bitmap bufferBitmap,
                                   Canvas bufferCanvas,
                                   boolean needScale) {
        canvas.translate(offset, offset);
        TextPaint textPaint = ownerLayout.getPaint();
        float w = computeOutlineWidth(outlineWidth, textPaint);
        TextPaint outlinePaint = new TextPaint();
        outlinePaint.set(textPaint);
        outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The stroke extends on both sides of the glyph edge, so half the computed width is used.
        w /= 2f;
        final float blurDiv = 3f;
        outlinePaint.setColor(outlineColor);
        // Maps a 0–125 alpha setting to 0–255: 100 gives round(80 * 2.55) = 204.
        outlinePaint.setAlpha(Math.round(outlineAlpha / 1.25f * 2.55f));
        outlinePaint.setStrokeWidth(w);
        // Blur radius is a third of the stroke width, so the halo softens in proportion to its
        // thickness.
        outlinePaint.setMaskFilter(new BlurMaskFilter(w / blurDiv, BlurMaskFilter.Blur.NORMAL));

        // The layout is rebuilt from the plain text string, so spans are dropped and per-character
        // colors do not tint the halo.
        ExtendedStaticLayout outlineLayout = new ExtendedStaticLayout(ownerLayout.getText().toString(), outlinePaint,
                ownerLayout.getEllipsizedWidth(), ownerLayout.getAlignment(), ownerLayout.getSpacingMultiplier(),
                ownerLayout.getSpacingAdd(), false, ownerLayout.getPathDetails(), false);
        outlineLayout.decorationsEnabled = false;
        // Same padding as the text layout, so the halo lines up with the glyphs.
        outlineLayout.setPadding(Math.round(offset));
        outlineLayout.draw(canvas);

        // emoji in the outline are drawn again through the scaled path
        if (!EmojiParser.extractEmojis(ownerLayout.getText().toString()).isEmpty()) {
            drawLayoutScaled(canvas, outlineLayout, bufferBitmap, bufferCanvas, needScale);
        }
        // Undoes the entry translation; the caller's transform stays unchanged.
        canvas.translate(-offset, -offset);
    }

    public static void drawLayoutScaled(Canvas canvas, StaticLayout layout, Bitmap bufferBitmap, Canvas bufferCanvas, boolean needScale) {
        // large text is drawn through an offscreen bitmap rendered at a bounded text size
        final int maxTextSize = 240;

        // The offscreen buffer gets a border of half the scaled text size on each side, or 1.5
        // times that with needScale, so glyph overhangs and blur are not cut off.
        final float margin = 0.5f;
        final float margin2 = 1.5f;
        float textSize = layout.getPaint().getTextSize();

        // With needScale the size is raised to at least the shorter layout side, which also forces
        // the offscreen path.
        if (needScale) {
            textSize = Math.max(textSize, Math.min(layout.getWidth(), layout.getHeight()));
        }

        // Small text with no forced scaling is drawn directly, since it stays within the size
        // limit.
        if (!(Math.max(layout.getPaint().getTextScaleX(), 1f) * textSize > maxTextSize) && !needScale) {
            layout.draw(canvas);
        } else {
            // Example: text size 480 and scaleX 1 give textScale 0.5, scaledSize 240 and a border
            // of 120 px; with needScale and size 100, textScale is 2.4, so the buffer draws larger
            // instead.
            float textScale = maxTextSize / (textSize * Math.max(layout.getPaint().getTextScaleX(), 1f));
            float scaledSize = textSize * textScale;
            float translate = scaledSize * margin;
            if (needScale) {
                translate *= margin2;
            }
            int destWidth = (int) (layout.getWidth() * textScale + 2 * translate);
            int destHeight = (int) (layout.getHeight() * textScale + 2 * translate);
            // A buffer passed in is reused only when it is large enough; otherwise a new one of
            // the needed size is made.
            if (bufferBitmap == null || bufferBitmap.getWidth() < destWidth || bufferBitmap.getHeight() < destHeight) {
                bufferBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
                bufferCanvas = new Canvas(bufferBitmap);
            }
            // In debug mode the used part of the buffer is framed in red.
            if (StudioLib.isDebugMode()) {
                Paint redPaint = new Paint();
                redPaint.setColor(Color.RED);
                redPaint.setStyle(Paint.Style.STROKE);
                redPaint.setStrokeWidth(2);
                bufferCanvas.drawRect(0, 0, destWidth, destHeight, redPaint);
            }

            bufferCanvas.save();
            bufferCanvas.translate(translate, translate);
            bufferCanvas.scale(textScale, textScale);

            layout.draw(bufferCanvas);

            bufferCanvas.restore();

            int saveCount = canvas.save();
            // Scaling the canvas by the inverse ratio brings the buffer back to layout size;
            // drawing at -translate puts the layout origin, placed at (translate, translate) in
            // the buffer, onto the canvas origin.
            canvas.scale(1 / textScale, 1 / textScale);
            canvas.drawBitmap(bufferBitmap, -translate, -translate, null);
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Swaps left and right alignment when the text is flipped horizontally, so after the canvas
     * mirror in drawText the lines keep the visual alignment the cookie asked for.
     */
    public static Layout.Alignment mirrorAlignment(Layout.Alignment alignment, boolean flipX) {
        if (alignment == Layout.Alignment.ALIGN_NORMAL) {
            if (flipX) {
                return Layout.Alignment.ALIGN_OPPOSITE;
            }
        } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
            if (flipX) {
                return Layout.Alignment.ALIGN_NORMAL;
            }
        }
        // Center alignment stays the same
        return alignment;
    }

    /**
     * Keeps the RGB of color and replaces its alpha: alpha 0x80 with 0xFF336699 gives 0x80336699.
     */
    private int combineAlphaColor(int alpha, int color) {
        return (alpha << 24) // Alpha
                | ((color >> 16) & 0xFF) << 16 // Red
                | ((color >> 8) & 0xFF) << 8  // Green
                | (color & 0xFF);            // Blue
    }

    /**
     * Returns the vertical offset applied to the layout; always zero.
     */
    public static float measureLayoutOffset(StaticLayout staticLayout, float lineSpacing) {
        return 0f;
    }

    /**
     * Returns the advance width of "T" times f; drawText uses it as the stroke margin, for example
     * 60 px times 0.1 gives 6 px.
     */
    private static float measureCapHeight(Paint paint, float f) {
        String T = "T";
        Paint paint1 = paint;
        return paint1.measureText(T) * f;
    }

    /**
     * Builds a square alpha mask whose side is the shorter of the two sizes, either tiled from a
     * small pattern or stretched from one image, and converts it into alpha through NDKBridge.
     */
    private Bitmap createMaskBitmap(int canvasSize, int size) {
        int maskSize = Math.min(canvasSize, size);
        Bitmap src = null;
        int maskId = TextMaskRegistry.getTextMaskResId(maskTextureId);
        boolean repeatMask = TextMaskRegistry.getInstance().getMask(maskTextureId).isInverted();

        // The tiled mode keeps the pattern's size relative to the edit width: output 2000 over
        // reference 1000 doubles a 300x200 tile to 600x400.
        if (repeatMask) {
            float k = (float) canvasSize / maskReferenceWidth;
            int[] dim = BitmapUtils.getBitmapSize(null, maskId);
            src = BitmapUtils.loadSizedBitmap(null, maskId, (int) (k * dim[0]), (int) (k * dim[1]), false);

            if (src != null) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                Bitmap dst = Bitmap.createBitmap(maskSize, maskSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(dst);

                // Fills the square row by row: with side 1500 and 600x400 tiles, columns start at
                // 0, 600 and 1200, and rows at 0, 400, 800 and 1200; the last ones are cut off by
                // the bitmap edge.
                for (int y = 0, x = 0; y < maskSize; ) {
                    canvas.drawBitmap(src, x, y, paint);
                    x += src.getWidth();
                    if (x >= maskSize) {
                        y += src.getHeight();
                        x = 0;
                    }
                }
                src = dst;
            }
        } else {
            src = BitmapUtils.loadSizedBitmap(null, maskId, maskSize, maskSize, false);
        }

        if (src != null) {
            // NDKBridge writes the alpha form of the mask into srcPixels, which then replaces the
            // bitmap's pixels, so DST_IN later keeps text only where the mask is opaque.
            int[] srcPixels = new int[src.getWidth() * src.getHeight()];
            NDKBridge ndkBridge = new NDKBridge();
            ndkBridge.setJPEGMaskToAlphaMask(src, srcPixels, src.getWidth(), src.getHeight(), false);
            src.setPixels(srcPixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        }

        return src;
    }

    /**
     * Lays out the text at the edit-time bitmap size and width, so its line breaks match what was
     * seen while editing; drawText then reuses those lines at output size.
     */
    @NonNull
    private ExtendedStaticLayout createTextLayout(TextPaint textPaint, SpannableString spannableString, TextPathDetails thisPathDetails) {
        TextPaint widthPainter = new TextPaint(textPaint);
        widthPainter.setTextSize(cookie.getFontSize() * cookie.getBmpHeight());
        return new ExtendedStaticLayout(spannableString, widthPainter, (int) (cookie.getWidth() * cookie.getBmpWidth()), mirrorAlignment(this.alignment, flipX), lineSpacing, 0f, false, thisPathDetails, false);
    }

    /**
     * Copy of the layout with the same text and spans, a fully transparent paint and no
     * per-character colors, used for the emoji pass in drawTextLayer.
     */
    private StaticLayout createTransparentLayout(StaticLayout layout) {
        TextPathDetails pathDetails1 = new TextPathDetails(textPathCookie);
        pathDetails1.setCharColors(null);
        TextPaint paint = new TextPaint(layout.getPaint());
        paint.setAlpha(0);
        return new ExtendedStaticLayout(layout.getText(), paint, layout.getEllipsizedWidth(), layout.getAlignment(), lineSpacing, 0f, false, pathDetails1, false);
    }

    /**
     * Builds the text with color spans from charColors and BLACK spans over emoji, using the emoji
     * positions found by EmojiParser.
     */
    private SpannableString createColoredText() {
        SpannableString spannable = new SpannableString(text.subSequence(0, text.length()));

        List<EmojiParser.UnicodeCandidate> list = new java.util.ArrayList<>();
        // The callback only records each emoji match; the replaced string it produces is not used.
        EmojiParser.parseFromUnicode(spannable.toString(), candidate -> { list.add(candidate); return ""; });

        // In this mode a color key counts characters with single line breaks skipped: in "ab\ncd"
        // key 2 colors 'c', while in the other mode key 2 is the line break itself.
        if (perCharColor) {
            // emoji span several chars but take a single color index
            Set<Integer> emojiIndices = new HashSet<>();
            Set<Integer> emojiLastIndices = new HashSet<>();
            for (EmojiParser.UnicodeCandidate match : list) {
                // All chars of an emoji, skin-tone modifier included, except the last go into one
                // set, and the last char into another, so the loop below can find where each emoji
                // ends.
                for (int i = match.getEmojiStartIndex(); i < match.getFitzpatrickEndIndex() - 1; i++) {
                    emojiIndices.add(i);
                }
                emojiLastIndices.add(match.getFitzpatrickEndIndex() - 1);
            }

            int srcColorIndex = 0;
            int emojiStart = -1;
            char[] chars = text.toCharArray();
            for (int i = 0; i < text.length(); ++i) {
                if (chars[i] != '\n') {
                    // The first char of an emoji only marks where the BLACK span will start.
                    if (emojiIndices.contains(i) && emojiStart == -1) {
                        emojiStart = i;
                    } else if (emojiLastIndices.contains(i)) {
                        if (emojiStart == -1) {
                            emojiStart = i;
                        }
                        // emoji get a BLACK span, they are drawn separately
                        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), emojiStart, i + 1, 0);
                        emojiStart = -1;
                    } else if (charColors != null && charColors.containsKey(srcColorIndex)) {
                        // Color gets the cookie's shared color alpha, replacing the alpha of the
                        // stored color.
                        spannable.setSpan(new ForegroundColorSpan(combineAlphaColor(colorAlpha, charColors.get(srcColorIndex))), i, i + 1, 0);
                    }
                } else if (i >= chars.length - 2 || chars[i + 1] != '\n') {
                    // a line break takes a color index only when another one follows it
                    continue;
                }
                // The index advances once for each char visited, including emoji chars.
                ++srcColorIndex;
            }
        } else {
            // Keys are raw char offsets here; keys past the end of the text are ignored.
            if (charColors != null) {
                for (Integer index : charColors.keySet()) {
                    if (index < spannable.length()) {
                        spannable.setSpan(new ForegroundColorSpan(combineAlphaColor(colorAlpha, charColors.get(index))), index, index + 1, 0);
                    }
                }
            }

            if (!list.isEmpty()) {
                // emoji get a BLACK span, they are drawn separately
                for (EmojiParser.UnicodeCandidate match : list) {
                    spannable.setSpan(new ForegroundColorSpan(Color.BLACK), match.getEmojiStartIndex(), match.getFitzpatrickEndIndex(), 0);
                }
            }
        }
        return spannable;
    }

    /**
     * Gives the line height relative to layout width, used to stretch gradients vertically.
     */
    public static float computeLineHeightScale(Paint paint, String[] list, float layoutWidth, float layoutHeight) {
        if (DeviceUtils.isNewApi()) {
            // On the newer API it is simply height over width: a 600x200 layout gives 0.333.
            return layoutHeight / layoutWidth;
        } else {
            // On older APIs the tallest measured line is padded by half: 80 px lines in a 600 px
            // wide layout give 80 * 1.5 / 600 = 0.2.
            final float lineHeightMargin = 1.5f;
            Rect rect = new Rect();
            float h = 0;
            for (String s : list) {
                TextMeasureUtils.adjustTextBounds(paint, s, rect);
                h = Math.max(h, rect.height());
            }
            return h * lineHeightMargin / layoutWidth;
        }
    }

    public void drawText(Canvas canvas) {
        // A typeface from the cookie wins; otherwise the font id is looked up, and the default
        // font is used when the id is unknown.
        if (typeface == null) {
            CustomFont customFont = StudioLib.getFontManager().getFontById(fontId);
            if (customFont == null) {
                customFont = StudioLib.getFontManager().getDefaultFont();
            }
            typeface = customFont.getTypeface();
        }

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTypeface(typeface);
        textPaint.setLetterSpacing(letterSpacing);
        textPaint.setTextScaleX(textScaleX);

        SpannableString ss = createColoredText();

        TextPathDetails pathDetails = new TextPathDetails(textPathCookie);
        pathDetails.setCharColors(charColors);

        // When the output's aspect ratio differs from the edit bitmap's by more than 0.01, the
        // text size is scaled by the ratio of the two: edit 1000x1000 and output 2000x1000 give
        // scale 2, turning 50 px into 100 px.
        final float eps = 0.01f;
        float textBoundsRatio = (float) cookie.getBmpWidth() / cookie.getBmpHeight();
        float viewRatio = (float) width / height;
        float scale = viewRatio / textBoundsRatio;
        float k = textBoundsRatio - viewRatio;
        boolean tuneReturn = Math.abs(k) > eps;
        if (tuneReturn) {
            textSize *= scale;
            textPaint.setTextSize(textSize);
        }

        ExtendedStaticLayout layout = createTextLayout(textPaint, ss, pathDetails);

        // If the edit-size layout does not have the stored number of lines, it is refitted to that
        // count before its lines are copied.
        if (layout.getLineCount() != maxLines) {
            layout = TextLayoutUtilsKt.fitTextToLines(layout, maxLines);
        }

        ExtendedStaticLayout sizedLayout = new ExtendedStaticLayout(ss, textPaint,
                (int) layoutWidth, mirrorAlignment(this.alignment, flipX),
                lineSpacing, 0f, false, pathDetails, false);

        // The output-size layout is fitted to the same line texts as the edit-size one, so
        // wrapping does not change between editing and rendering; its width then replaces
        // layoutWidth.
        layout = TextLayoutUtilsKt.fitWidthToLines(sizedLayout, TextLayoutUtilsKt.getLineTexts(layout));
        layoutWidth = layout.getWidth();

        TextPaint strokePaint = createStrokePaint(textPaint);
        float layoutHeight = layout.getHeight();
        // Keeps the vertical center after scaling: a height fraction of 0.1 on a 1000 px output
        // with scale 2 gives 200 and 100, so posY moves up 50.
        if (tuneReturn) {
            float h2 = cookie.getHeight() * height * scale;
            float h3 = cookie.getHeight() * height;
            posY -= (h2 - h3) / 2f;
        }

        // A border texture takes precedence over a border gradient; only one of them builds the
        // stroke shader.
        if (strokeTextureId != -1) {
            loadFillTexture();
        } else if (textPathId != -1) {
            buildTextPathShader(layout, layoutWidth, computeLineHeightScale(strokePaint, layout.lines, layoutWidth, layoutHeight));
        }
        // Set again here because createStrokePaint ran before the stroke shader was loaded.
        strokePaint.setShader(fillShader);
        strokePaint.setAlpha(opacity);

        // An image texture takes precedence over a gradient fill.
        if (imageTextureId != -1) {
            loadImageShader();
        } else if (patternId != -1) {
            loadPatternShader(layoutWidth, layoutHeight);
        }

        if (backgroundId != -1) {
            loadTextureBitmap();
        }

        // The stroke margin becomes padding on both layouts so strokes at the edges are not
        // clipped.
        float margin = measureCapHeight(textPaint, strokeWidth);
        layout.setPadding(Math.round(margin));

        TextPathDetails pathDetails1 = new TextPathDetails(textPathCookie);
        pathDetails1.setCharColors(null);
        // The stroke layout uses the plain text, no per-character colors and the fitted layout's
        // spacing, so its glyphs sit exactly under the fill's glyphs.
        var strokeLayout = new ExtendedStaticLayout(this.text, strokePaint,
                (int) layoutWidth, mirrorAlignment(this.alignment, flipX),
                layout.getSpacingMultiplier(), layout.getSpacingAdd(), false, pathDetails1, false);
        strokeLayout.setPadding(Math.round(margin));
        {
            // The offset is zero by construction of measureLayoutOffset, so the offsetA shifts
            // below leave the canvas where it was.
            float offsetA = measureLayoutOffset(layout, lineSpacing);
            // Moves the origin up and left by the margin so the padded layout keeps the text where
            // the cookie placed it; the background size includes the margin on both sides.
            posX -= margin;
            posY -= margin;
            float originalWidth = layoutWidth + margin * 2;
            float originalHeight = layoutHeight + margin * 2;

            // The shadow offset is measured in "T" widths: width 60, distance 50 and angle 0 give
            // offsets (-30, 0). They are stored relative to layout size, so the pixel shift
            // applied below is one tenth: -3 px.
            if (shadowRadius != 0) {
                final String TEXT = "T";
                float desiredWidth = layout.getPaint().measureText(TEXT);
                float shadowOffsetX = -(float) (shadowDistance / 100f * desiredWidth * Math.cos(Math.toRadians(shadowAngle)));
                float shadowOffsetY = (float) (desiredWidth * (shadowDistance / 100f) * Math.sin(Math.toRadians(shadowAngle)));
                final float shadowMultiplier = 0.1f;
                shadowDx = shadowMultiplier * shadowOffsetX / layout.getWidth();
                shadowDy = shadowMultiplier * shadowOffsetY / layout.getHeight();
            }

            Bitmap maskBitmap = null;
            // Only positive mask ids build a mask.
            if (maskTextureId > 0) {
                maskBitmap = createMaskBitmap(width, height);
            }

            Paint maskPaint = null;
            Matrix matrix = null;
            // create mask for text to cut out the text
            if (maskBitmap != null) {
                int maskWidth = maskBitmap.getWidth();
                int maskHeight = maskBitmap.getHeight();

                maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                // DST_IN keeps the text layer's pixels only where the mask is opaque, and scales
                // them by the mask alpha.
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                matrix = new Matrix();
                // The mask is flipped and scaled around its own center, then cover-fitted to the
                // layout: a 1000 px mask on 600x200 text gives max(0.6, 0.2) = 0.6, then the
                // offsets are added.
                float widthDirC = maskFlipX ? -1 : 1;
                float heightDirC = maskFlipY ? -1 : 1;
                matrix.preScale(widthDirC, heightDirC, maskWidth / 2f, maskHeight / 2f);
                matrix.preScale(maskScale, maskScale, maskWidth / 2f, maskHeight / 2f);
                float fitMin = Math.max(layout.getWidth() / (float) maskWidth, layout.getHeight() / (float) maskHeight);

                matrix.postScale(fitMin, fitMin);
                matrix.postTranslate(maskOffsetX, maskOffsetY);
            }

            // The background is drawn before the canvas is moved, since drawBackgroundShape
            // applies its own rotation around posX, posY.
            if (cookie.canDrawBackground()) {
                drawBackgroundShape(canvas, originalWidth, originalHeight, offsetA, layout.getLeftOffset(), layout.getRightOffset());
            }
            // The text is rotated around the margin point and flipped around the layout center;
            // the canvas is not restored afterwards because renderToBitmap makes a fresh canvas
            // for each render.
            canvas.translate(posX, posY);
            canvas.rotate(rotation, margin, margin);
            canvas.scale(flipX ? -1 : 1, flipY ? -1 : 1, layout.getWidth() >> 1, layout.getHeight() >> 1);

            int saveMaskCount = 0;
            // The reflection is drawn in its own layer, so the fade and the mask change only the
            // reflection and not the image under it.
            if (glowEnabled) {
                maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                final int size = 256;
                saveMaskCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
                if (fadeMask == null) {
                    fadeMask = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    // Rows above glowThreshold are transparent, then alpha rises linearly to full:
                    // with threshold 128, row 191 gets 255 * 63 / 127 = 126.
                    int[] pixels = new int[size * size];
                    for (int j = 0; j < size; ++j) {
                        for (int i = 0; i < size; ++i) {
                            if (j < glowThreshold) {
                                pixels[j * size + i] = Color.argb(0, 0xff, 0xff, 0xff);
                            } else {
                                pixels[j * size + i] = Color.argb(0xff * (j - glowThreshold) / (0xff - glowThreshold), 0xff, 0xff, 0xff);
                            }
                        }
                    }
                    fadeMask.setPixels(pixels, 0, fadeMask.getWidth(), 0, 0, fadeMask.getWidth(), fadeMask.getHeight());
                }
                Matrix fadeGradientMatrix = new Matrix();
                // The 256 px ramp is stretched to 1.5 times the layout width and 1.4 times its
                // height and shifted left by a quarter and up by a fifth, so it covers the
                // reflected block.
                fadeGradientMatrix.postScale(layout.getWidth() / (float) fadeMask.getWidth() * 1.5f, layout.getHeight() / (float) fadeMask.getHeight() * 1.4f);
                fadeGradientMatrix.postTranslate(-(float) layout.getWidth() * 0.25f, -(float) layout.getHeight() * 0.2f);

                // Flips vertically around the layout center, then moves down by the height and by
                // glowOffset heights, so the copy appears mirrored below the text.
                canvas.scale(1f, -1f, layout.getWidth() >> 1, layout.getHeight() >> 1);
                canvas.translate(0, -layout.getHeight());
                canvas.translate(0, glowOffset * layout.getHeight());
                {
                    if (outlineWidth > 0) {
                        drawOutline(canvas, layout, outlineWidth, outlineAlpha, outlineColor, margin, bufferBitmap, bufferCanvas, textPathCookie != null && textPathCookie.getTextPathId() != -1);
                    }
                    if (shadowRadius != 0) {
                        float shadowSizePx = shadowRadius / 100f * 0.1f * textPaint.getTextSize();
                        textPaint.setShadowLayer(Math.max(shadowSizePx, 2f), shadowDx * layout.getWidth(), shadowDy * layout.getHeight(), shadowColor & 0xffffff | (shadowAlpha << 24));
                    }
                    drawTextLayer(canvas, layout, strokeLayout, Math.round(margin), shadowRadius != 0);
                }
                // With DST_IN, the paint alpha scales how much of the reflection survives, so
                // glowAlpha sets the reflection's strength.
                maskPaint.setAlpha(glowAlpha);
                if (maskBitmap != null) {
                    canvas.drawBitmap(maskBitmap, matrix, maskPaint);
                }
                canvas.drawBitmap(fadeMask, fadeGradientMatrix, maskPaint);
                // With alpha 0, DST_IN clears everything under the second ramp, placed 1.4 heights
                // higher, trimming the reflection where it would reach back over the text.
                maskPaint.setAlpha(0);
                canvas.translate(0, -layout.getHeight() * 1.4f);
                canvas.drawBitmap(fadeMask, fadeGradientMatrix, maskPaint);
                // maskPaint was replaced for the reflection pass, so its alpha goes back to full
                // before the main mask draw.
                maskPaint.setAlpha(255);
                canvas.restoreToCount(saveMaskCount);
                // The reflection's shadow is removed so the main pass starts without one and sets
                // its own.
                textPaint.clearShadowLayer();
            }

            // With a mask, the main text is drawn into a layer that the mask then cuts with
            // DST_IN.
            if (maskBitmap != null) {
                saveMaskCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
            }

            // The outline is drawn before the text so the halo stays underneath it.
            if (this.outlineWidth > 0) {
                canvas.translate(0, -(offsetA + layout.getVerticalOffset()));
                drawOutline(canvas, layout, this.outlineWidth, outlineAlpha, outlineColor, margin, bufferBitmap, bufferCanvas, textPathCookie != null && textPathCookie.getTextPathId() != -1);
                canvas.translate(0, offsetA + layout.getVerticalOffset());
            }
            if (shadowRadius != 0) {
                float shadowSizePx = 0.1f * (shadowRadius / 100f) * textPaint.getTextSize();
                textPaint.setShadowLayer(Math.max(shadowSizePx, 2f), layout.getWidth() * shadowDx, layout.getHeight() * shadowDy, shadowColor & 0xffffff | (shadowAlpha << 24));
            }
            canvas.translate(0, offsetA);
            drawTextLayer(canvas, layout, strokeLayout, Math.round(margin), shadowRadius != 0);

            // The mask must be drawn after all text passes and before the layer is restored, so it
            // cuts the outline, stroke and fill together.
            if (maskBitmap != null) {
                canvas.drawBitmap(maskBitmap, matrix, maskPaint);
                canvas.restoreToCount(saveMaskCount);
            }
        }
    }
}
