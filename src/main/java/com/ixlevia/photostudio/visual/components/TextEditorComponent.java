/*
 * Draws a text layer whose style lives in a TextCookie field and whose geometry (centre, size,
 * wrap width, angle) lives in drawing pixels. layout() rebuilds the text layout, the frame
 * textRect and the turned frame in styleData from the buffer, the paint and the geometry. Setters
 * that change letter shapes or geometry call it; most colour and effect setters only request a
 * redraw. drawLayer turns the canvas about the centre, then draws the background figure or bubble
 * and then the text as glow, shadow, border and fill, optionally mirrored and masked. getCookie
 * divides positions and sizes by imageScale to give photo pixels, and restoreCookie multiplies
 * them back, so the image rect and photo size should be set first. Textures, masks and bubbles are
 * loaded on first use and cached by id.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;

import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.GradientTexture;
import com.ixlevia.photostudio.data.SvgBubble;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.BubbleStore;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontCatalog;
import com.ixlevia.photostudio.utils.GradientManager;
import com.ixlevia.photostudio.utils.TextMaskRegistry;
import com.ixlevia.photostudio.utils.TextPathManager;
import com.ixlevia.photostudio.utils.TextureRepository;
import com.ixlevia.posters.ui.layer.BaseTextComponent;

import java.util.LinkedHashMap;
import java.util.Map;

import app.context.StudioLib;
import gradient.GradientUtils;
import svg.ImageSource;
import svg.SvgLoader;

/**
 * A text layer drawn from a photostudio TextCookie: font, fill colour, texture or gradient,
 * border, shadow, glow, mirror, background figure, curved path and text mask. The style lives in
 * a TextCookie; the geometry (centre, size, wrap width, angle) lives in the drawing space of the
 * host, which maps to the photo (or poster page) through the image rect. getCookie hands out the
 * style with the geometry in photo pixels, restoreCookie takes it back.
 */
public class TextEditorComponent extends BaseTextComponent<TextCookie> {

    /** Padding around the text inside its frame. */
    protected final float padding = DEFAULT_PADDING;

    /**
     * getStyle hands out this same instance, so changes made through it skip both layout and
     * redraw.
     */
    protected final TextCookie style = new TextCookie();
    protected float angle;
    /** Wrap width of the text in drawing pixels; 0 lays each line out at its own width. */
    protected float layoutWidth;
    /**
     * A positive value caps the layout width; -1 means no cap.
     */
    protected float maxWidth = -1f;
    /**
     * Null until the first layout; ensureLayout builds it on demand before any read.
     */
    protected TextLayoutWithOverhang textLayer;
    /**
     * Where the photo (or page) is drawn in the drawing space. imageScale divides its width by
     * bmpWidth.
     */
    protected final RectF imageRect = new RectF();
    /**
     * The photo's size in its own pixels. It is set by setBitmap, by the page constructor, or by
     * setBounds while it is still 0.
     */
    protected int bmpWidth;
    protected int bmpHeight;
    protected Bitmap bitmap;
    protected boolean drawBackground = true;
    protected boolean editing;
    protected boolean textureMoveMode;
    /**
     * Passed to the background figure helper as its last argument.
     */
    protected boolean wrapEnabled;
    /**
     * When it holds a path, the text is drawn along that path, and layout makes the frame at least
     * as tall as the path needs.
     */
    protected final TextPathDetails pathHolder = new TextPathDetails((Paint) null);
    /**
     * Keys are character indexes of the typed text; those characters are laid out transparent.
     * Null shows every character.
     */
    private Map<Integer, Integer> hiddenLetters;
    private Bitmap maskBitmap;
    /**
     * Each loaded id names the resource behind the cached object next to it. A resource is looked
     * up again only when the style's id differs from its loaded id. All loaded ids start at -1.
     */
    private int loadedMaskId = -1;
    private Bitmap textureBitmap;
    private int loadedTextureId = -1;
    private Bitmap borderTextureBitmap;
    private int loadedBorderTextureId = -1;
    private Bitmap backgroundTextureBitmap;
    private int loadedBackgroundTextureId = -1;
    private ImageSource bubbleSvg;
    private ImageSource bubbleMaskSvg;
    private int loadedBubbleId = -1;

    /**
     * Both paints are reused on every draw and copied from paint before each pass, so settings
     * from one pass do not carry into the next.
     */
    private final TextPaint strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint effectPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public TextEditorComponent(Context context, int viewId) {
        // Starts at half the default size. The default font is used only when a font catalog
        // exists; otherwise the font id is 0.
        super(context, viewId, 0, 0, 0);
        textSize = DEFAULT_TEXT_SIZE / 2f;
        style.setFontId(StudioLib.getFontCatalog() != null ? defaultFontId() : 0);
        typeface = loadTypeface(style.getFontId());
    }

    /**
     * A layer of a poster page: width x height is the page in its own pixels, which are also the
     * drawing pixels of the layer.
     */
    public TextEditorComponent(Context context, int width, int height, int scaledWidth, int scaledHeight) {
        // The image rect equals the page, so imageScale is 1 and the text starts at the page
        // centre.
        this(context, -1);
        bmpWidth = width;
        bmpHeight = height;
        imageRect.set(0, 0, width, height);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    private static int defaultFontId() {
        // Gives 0 when the catalog has no default font.
        CustomFont font = StudioLib.getFontCatalog().getDefaultFont();
        return font != null ? font.getId() : 0;
    }

    protected static Typeface loadTypeface(int fontId) {
        // Falls back to Typeface.DEFAULT when there is no catalog, no font with that id, or no
        // typeface for that font.
        FontCatalog catalog = StudioLib.getFontCatalog();
        CustomFont font = catalog != null ? catalog.getFontById(fontId) : null;
        Typeface tf = font != null ? font.getTypeface() : null;
        return tf != null ? tf : Typeface.DEFAULT;
    }

    /**
     * Keeps the RGB of color and takes the top byte from alpha: 0x80 with 0xFF112233 gives
     * 0x80112233.
     */
    public static int withAlpha(int alpha, int color) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    // ------------------------------------------------------------------ geometry

    /** Sets where the photo (or page) is drawn in the drawing space. */
    public void setBounds(int left, int top, int right, int bottom) {
        // The photo size is taken from the rect only while it is unknown. Later calls with a
        // zoomed rect change imageScale instead. For example, a photo width of 1000 drawn 500 wide
        // gives a scale of 0.5.
        imageRect.set(left, top, right, bottom);
        if (bmpWidth == 0 || bmpHeight == 0) {
            bmpWidth = right - left;
            bmpHeight = bottom - top;
        }
        layout();
    }

    public void setVisibleRect(Rect rect) {
        imageRect.set(rect);
        // The text is centred in the rect only when no position was stored and the centre has not
        // left (0, 0).
        if (!isPositionSet() && centerX == 0 && centerY == 0) {
            centerX = rect.exactCenterX();
            centerY = rect.exactCenterY();
        }
        layout();
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap keeps the previous photo size.
        this.bitmap = bitmap;
        if (bitmap != null) {
            bmpWidth = bitmap.getWidth();
            bmpHeight = bitmap.getHeight();
        }
        layout();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Drawing pixels per photo pixel. */
    protected float imageScale() {
        // Example: an image rect 500 wide over a photo 1000 wide gives 0.5 drawing pixels per
        // photo pixel. It gives 1 while either width is 0.
        return bmpWidth > 0 && imageRect.width() > 0 ? imageRect.width() / bmpWidth : 1f;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
        layout();
        invalidate();
    }

    public void setRotationAngle(float angle) {
        setAngle(angle);
    }

    @Override
    public void setFontId(int fontId) {
        // Only the style's id changes. The typeface and layout stay as they are until setFont or a
        // cookie restore.
        style.setFontId(fontId);
    }

    public float getRotation() {
        return angle;
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
        layout();
    }

    public float getLayoutWidth2() {
        return layoutWidth;
    }

    public RectF getTextBounds() {
        return textRect;
    }

    public StaticLayout getTextLayer() {
        ensureLayout();
        return textLayer;
    }

    public boolean isWrapEnabled() {
        return wrapEnabled;
    }

    public void setWrapEnabled(boolean wrapEnabled) {
        this.wrapEnabled = wrapEnabled;
    }

    /** The left edge of the turned frame. */
    public int getScaledWidth() {
        ensureLayout();
        // Both edges are truncated toward zero by the int cast; for example, 12.7 gives 12.
        return (int) styleData.getBounds().left;
    }

    /** The right edge of the turned frame. */
    public int getScaledHeight() {
        ensureLayout();
        return (int) styleData.getBounds().right;
    }

    /** The bottom edge of the turned frame. */
    public float getTextHeight() {
        ensureLayout();
        return styleData.getBounds().bottom;
    }

    /** Moves the text so that its right edge is at x. */
    public void setPositionX(float x) {
        // Moves by the gap to the current right edge. For example, a right edge at 300 and x = 350
        // shifts the text 50 px right.
        shiftLeftTop(x - getScaledHeight(), 0f);
    }

    /** Moves the text so that its left edge is at x. */
    public void setPositionXFromEnd(float x) {
        shiftLeftTop(x - getScaledWidth(), 0f);
    }

    public float getPositionXFromEnd() {
        return getScaledWidth();
    }

    /** Moves the text so that its bottom edge is at y. */
    public void setPositionY(float y) {
        // Example: a bottom edge at 400 and y = 380 moves the text 20 px up.
        shiftLeftTop(0f, y - getTextHeight());
    }

    /** Forgets a stored position before the text is placed again. */
    public void resetTransform() {
        resetPosition();
    }

    /** Moves the text by dx, dy drawing pixels. */
    public void shiftLeftTop(float dx, float dy) {
        // Only the centre is stored; layout rebuilds the frame around the new centre.
        centerX += dx;
        centerY += dy;
        layout();
        invalidate();
    }

    public void moveCenterTo(float x, float y) {
        centerX = x;
        centerY = y;
        layout();
    }

    /** Lays the text out again from its text, paint and geometry. */
    public void layout() {
        // The paint is configured first, because both the desired width and the new layout measure
        // with it.
        configurePaint(paint);
        String text = textBuffer.toString();
        // An empty text is laid out as one space, so the frame keeps the height of one line.
        CharSequence source = buildSource(text.isEmpty() ? " " : text);
        // The width of the widest line when nothing wraps.
        float desired = Layout.getDesiredWidth(source, paint);
        // An explicit wrap width wins over the natural width, and a positive maxWidth caps either.
        // For example, a natural width of 420 with no wrap width and a maxWidth of 300 wraps at
        // 300.
        float width = layoutWidth > 0 ? layoutWidth : desired;
        if (maxWidth > 0 && width > maxWidth) {
            width = maxWidth;
        }
        // Rounded up and kept at least 1, so the layout width is never 0.
        int layoutW = Math.max(1, (int) Math.ceil(width));
        textLayer = new TextLayoutWithOverhang(source, paint, layoutW, alignment,
            style.getLineSpacingMultiplier(), 0f, false);
        float w = layoutW;
        float h = textLayer.getHeight();
        // A text on a path needs as much height as the path takes at this width, if that is more
        // than the straight lines take.
        if (pathHolder.getTextPath() != null) {
            h = Math.max(h, pathHolder.getScaledHeight(layoutW));
        }
        // The frame is centred on the centre point and grows by the padding on every side. For
        // example, centre (200, 100), w = 120 and h = 40 give left 140 - padding and top 80 -
        // padding.
        textRect.set(centerX - w / 2f - padding, centerY - h / 2f - padding,
            centerX + w / 2f + padding, centerY + h / 2f + padding);
        drawRect.set(textRect);
        baseWidth = w;
        textLength = text.length();
        // styleData takes the unturned frame and turns it about the centre; hit tests and the
        // handle point read the turned corners.
        styleData.setRect(textRect);
        styleData.setPivot(centerX, centerY);
        styleData.rotate(angle);
    }

    protected void ensureLayout() {
        // Lays out only while no layout exists; later changes need an explicit layout().
        if (textLayer == null) {
            layout();
        }
    }

    /**
     * For vertical text, a newline goes between two neighbouring characters that are not newlines,
     * so each character sits on its own line. positions maps each old index to its new one. For
     * example, "ab\nc" becomes "a\nb\nc" with positions 0, 2, 3, 4.
     */
    private CharSequence buildSource(String text) {
        int[] positions = null;
        if (style.isVertical()) {
            positions = new int[text.length()];
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                if (i > 0 && text.charAt(i) != '\n' && text.charAt(i - 1) != '\n') {
                    sb.append('\n');
                }
                positions[i] = sb.length();
                sb.append(text.charAt(i));
            }
            text = sb.toString();
        }
        LinkedHashMap<Integer, Integer> colors = style.getCharColors();
        // A plain string is enough when no per-character colour applies and no letters are hidden.
        if ((colors == null || colors.isEmpty() || style.isVertical()) && hiddenLetters == null) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        if (hiddenLetters != null) {
            for (Integer index : hiddenLetters.keySet()) {
                // Hidden indexes of vertical text go through positions. Indexes outside the text
                // are skipped.
                int at = positions == null ? index : (index >= 0 && index < positions.length ? positions[index] : -1);
                if (at >= 0 && at < text.length()) {
                    spannable.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // Per-character colours are not applied to vertical text; its spannable carries only the
        // hidden-letter spans.
        if (colors == null || colors.isEmpty() || style.isVertical()) {
            return spannable;
        }
        for (Map.Entry<Integer, Integer> entry : colors.entrySet()) {
            int index = entry.getKey();
            // Colour indexes past the end of the text are skipped. Each colour gets the fill alpha
            // in place of its own.
            if (index >= 0 && index < text.length()) {
                spannable.setSpan(new ForegroundColorSpan(withAlpha(style.getColorAlpha(), entry.getValue())),
                    index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    protected void configurePaint(TextPaint p) {
        p.setTypeface(typeface);
        // The paint size is kept at least 1. A scaleX of 0 or less is drawn as 1.
        p.setTextSize(Math.max(textSize, 1f));
        p.setLetterSpacing(style.getLetterSpacingMultiplier());
        p.setTextScaleX(style.getScaleX() > 0 ? style.getScaleX() : 1f);
        p.setUnderlineText(false);
    }

    // ------------------------------------------------------------------ drawing

    @Override
    public void drawContent(Canvas canvas) {
        drawLayer(canvas);
    }

    /** Draws the text with its background and effects, without any selection frame. */
    public void drawLayer(Canvas canvas) {
        // While a colour is picked from the photo, nothing of the text or its background is drawn.
        if (colorPickerMode) {
            return;
        }
        ensureLayout();
        int save = canvas.save();
        // Turning the canvas once here lets the background and text below be drawn in the unturned
        // frame.
        canvas.rotate(angle, centerX, centerY);
        if (drawBackground) {
            drawBackground(canvas);
        }
        drawText(canvas);
        canvas.restoreToCount(save);
    }

    public boolean hasBackground() {
        return style.getShapeType() != DrawFigureBgHelper.ShapeType.NONE || bubble() != null;
    }

    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
    }

    /** Draws the background figure, or the bubble, behind the text, in the unrotated frame of the text. */
    public void drawBackground(Canvas canvas) {
        if (!hasBackground()) {
            return;
        }
        if (bubble() != null) {
            // as TextBubbleHelper.draw: the bubble in its look, placed so that its mask's area covers the text
            SvgCookies cookies = new SvgCookies(0, style.getBubbleColor());
            cookies.setAlpha(style.getBubbleColorAlpha());
            cookies.setBorder(style.getBubbleBorderColor(), (int) style.getBubbleBorderSize());
            cookies.setGlowColor(style.getBubbleGlowColor());
            cookies.setGlowAlpha(style.getBubbleGlowAlpha());
            cookies.setGlowSize(style.getBubbleGlowSize());
            bubbleSvg.applyCookies(cookies);
            // The helper gets a copy of the frame, so textRect itself is not handed over.
            DrawFigureBgHelper.drawMirroredPicture(canvas, new RectF(textRect), bubbleSvg.getPicture(), bubbleMaskSvg,
                style.isBubbleFlipHorizontal(), style.isBubbleFlipVertical());
            return;
        }
        // The image rect is rounded to whole pixels for the figure helper.
        Rect image = new Rect();
        imageRect.round(image);
        Bitmap fill = null;
        // A fill texture is looked up only when the figure is drawn as an image.
        if (style.getDrawType() == DrawFigureBgHelper.DrawType.IMAGE) {
            fill = backgroundTexture();
        }
        int save = canvas.save();
        RectF frame = new RectF(textRect);
        // The figure grows by backgroundPadding times the text size on every side. For example,
        // 0.2 at size 50 adds 10 px per side.
        float grow = style.getBackgroundPadding() * textSize;
        frame.inset(-grow, -grow);
        // The helper's default size is static and shared, so it is set to this frame before each
        // figure is drawn.
        DrawFigureBgHelper.setDefaultWidth((int) frame.width());
        DrawFigureBgHelper.setDefaultHeight((int) frame.height());
        // In blur mode the colour argument carries the blur radius, at least 1. The stroke is
        // thickness times the frame's shorter side; for example, 0.1 on a 200 x 80 frame gives 8.
        DrawFigureBgHelper.drawFigure(canvas, style.getShapeType(), bitmap, frame, image, angle,
            centerX, centerY, style.getDrawType(), fill,
            style.getDrawType() == DrawFigureBgHelper.DrawType.BLUR ? Math.max(1, style.getBackgroundBlurRadius()) : style.getBackgroundColor(),
            style.getBackgroundColor(), style.getBackgroundOpacity(),
            style.getThickness() * Math.min(frame.width(), frame.height()), wrapEnabled);
        canvas.restoreToCount(save);
    }

    private void drawText(Canvas canvas) {
        String text = textBuffer.toString();
        // Nothing is drawn for an empty text, even though layout keeps a one-space frame.
        if (text.isEmpty()) {
            return;
        }
        int save = canvas.save();
        float left = textRect.left + padding;
        float top = textRect.top + padding;
        // From here the origin is the text area's top-left inside the padding. The flips mirror
        // the area about its own centre.
        canvas.translate(left, top);
        float w = textLayer.getWidth();
        float h = textRect.height() - 2 * padding;
        canvas.scale(style.isFlipHorizontal() ? -1f : 1f, style.isFlipVertical() ? -1f : 1f, w / 2f, h / 2f);

        // A text counts as masked only when its mask id is positive and the mask bitmap loads.
        boolean masked = style.getMaskId() > 0 && loadMask() != null;
        if (masked || style.isMirrorMode()) {
            // An offscreen layer keeps the mask and the mirror away from what lies under the text.
            // It spans -w to 2w and -h to 3h, which holds the mirror copy drawn from h + gap to 2h
            // + gap whenever the gap is at most h.
            canvas.saveLayer(-w, -h, 2 * w, 3 * h, null);
        }
        if (style.isMirrorMode() && style.getMirrorAlpha() > 0) {
            int mirrorSave = canvas.save();
            // The gap is mirrorY times the text height; for example, 0.1 of 100 px gives 10.
            float gap = style.getMirrorY() * h;
            // After this translate and flip, a row at y is drawn at 2h + gap - y. The text's
            // bottom edge (y = h) therefore lands at h + gap, which is the gap below the text.
            canvas.translate(0, 2 * h + gap);
            canvas.scale(1f, -1f);
            // The alpha layer fades the whole mirror copy at once, rather than each effect pass on
            // its own.
            canvas.saveLayerAlpha(0, 0, w, h, style.getMirrorAlpha());
            drawLayers(canvas, text, w, h);
            canvas.restore();
            canvas.restoreToCount(mirrorSave);
        }
        drawLayers(canvas, text, w, h);
        if (masked) {
            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // DST_IN keeps the layer's pixels only where the mask covers them, weighted by the
            // mask's alpha.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            Matrix m = new Matrix();
            // as StyledTextRenderer: mirrored and scaled about the mask's centre, fitted to cover the text, then moved
            float mw = maskBitmap.getWidth() / 2f;
            float mh = maskBitmap.getHeight() / 2f;
            m.preScale(style.isMaskFlipH() ? -1 : 1, style.isMaskFlipV() ? -1 : 1, mw, mh);
            m.preScale(style.getMaskScale(), style.getMaskScale(), mw, mh);
            // The larger of the two ratios makes the mask cover the whole area. For example, a 200
            // x 100 mask over a 400 x 100 text scales by max(2, 1) = 2 to 400 x 200.
            float scale = Math.max(w / maskBitmap.getWidth(), h / maskBitmap.getHeight());
            m.postScale(scale, scale);
            // Offsets are fractions of the text area; for example, 0.25 of a 400 px width is 100
            // px.
            m.postTranslate(style.getMaskXOffset() * w, style.getMaskYOffset() * h);
            canvas.drawBitmap(maskBitmap, m, maskPaint);
        }
        if (masked || style.isMirrorMode()) {
            canvas.restore();
        }
        canvas.restoreToCount(save);
    }

    /** Glow, shadow, border and fill, in that order from the back. */
    private void drawLayers(Canvas canvas, String text, float w, float h) {
        // The vertical offset is taken off for every pass and added back at the end, so the
        // caller's canvas is left as it was.
        float offsetY = -textLayer.getVerticalOffset();
        canvas.translate(0, offsetY);
        if (style.getGlowAlpha() > 0 && style.getGlowSize() > 0) {
            effectPaint.set(paint);
            effectPaint.setShader(null);
            effectPaint.setColor(withAlpha(style.getGlowAlpha(), style.getGlowColor()));
            effectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The glow size is a percent: 100 spreads the glow over half the text size.
            float glow = style.getGlowSize() / 100f * textSize;
            // Example: a glow size of 50 at text size 80 gives glow = 40, a stroke of 10 and a
            // blur radius of 20. The blur radius is kept at least 1.
            effectPaint.setStrokeWidth(glow / 4f);
            effectPaint.setMaskFilter(new BlurMaskFilter(Math.max(1f, glow / 2f), BlurMaskFilter.Blur.NORMAL));
            drawWith(canvas, text, effectPaint, w, h);
        }
        // A shadow needs shadows enabled, a visible alpha, and either a blur or an offset.
        if (shadowEnabled && style.getShadowAlpha() > 0 && (style.getShadowRadius() > 0 || style.getShadowDistance() != 0)) {
            double rad = Math.toRadians(style.getShadowAngle());
            // The distance is a multiple of the text size, and the angle is in degrees with y
            // pointing down. For example, 90 degrees with distance 0.1 at size 50 moves the shadow
            // 5 px down.
            float distance = style.getShadowDistance() * textSize;
            effectPaint.set(paint);
            effectPaint.setShader(null);
            // A radius of 0 gives a sharp shadow with no blur filter.
            effectPaint.setMaskFilter(style.getShadowRadius() > 0 ? new BlurMaskFilter(style.getShadowRadius(), BlurMaskFilter.Blur.NORMAL) : null);
            effectPaint.setColor(withAlpha(style.getShadowAlpha(), style.getShadowColor()));
            int shadowSave = canvas.save();
            canvas.translate((float) (Math.cos(rad) * distance), (float) (Math.sin(rad) * distance));
            drawWith(canvas, text, effectPaint, w, h);
            canvas.restoreToCount(shadowSave);
        }
        // The border is a stroke whose width is borderSize times the text size; for example, 0.05
        // at size 60 gives 3 px.
        if (style.getBorderSize() > 0 && style.getBorderColorAlpha() > 0) {
            strokePaint.set(paint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeWidth(style.getBorderSize() * textSize);
            strokePaint.setColor(withAlpha(style.getBorderColorAlpha(), style.getBorderColor()));
            // When a texture or gradient shader is set, it replaces the colour, while the colour's
            // alpha still applies. A null shader draws the plain colour.
            strokePaint.setShader(borderShader(w, h));
            drawWith(canvas, text, strokePaint, w, h);
        }
        effectPaint.set(paint);
        effectPaint.setMaskFilter(null);
        effectPaint.setStyle(Paint.Style.FILL);
        Shader fill = fillShader(w, h);
        if (fill != null) {
            effectPaint.setShader(fill);
            effectPaint.setColor(Color.BLACK);
            // With a shader, the alpha comes from textureAlpha when a texture id is set, otherwise
            // from gradientAlpha.
            effectPaint.setAlpha(style.getTextureId() != -1 ? style.getTextureAlpha() : style.getGradientAlpha());
        } else {
            effectPaint.setShader(null);
            effectPaint.setColor(withAlpha(style.getColorAlpha(), style.getColor()));
        }
        drawWith(canvas, text, effectPaint, w, h);
        // Undoes the vertical-offset translate made at the start of drawLayers.
        canvas.translate(0, -offsetY);
    }

    private void drawWith(Canvas canvas, String text, TextPaint p, float w, float h) {
        if (pathHolder.getTextPath() != null) {
            pathHolder.drawText(canvas, text, (int) w, (int) h, p, false, (int) padding, true);
            return;
        }
        // The spanned text, with its character colours and hidden letters, is used when the paint
        // is effectPaint without a shader. That covers the glow, shadow and plain-colour fill
        // passes. The border pass and shader fill pass draw the plain characters.
        CharSequence source = p == effectPaint && p.getShader() == null ? textLayer.getText() : buildPlain();
        // A new layout is built for each pass with the same width, alignment and line spacing as
        // textLayer.
        StaticLayout layout = new StaticLayout(source, p, textLayer.getWidth(), alignment,
            style.getLineSpacingMultiplier(), 0f, false);
        layout.draw(canvas);
    }

    private CharSequence buildPlain() {
        return textLayer.getText().toString();
    }

    private Shader fillShader(float w, float h) {
        if (style.getTextureId() != -1) {
            Bitmap texture = texture();
            if (texture != null) {
                BitmapShader shader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                Matrix m = new Matrix();
                // The texture scales to cover the text area, then by shaderScale. For example, a
                // 256 x 256 texture over 512 x 128 at shaderScale 1 scales by max(2, 0.5) = 2.
                float scale = Math.max(w / texture.getWidth(), h / texture.getHeight()) * style.getShaderScale();
                m.postScale(scale, scale);
                m.postTranslate(style.getShaderXOffset() * w, style.getShaderYOffset() * h);
                shader.setLocalMatrix(m);
                return shader;
            }
        }
        // Falls back to a gradient when there is no texture id or its bitmap did not load; null
        // means a plain colour fill.
        if (style.getGradientId() != -1) {
            return gradientShader(style.getGradientId(), w, h);
        }
        return null;
    }

    private Shader borderShader(float w, float h) {
        if (style.getBorderTextureId() != -1) {
            // The border texture is looked up only when its id changed since the last lookup.
            if (loadedBorderTextureId != style.getBorderTextureId()) {
                loadedBorderTextureId = style.getBorderTextureId();
                borderTextureBitmap = TextureRepository.getInstance().getTextureBitmap(loadedBorderTextureId);
            }
            if (borderTextureBitmap != null) {
                // The border texture is tiled at its own pixel size, with no scaling or offset.
                return new BitmapShader(borderTextureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
        if (style.getBorderGradientId() != -1) {
            return gradientShader(style.getBorderGradientId(), w, h);
        }
        return null;
    }

    private Shader gradientShader(int gradientId, float w, float h) {
        GradientTexture gradient = GradientManager.getInstance().getTexture(gradientId);
        if (gradient == null || gradient.getGradient() == null) {
            return null;
        }
        // The gradient is rendered to a bitmap the size of the text area, at least 1 x 1, on each
        // call. Outside that area its edge colours stretch.
        Bitmap bmp = GradientUtils.renderGradientBitmapDefault(Math.max(1, (int) w), Math.max(1, (int) h), gradient.getGradient());
        return bmp != null ? new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null;
    }

    private Bitmap texture() {
        // fillShader calls this only for a texture id other than -1, and the repository is asked
        // again only when that id changed.
        if (loadedTextureId != style.getTextureId()) {
            loadedTextureId = style.getTextureId();
            textureBitmap = TextureRepository.getInstance().getTextureBitmap(loadedTextureId);
        }
        return textureBitmap;
    }

    private Bitmap backgroundTexture() {
        if (loadedBackgroundTextureId != style.getBackgroundTextureId()) {
            loadedBackgroundTextureId = style.getBackgroundTextureId();
            // An id of -1 clears the cached bitmap without asking the repository.
            backgroundTextureBitmap = loadedBackgroundTextureId == -1 ? null
                : TextureRepository.getInstance().getTextureBitmap(loadedBackgroundTextureId);
        }
        return backgroundTextureBitmap;
    }

    /** The picked bubble's SVG (its mask beside it) when the background is drawn as SVG, else null. */
    private ImageSource bubble() {
        // Bubbles apply only when the background is drawn as SVG and the bubble id is 0 or more.
        if (style.getDrawType() != DrawFigureBgHelper.DrawType.SVG || style.getBubbleId() < 0) {
            return null;
        }
        if (loadedBubbleId != style.getBubbleId()) {
            loadedBubbleId = style.getBubbleId();
            SvgBubble bubble = BubbleStore.getInstance().getBubble(loadedBubbleId);
            // a bubble's width and height are the resource ids of its SVG and of its mask's SVG
            bubbleSvg = bubble != null ? SvgLoader.load(context, null, null, bubble.getWidth()) : null;
            bubbleMaskSvg = bubble != null ? SvgLoader.load(context, null, null, bubble.getHeight()) : null;
        }
        // A bubble whose mask did not load counts as no bubble, so drawBackground falls through to
        // the figure.
        return bubbleMaskSvg != null ? bubbleSvg : null;
    }

    private Bitmap loadMask() {
        if (loadedMaskId != style.getMaskId()) {
            loadedMaskId = style.getMaskId();
            int resId = TextMaskRegistry.getTextMaskResId(loadedMaskId);
            // A resource id of 0 leaves no mask bitmap, and the text is then drawn unmasked.
            maskBitmap = resId != 0 ? BitmapFactory.decodeResource(context.getResources(), resId) : null;
        }
        return maskBitmap;
    }

    // ------------------------------------------------------------------ editing state

    /** Called with the frame after the text moved, turned or changed size. */
    public interface RectChangeListener {
        void onRectChanged(RectF rect);
    }

    /**
     * notifyRectChanged passes textRect itself, which later layouts rewrite in place.
     */
    protected RectChangeListener rectChangeListener;
    /**
     * While true, drawLayer returns before drawing anything.
     */
    protected boolean colorPickerMode;
    /**
     * drawLayers draws the shadow only while this is true; resetShadow clears it.
     */
    protected boolean shadowEnabled = true;
    protected boolean shadowActive;
    protected boolean mirrorEditing;
    protected boolean pathMode;
    /**
     * A selection whose start is not below its end makes setColorForSelection colour the whole
     * text.
     */
    protected int selectionStart;
    protected int selectionEnd;

    public void setRectChangeListener(RectChangeListener listener) {
        this.rectChangeListener = listener;
    }

    public void setOnBoundsChangeListener(RectChangeListener listener) {
        setRectChangeListener(listener);
    }

    protected void notifyRectChanged() {
        if (rectChangeListener != null) {
            rectChangeListener.onRectChanged(textRect);
        }
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        invalidate();
    }

    public void commitEdit() {
        // Leaving the edit lays the text out again from its current values.
        editing = false;
        layout();
        invalidate();
    }

    public void finishEditing() {
        commitEdit();
    }

    /** While a colour is picked from the photo the text is hidden, so that the photo shows. */
    public boolean getColorPickerActive() {
        return colorPickerMode;
    }

    public void setColorPickerActive(boolean active) {
        colorPickerMode = active;
        invalidate();
    }

    public void setColorPickerMode(boolean active) {
        setColorPickerActive(active);
    }

    public boolean isColorPreviewMode() {
        return colorPickerMode;
    }

    public void setColorPreviewMode(boolean active) {
        setColorPickerActive(active);
    }

    public boolean isPreviewMode() {
        return colorPickerMode;
    }

    public void setPreviewMode(boolean active) {
        setColorPickerActive(active);
    }

    /** The frame of the text. */
    public RectF bounds() {
        ensureLayout();
        return textRect;
    }

    public float originalWidth() {
        // The width of the unturned frame in drawing pixels, padding included.
        return bounds().width();
    }

    public float originalHeight() {
        return bounds().height();
    }

    public TextCookie cookie() {
        return getCookie();
    }

    // ------------------------------------------------------------------ cookie

    @Override
    public TextCookie getCookie() {
        ensureLayout();
        // Every length is divided by k to give photo pixels. For example, an image rect left at 50
        // and 500 wide over a photo 1000 wide gives k = 0.5. A centre x of 300 then becomes (300 -
        // 50) / 0.5 = 500, and a text size of 40 becomes 80.
        float k = imageScale();
        TextCookie s = style;
        TextCookie cookie = new TextCookie(textSize / k, (centerX - imageRect.left) / k, (centerY - imageRect.top) / k,
            angle, textBuffer.toString(), textRect.width() / k, textRect.height() / k, textLayer.getLineCount(),
            typeface, s.getColor(), alignment, s.getBorderSize(), s.getBorderColor(), s.getTextureId(),
            s.getTextureAlpha(), s.getGradientId(), s.getGradientAlpha(), s.getShadowAngle(), s.getShadowDistance(),
            s.getShadowRadius(), s.getShadowAlpha(), s.getShadowColor(), s.getShapeType(), s.getDrawType(),
            s.getBackgroundTextureId(), s.getBackgroundBlurRadius(), s.getBackgroundColor(), s.getBackgroundOpacity(),
            s.getThickness(), s.getBackgroundPadding(), (textRect.left - imageRect.left) / k, (textRect.top - imageRect.top) / k,
            0f, 0f, s.getColorAlpha(), s.getBorderColorAlpha(), s.getGlowSize(), s.getGlowAlpha(), s.getGlowColor(),
            s.getLineSpacingMultiplier(), s.getBubbleId(), s.getBubbleColor(), s.getBubbleColorAlpha(),
            s.getBubbleBorderColor(), s.getBubbleBorderSize(), s.getBubbleGlowColor(), s.getBubbleGlowAlpha(),
            s.getBubbleGlowSize(), s.isBubbleFlipHorizontal(), s.isBubbleFlipVertical(),
            pathHolder.getTextPath() != null ? pathHolder.toCookie() : null,
            bmpHeight, bmpWidth, s.getBorderTextureId(), s.getBorderGradientId(), s.getShaderXOffset(),
            s.getShaderYOffset(), s.getShaderScale(), s.getScaleFactor());
        // These style values go in through setters after the constructor call.
        cookie.setUniqueId(uuid);
        cookie.setFontId(s.getFontId());
        cookie.setFontIndex(s.getFontIndex());
        cookie.setLetterSpacingMultiplier(s.getLetterSpacingMultiplier());
        cookie.setScaleX(s.getScaleX());
        cookie.setVertical(s.isVertical());
        // A wrap width of 0, meaning each line at its own width, stays 0 in the cookie.
        cookie.setMaxLineWidth(layoutWidth / k);
        cookie.setCharColors(s.getCharColors());
        cookie.setMultiColorType(s.getMultiColorType());
        cookie.setFlipHorizontal(s.isFlipHorizontal());
        cookie.setFlipVertical(s.isFlipVertical());
        cookie.setMaskId(s.getMaskId());
        cookie.setMaskFlipH(s.isMaskFlipH());
        cookie.setMaskFlipV(s.isMaskFlipV());
        cookie.setMaskXOffset(s.getMaskXOffset());
        cookie.setMaskYOffset(s.getMaskYOffset());
        cookie.setMaskScale(s.getMaskScale());
        cookie.setMaskSide(s.getMaskSide());
        cookie.setMirrorMode(s.isMirrorMode());
        cookie.setMirrorAlpha(s.getMirrorAlpha());
        cookie.setMirrorY(s.getMirrorY());
        cookie.setMirrorLevel(s.getMirrorLevel());
        cookie.setTextWidthFixed(s.isTextWidthFixed());
        cookie.setAutoHyphenation(s.isAutoHyphenation());
        cookie.setTextForList(s.isTextForList());
        cookie.setInterval(s.getInterval());
        cookie.setAnimation(s.getAnimation());
        return cookie;
    }

    /** The style and text of the cookie; with fullRestore also its place, size and angle. */
    public void restoreCookie(TextCookie cookie, boolean fullRestore, boolean centered, boolean updateShader) {
        // The style is copied first, so the typeface, alignment and path below can fall back on
        // the cookie's font id.
        style.copyFrom(cookie);
        // A cookie without an id keeps this text's current id.
        uuid = cookie.getUniqueId() != null ? cookie.getUniqueId() : uuid;
        textBuffer.setLength(0);
        if (cookie.getText() != null) {
            textBuffer.append(cookie.getText());
        }
        // Without a typeface in the cookie, one is loaded from the font id. Without an alignment,
        // text is centred.
        typeface = cookie.getTypeface() != null ? cookie.getTypeface() : loadTypeface(cookie.getFontId());
        alignment = cookie.getFontAlign() != null ? cookie.getFontAlign() : Layout.Alignment.ALIGN_CENTER;
        TextPathDetails.TextPathCookie pathCookie = cookie.getTextPathCookie();
        // A missing path cookie or a negative path id makes the text straight.
        if (pathCookie != null && pathCookie.getTextPathId() >= 0) {
            pathHolder.setLeftOffset(pathCookie.getLeftOffset());
            pathHolder.setTextSizeMultiplier(pathCookie.getTextSizeMultiplier());
            pathHolder.setVerticalAlign(pathCookie.getVerticalAlign());
            pathHolder.setFlipHorizontal(pathCookie.isFlipHorizontal());
            pathHolder.setFlipVertical(pathCookie.isFlipVertical());
            pathHolder.applyTextPath(TextPathManager.getInstance().getPath(pathCookie.getTextPathId()));
        } else {
            pathHolder.applyTextPath(null);
        }
        if (fullRestore) {
            // k turns the cookie's photo pixels into drawing pixels, allowing for a photo of
            // another width. For example, a cookie made on a photo 2000 wide, shown for a photo
            // 1000 wide drawn 500 wide, gives k = 0.5 * 1000 / 2000 = 0.25. A font size of 80 then
            // becomes 20.
            float k = cookie.getBmpWidth() > 0 && bmpWidth > 0 ? imageScale() * bmpWidth / cookie.getBmpWidth() : imageScale();
            if (cookie.getFontSize() > 0) {
                // A font size of 0 keeps the current size.
                textSize = cookie.getFontSize() * k;
            }
            layoutWidth = cookie.getMaxLineWidth() * k;
            angle = cookie.getRotateAngle();
            // The position is applied only when the cookie has a width or a centre away from (0,
            // 0); otherwise the current centre stays.
            if (cookie.getWidth() > 0 || cookie.getCx() != 0 || cookie.getCy() != 0) {
                centerX = imageRect.left + cookie.getCx() * k;
                centerY = imageRect.top + cookie.getCy() * k;
            }
        }
        // Also centres a text that still sits at (0, 0), so it never starts at the drawing space's
        // corner.
        if (centered || (centerX == 0 && centerY == 0)) {
            centerX = imageRect.centerX();
            centerY = imageRect.centerY();
        }
        layout();
        // A restored text counts as unmodified until setText runs again.
        isModified = false;
        invalidate();
    }

    public void applyCookie(TextCookie cookie) {
        restoreCookie(cookie, true, false, true);
    }

    public void applyCookie(TextCookie cookie, boolean fullRestore) {
        restoreCookie(cookie, fullRestore, false, true);
    }

    @Override
    public void setCookie(TextCookie cookie) {
        restoreCookie(cookie, true, false, true);
    }

    public void setTextCookie(TextCookie cookie, boolean fullRestore, boolean centered, boolean updateShader) {
        restoreCookie(cookie, fullRestore, centered, updateShader);
    }

    public java.util.UUID getUniqueId() {
        return uuid;
    }

    public TextCookie getStyle() {
        return style;
    }

    // ------------------------------------------------------------------ text

    public String getText() {
        return textBuffer.toString();
    }

    public void setText(String text) {
        textBuffer.setLength(0);
        // A null text leaves the buffer empty.
        if (text != null) {
            textBuffer.append(text);
        }
        isModified = true;
        layout();
        invalidate();
    }

    public void setTextValue(String text) {
        setText(text);
    }

    public void clearText() {
        setText("");
    }

    /** Gives an empty text a placeholder so the frame has a size. */
    public void ensureText() {
        if (textBuffer.length() == 0) {
            // The placeholder comes from a string resource and goes through setText, so the text
            // counts as modified.
            setText(context.getString(com.ixlevia.posters.R.string.text_editor));
        }
    }

    public void refresh() {
        layout();
        invalidate();
    }

    public void recalculate() {
        layout();
    }

    public void updateTextLayout() {
        layout();
        invalidate();
    }

    public boolean isMultiLine() {
        ensureLayout();
        // Counts laid-out lines, so wrapped lines and the one-character lines of vertical text
        // count too.
        return textLayer.getLineCount() > 1;
    }

    public boolean isVertical() {
        return style.isVertical();
    }

    public boolean isVerticalText() {
        return style.isVertical();
    }

    public void setVertical(boolean vertical) {
        style.setVertical(vertical);
        layout();
        invalidate();
    }

    @Override
    public TextWatcher createTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit replaces the whole text and lays it out again; the other two callbacks
                // do nothing.
                setText(s.toString());
            }
        };
    }

    public TextWatcher getTextWatcher() {
        // One watcher is created on first use and reused after that.
        if (textWatcher == null) {
            textWatcher = createTextWatcher();
        }
        return textWatcher;
    }

    // ------------------------------------------------------------------ font and size

    public int getFontId() {
        return style.getFontId();
    }

    public int getFontIndex() {
        return style.getFontIndex();
    }

    public void setFont(Typeface typeface, int fontId) {
        style.setFontId(fontId);
        // A null typeface is loaded from the font id.
        this.typeface = typeface != null ? typeface : loadTypeface(fontId);
        layout();
        invalidate();
    }

    @Override
    public void setTypefaceStyle(Typeface typeface, int fontId) {
        setFont(typeface, fontId);
    }

    @Override
    public Typeface getTypeface2() {
        return typeface;
    }

    @Override
    public void applyTextSize(float textSize, boolean invalidateText) {
        // The wrap width is left as it is, so a larger size wraps more words.
        this.textSize = textSize;
        layout();
        if (invalidateText) {
            invalidate();
        }
    }

    @Override
    public void setTextSizeFull(float size, boolean invalidate, boolean animate, boolean keepWidth) {
        // Unless keepWidth is set, the wrap width scales with the size. For example, a width of
        // 300 at size 40 becomes 450 at size 60. A wrap width of 0 stays 0.
        if (!keepWidth && this.textSize > 0 && layoutWidth > 0) {
            layoutWidth = layoutWidth * size / this.textSize;
        }
        applyTextSize(size, invalidate);
    }

    @Override
    public int getFontSize() {
        // Truncated toward zero; 41.7 gives 41.
        return (int) textSize;
    }

    @Override
    public void setTextSizeValue(float size, boolean fromS) {
        setTextSizeFull(size, true, false, false);
    }

    // ------------------------------------------------------------------ fill

    @Override
    public void setColor(int color) {
        // The stored colour is made opaque, because its alpha is kept apart in colorAlpha. A plain
        // colour replaces any texture, gradient and per-character colours.
        style.setColor(withAlpha(255, color));
        style.setTextureId(-1);
        style.setGradientId(-1);
        // Dropping the character colours changes the spans, so the text is laid out again.
        style.setCharColors(null);
        layout();
        invalidate();
    }

    public void setTextColor(int color) {
        setColor(color);
    }

    public int getTextColor() {
        return style.getColor();
    }

    @Override
    public void setFillColor(int color, boolean invalidate) {
        // Unlike setColor, this keeps the texture, gradient and character colours.
        style.setColor(withAlpha(255, color));
        if (invalidate) {
            invalidate();
        }
    }

    public int getColorAlpha() {
        return style.getColorAlpha();
    }

    public void setColorAlpha(int alpha) {
        // One alpha is used for all three fills, so the opacity stays the same when the fill type
        // changes.
        style.setColorAlpha(alpha);
        style.setTextureAlpha(alpha);
        style.setGradientAlpha(alpha);
        invalidate();
    }

    @Override
    public void setOpacity(int opacity) {
        this.opacity = opacity;
        setColorAlpha(opacity);
    }

    public int getTextureId() {
        return style.getTextureId();
    }

    public void setTextureId(int textureId) {
        style.setTextureId(textureId);
        // A texture and a gradient never both stay set through these setters. Setting one to -1
        // leaves the other as it is.
        if (textureId != -1) {
            style.setGradientId(-1);
        }
        invalidate();
    }

    public int getGradientId() {
        return style.getGradientId();
    }

    public void setGradientId(int gradientId) {
        style.setGradientId(gradientId);
        if (gradientId != -1) {
            style.setTextureId(-1);
        }
        invalidate();
    }

    public LinkedHashMap<Integer, Integer> getCharColors() {
        return style.getCharColors();
    }

    public void setCharColors(LinkedHashMap<Integer, Integer> charColors) {
        style.setCharColors(charColors);
        layout();
        invalidate();
    }

    public boolean isMultiColor() {
        LinkedHashMap<Integer, Integer> colors = style.getCharColors();
        return colors != null && !colors.isEmpty();
    }

    /** Colours every character with the given colour map, cycling through it. */
    public void applyColorMap(java.util.List<Integer> colors) {
        // Colours repeat along the text. For example, [red, green] over "abcde" gives red, green,
        // red, green, red. A null or empty list gives an empty map, which buildSource treats as no
        // colours.
        LinkedHashMap<Integer, Integer> map = new LinkedHashMap<>();
        if (colors != null && !colors.isEmpty()) {
            for (int i = 0; i < textBuffer.length(); i++) {
                map.put(i, colors.get(i % colors.size()));
            }
        }
        setCharColors(map);
    }

    public boolean isTextureMoveMode() {
        return textureMoveMode;
    }

    public void setTextureMoveMode(boolean textureMoveMode) {
        this.textureMoveMode = textureMoveMode;
    }

    public int getColor() {
        return style.getColor();
    }

    /** The alpha of the fill colour. */
    public int alpha() {
        return style.getColorAlpha();
    }

    public int getTextureAlpha() {
        return style.getTextureAlpha();
    }

    public void setTextureAlpha(int alpha) {
        style.setTextureAlpha(alpha);
        invalidate();
    }

    public int getGradientAlpha() {
        return style.getGradientAlpha();
    }

    public void setGradientAlpha(int alpha) {
        style.setGradientAlpha(alpha);
        invalidate();
    }

    public float getShaderScale() {
        return style.getShaderScale();
    }

    public void setShaderScale(float scale) {
        style.setShaderScale(scale);
        invalidate();
    }

    public float getShaderXOffset() {
        return style.getShaderXOffset();
    }

    public void setShaderXOffset(float offset) {
        style.setShaderXOffset(offset);
        invalidate();
    }

    public float getShaderYOffset() {
        return style.getShaderYOffset();
    }

    public void setShaderYOffset(float offset) {
        style.setShaderYOffset(offset);
        invalidate();
    }

    public boolean isMoveMode() {
        return textureMoveMode;
    }

    /** Colours the selected characters (all of them when nothing is selected). */
    public void setColorForSelection(int color) {
        // The map is copied, so the style's map is not changed in place.
        LinkedHashMap<Integer, Integer> colors = style.getCharColors() != null
            ? new LinkedHashMap<>(style.getCharColors()) : new LinkedHashMap<>();
        // Example: a selection from 2 to 5 in a text of length 4 colours indexes 2 and 3. Colours
        // are stored opaque.
        int start = selectionStart < selectionEnd ? selectionStart : 0;
        int end = selectionStart < selectionEnd ? Math.min(selectionEnd, textBuffer.length()) : textBuffer.length();
        for (int i = start; i < end; i++) {
            colors.put(i, withAlpha(255, color));
        }
        setCharColors(colors);
    }

    public void setSelection(int start, int end) {
        selectionStart = start;
        selectionEnd = end;
    }

    public void clearMultiColor() {
        setCharColors(null);
    }

    // ------------------------------------------------------------------ border

    public float getBorderSize() {
        return style.getBorderSize();
    }

    public void setBorderSize(float size) {
        style.setBorderSize(size);
        invalidate();
    }

    public int getBorderColor() {
        return style.getBorderColor();
    }

    public void setBorderColor(int color) {
        style.setBorderColor(withAlpha(255, color));
        // A plain border colour replaces any border texture or gradient.
        style.setBorderTextureId(-1);
        style.setBorderGradientId(-1);
        invalidate();
    }

    @Override
    public void setStrokeColor(int color, boolean invalidate) {
        // Unlike setBorderColor, this keeps the border texture and gradient.
        style.setBorderColor(withAlpha(255, color));
        if (invalidate) {
            invalidate();
        }
    }

    public int getBorderAlpha() {
        return style.getBorderColorAlpha();
    }

    public void setBorderAlpha(int alpha) {
        style.setBorderColorAlpha(alpha);
        invalidate();
    }

    public int getBorderTextureId() {
        return style.getBorderTextureId();
    }

    public void setBorderTextureId(int id) {
        style.setBorderTextureId(id);
        // A border texture and a border gradient never both stay set through these setters.
        if (id != -1) {
            style.setBorderGradientId(-1);
        }
        invalidate();
    }

    public int getBorderGradientId() {
        return style.getBorderGradientId();
    }

    public void setBorderGradientId(int id) {
        style.setBorderGradientId(id);
        if (id != -1) {
            style.setBorderTextureId(-1);
        }
        invalidate();
    }

    // ------------------------------------------------------------------ shadow

    @Override
    public void setShadowColor(int color, boolean invalidate) {
        // Stored opaque; the shadow's alpha is kept apart in shadowAlpha.
        style.setShadowColor(withAlpha(255, color));
        if (invalidate) {
            invalidate();
        }
    }

    public void setShadowColor(int color) {
        setShadowColor(color, true);
    }

    public int getShadowColor() {
        return style.getShadowColor();
    }

    @Override
    public void setShadowAlpha(int alpha, boolean invalidate) {
        style.setShadowAlpha(alpha);
        if (invalidate) {
            invalidate();
        }
    }

    public void setShadowAlpha(int alpha) {
        setShadowAlpha(alpha, true);
    }

    public int getShadowAlpha() {
        return style.getShadowAlpha();
    }

    public int getShadowRadius2() {
        return style.getShadowRadius();
    }

    public void setShadowBlurRadius(int radius) {
        style.setShadowRadius(radius);
        invalidate();
    }

    @Override
    public float getShadowBlur() {
        return style.getShadowRadius();
    }

    public float getShadowAngle() {
        return style.getShadowAngle();
    }

    public void setShadowAngle(float angle) {
        style.setShadowAngle(angle);
        invalidate();
    }

    public float getShadowDistance() {
        return style.getShadowDistance();
    }

    public void setShadowDistance(float distance) {
        style.setShadowDistance(distance);
        invalidate();
    }

    /** True while the shadow is being edited. */
    public boolean isShadowActive() {
        return shadowActive;
    }

    /** The shadow is drawn only while it is enabled. */
    public boolean isShadowEnabled() {
        return shadowEnabled;
    }

    public void setShadowEnabled(boolean enabled) {
        shadowEnabled = enabled;
        invalidate();
    }

    public void setShadowActive(boolean active) {
        shadowActive = active;
        invalidate();
    }

    public void applyShadowChanges() {
        invalidate();
    }

    public void applyPendingChanges() {
        layout();
        invalidate();
    }

    public void resetShadow() {
        style.setShadowRadius(0);
        style.setShadowDistance(0f);
        style.setShadowAngle(0f);
        // The colour and alpha are kept. Clearing shadowEnabled stops drawLayers from drawing the
        // shadow.
        shadowEnabled = false;
        invalidate();
    }

    // ------------------------------------------------------------------ glow

    public int getGlowColor() {
        return style.getGlowColor();
    }

    public void setGlowColor(int color) {
        // Stored opaque; the glow's alpha is kept apart in glowAlpha.
        style.setGlowColor(withAlpha(255, color));
        invalidate();
    }

    public int getGlowAlpha() {
        return style.getGlowAlpha();
    }

    public void setGlowAlpha(int alpha) {
        style.setGlowAlpha(alpha);
        invalidate();
    }

    public float getGlowSize() {
        return style.getGlowSize();
    }

    public void setGlowSize(int size) {
        setGlowSize((float) size);
    }

    public void setGlowSize(float size) {
        style.setGlowSize(size);
        invalidate();
    }

    // ------------------------------------------------------------------ mirror

    public boolean isMirrorMode() {
        return style.isMirrorMode();
    }

    public void setMirrorMode(boolean mirrorMode) {
        style.setMirrorMode(mirrorMode);
        invalidate();
    }

    public int getMirrorAlpha() {
        return style.getMirrorAlpha();
    }

    public void setMirrorAlpha(int alpha) {
        style.setMirrorAlpha(alpha);
        invalidate();
    }

    public float getMirrorY() {
        return style.getMirrorY();
    }

    public void setMirrorY(float y) {
        style.setMirrorY(y);
        invalidate();
    }

    public int getMirrorLevel() {
        return style.getMirrorLevel();
    }

    public void setMirrorLevel(int level) {
        style.setMirrorLevel(level);
        invalidate();
    }

    public boolean isFlipHorizontal() {
        return style.isFlipHorizontal();
    }

    public boolean isFlipVertical() {
        return style.isFlipVertical();
    }

    public void setFlipHorizontal(boolean flip) {
        style.setFlipHorizontal(flip);
        invalidate();
    }

    public void setFlipVertical(boolean flip) {
        style.setFlipVertical(flip);
        invalidate();
    }

    @Override
    public void setFlipped(boolean flipped) {
        // Flips only horizontally.
        setFlipHorizontal(flipped);
    }

    /** While the mirror is edited its reflection is the part being moved. */
    public boolean isMirrorEditing() {
        return mirrorEditing;
    }

    public void setMirrorEditing(boolean editing) {
        mirrorEditing = editing;
        invalidate();
    }

    // ------------------------------------------------------------------ background

    public DrawFigureBgHelper.DrawType getDrawType() {
        return style.getDrawType();
    }

    public void setDrawType(DrawFigureBgHelper.DrawType drawType) {
        style.setDrawType(drawType);
        invalidate();
    }

    @Override
    public DrawFigureBgHelper.ShapeType getShapeType() {
        return style.getShapeType();
    }

    @Override
    public void setShapeType(DrawFigureBgHelper.ShapeType shapeType, boolean invalidate) {
        style.setShapeType(shapeType);
        // The shape is stored in the style and in the parent's field.
        this.shapeType = shapeType;
        if (invalidate) {
            invalidate();
        }
    }

    public DrawFigureBgHelper.DrawType getBackgroundDrawType() {
        return style.getDrawType();
    }

    public void setBackgroundDrawType(DrawFigureBgHelper.DrawType drawType) {
        setDrawType(drawType);
    }

    public void updateBackground() {
        // Makes the next draw look the background texture up again for any style id other than -2.
        loadedBackgroundTextureId = -2;
        invalidate();
    }

    public int getBubbleId() {
        return style.getBubbleId();
    }

    /** Puts the text in the bubble with the given id; -1 takes the bubble away. */
    public void setBubbleId(int bubbleId) {
        style.setBubbleId(bubbleId);
        invalidate();
    }

    public int getBubbleColor() {
        return style.getBubbleColor();
    }

    public void setBubbleColor(int bubbleColor) {
        // Stored as given; the bubble's alpha is set apart through setBubbleColorAlpha.
        style.setBubbleColor(bubbleColor);
        invalidate();
    }

    public int getBubbleColorAlpha() {
        return style.getBubbleColorAlpha();
    }

    public void setBubbleColorAlpha(int bubbleColorAlpha) {
        style.setBubbleColorAlpha(bubbleColorAlpha);
        invalidate();
    }

    public int getBubbleBorderColor() {
        return style.getBubbleBorderColor();
    }

    public void setBubbleBorderColor(int bubbleBorderColor) {
        style.setBubbleBorderColor(bubbleBorderColor);
        invalidate();
    }

    public float getBubbleBorderSize() {
        return style.getBubbleBorderSize();
    }

    public void setBubbleBorderSize(float bubbleBorderSize) {
        style.setBubbleBorderSize(bubbleBorderSize);
        invalidate();
    }

    public int getBubbleGlowColor() {
        return style.getBubbleGlowColor();
    }

    public void setBubbleGlowColor(int bubbleGlowColor) {
        style.setBubbleGlowColor(bubbleGlowColor);
        invalidate();
    }

    public int getBubbleGlowAlpha() {
        return style.getBubbleGlowAlpha();
    }

    public void setBubbleGlowAlpha(int bubbleGlowAlpha) {
        style.setBubbleGlowAlpha(bubbleGlowAlpha);
        invalidate();
    }

    public float getBubbleGlowSize() {
        return style.getBubbleGlowSize();
    }

    public void setBubbleGlowSize(float bubbleGlowSize) {
        style.setBubbleGlowSize(bubbleGlowSize);
        invalidate();
    }

    public boolean isBubbleFlipHorizontal() {
        return style.isBubbleFlipHorizontal();
    }

    public void setBubbleFlipHorizontal(boolean flip) {
        style.setBubbleFlipHorizontal(flip);
        invalidate();
    }

    public boolean isBubbleFlipVertical() {
        return style.isBubbleFlipVertical();
    }

    public void setBubbleFlipVertical(boolean flip) {
        style.setBubbleFlipVertical(flip);
        invalidate();
    }

    public int getBackgroundTextureId() {
        return style.getBackgroundTextureId();
    }

    public void setBackgroundTextureId(int id) {
        style.setBackgroundTextureId(id);
        invalidate();
    }

    @Override
    public int getBackgroundColor() {
        return style.getBackgroundColor();
    }

    @Override
    public void setBackgroundColor(int color) {
        style.setBackgroundColor(color);
        invalidate();
    }

    public int getBackgroundOpacity() {
        return style.getBackgroundOpacity();
    }

    public void setBackgroundOpacity(int opacity) {
        style.setBackgroundOpacity(opacity);
        invalidate();
    }

    public int getBackgroundBlurRadius() {
        return style.getBackgroundBlurRadius();
    }

    public void setBackgroundBlurRadius(int radius) {
        style.setBackgroundBlurRadius(radius);
        invalidate();
    }

    public float getThickness() {
        return style.getThickness();
    }

    public void setThickness(float thickness) {
        style.setThickness(thickness);
        invalidate();
    }

    // ------------------------------------------------------------------ mask and path

    public int getMaskId() {
        return style.getMaskId();
    }

    public void setMask(int maskId, boolean invalidate) {
        // The mask bitmap is loaded at the next draw; ids of 0 or less draw no mask.
        style.setMaskId(maskId);
        if (invalidate) {
            invalidate();
        }
    }

    public boolean isMaskFlipHorizontal() {
        return style.isMaskFlipH();
    }

    public void setMaskFlipHorizontal(boolean flip) {
        style.setMaskFlipH(flip);
        invalidate();
    }

    public boolean isMaskFlipVertical() {
        return style.isMaskFlipV();
    }

    public void setMaskFlipVertical(boolean flip) {
        style.setMaskFlipV(flip);
        invalidate();
    }

    /** While the path is edited the frame follows the path. */
    public boolean isPathMode() {
        return pathMode;
    }

    public void setPathMode(boolean pathMode) {
        this.pathMode = pathMode;
        invalidate();
    }

    public void setTextPath(com.ixlevia.photostudio.data.TextPath textPath) {
        // The path changes the frame's height, so the text is laid out again.
        pathHolder.applyTextPath(textPath);
        layout();
        invalidate();
    }

    public TextPathDetails getTextPathDetails() {
        return pathHolder;
    }

    public TextPathDetails getPathDetails() {
        return pathHolder;
    }

    /** Makes the text straight again. */
    public void resetTextPath() {
        setTextPath(-1);
    }

    /** The length of the path the text runs on, 0 for straight text. */
    public float getTextPathLength() {
        if (pathHolder.getTextPath() == null) {
            return 0f;
        }
        // The path is built anew and measured on each call.
        return new android.graphics.PathMeasure(pathHolder.getTextPath().buildPath(), false).getLength();
    }

    /** Puts the text on the path with the given id; -1 makes it straight again. */
    public void setTextPath(int pathId) {
        // A negative id or an unknown path gives straight text.
        pathHolder.applyTextPath(pathId < 0 ? null : TextPathManager.getInstance().getPath(pathId));
        layout();
        invalidate();
    }

    // ------------------------------------------------------------------ spacing and alignment

    @Override
    public void applyLetterSpacing(float spacing, boolean invalidate) {
        style.setLetterSpacingMultiplier(spacing);
        // The value is stored in the style and in the parent's field; the paint reads the style's
        // value in configurePaint.
        letterSpacing = spacing;
        layout();
        if (invalidate) {
            invalidate();
        }
    }

    public void setLetterSpacingValue(float spacing, boolean invalidate) {
        applyLetterSpacing(spacing, invalidate);
    }

    @Override
    public void setLineSpacing(float spacing) {
        style.setLineSpacingMultiplier(spacing);
        lineSpacingValue = spacing;
        layout();
        invalidate();
    }

    public void setLineSpacingValue(float spacing, boolean invalidate) {
        style.setLineSpacingMultiplier(spacing);
        lineSpacingValue = spacing;
        layout();
        if (invalidate) {
            invalidate();
        }
    }

    @Override
    public float getLineSpacing() {
        return style.getLineSpacingMultiplier();
    }

    @Override
    public void setAlignment(Layout.Alignment alignment, boolean invalidate) {
        this.alignment = alignment;
        layout();
        if (invalidate) {
            invalidate();
        }
    }

    /** A Layout.Alignment ordinal: 0 left, 1 right, 2 centre. */
    public void setAlignment(int alignment) {
        setAlignment(Layout.Alignment.values()[alignment], true);
    }

    @Override
    public void alignCenter() {
        setAlignment(Layout.Alignment.ALIGN_CENTER, true);
    }

    @Override
    public void setLetterScale(float letterScale, boolean invalidate) {
        this.letterScale = letterScale;
        // The letter scale becomes the paint's horizontal text scale in the next layout.
        style.setScaleX(letterScale);
        layout();
        if (invalidate) {
            invalidate();
        }
    }

    // ------------------------------------------------------------------ base contract

    @Override
    public StaticLayout createStaticLayout(float maxWidth) {
        configurePaint(paint);
        // Lays out the raw buffer, without vertical splitting, character colours or hidden
        // letters, at a width of at least 1.
        return new StaticLayout(textBuffer, paint, Math.max(1, (int) maxWidth), alignment,
            style.getLineSpacingMultiplier(), 0f, false);
    }

    @Override
    public boolean isCyrillic() {
        return containsCyrillic(textBuffer.toString());
    }

    @Override
    public boolean isArabic() {
        return containsArabic(textBuffer.toString());
    }

    public static boolean containsCyrillic(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Each char is checked against the basic CYRILLIC block only, so letters from the
            // Cyrillic Supplement block do not count. The same holds for ARABIC in containsArabic.
            if (Character.UnicodeBlock.of(text.charAt(i)) == Character.UnicodeBlock.CYRILLIC) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsArabic(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.UnicodeBlock.of(text.charAt(i)) == Character.UnicodeBlock.ARABIC) {
                return true;
            }
        }
        return false;
    }

    @Override
    public float getLineWidth() {
        ensureLayout();
        return textLayer.getWidth();
    }

    @Override
    public int getLetterCount() {
        return textBuffer.length();
    }

    @Override
    public void updateLayout() {
        layout();
    }

    @Override
    public void resetPaint() {
        // reset clears every paint setting. Anti-aliasing is turned back on, and layout's
        // configurePaint restores the typeface, size, spacing and scale.
        paint.reset();
        paint.setAntiAlias(true);
        layout();
    }

    @Override
    public int getLineCount() {
        ensureLayout();
        return textLayer.getLineCount();
    }

    @Override
    public void setLetter(int value) {
        // A percent; for example, 120 gives a letter scale of 1.2.
        setLetterScale(value / 100f, true);
    }

    @Override
    public int getLayoutWidth() {
        ensureLayout();
        return textLayer.getWidth();
    }

    @Override
    public void setUnderlined(boolean underlined) {
        // configurePaint turns underline off at the next layout, so this setting lasts only until
        // then.
        paint.setUnderlineText(underlined);
        invalidate();
    }

    public boolean isUnderlined() {
        return paint.isUnderlineText();
    }

    public void setRotation(float rotation) {
        setAngle(rotation);
    }

    public int getEndY() {
        return (int) textRect.bottom;
    }

    public int getLineHeight() {
        ensureLayout();
        // The mean line height; for example, a height of 120 over 3 lines gives 40. The max guards
        // a layout with no lines.
        return textLayer.getHeight() / Math.max(1, textLayer.getLineCount());
    }

    /**
     * The letters whose indexes are keys of letters are laid out transparent until the next call, for the
     * letter-by-letter text animations; null (or hide false) shows every letter.
     */
    public void setHiddenLetters(Map<Integer, Integer> letters, boolean hide) {
        // The hidden letters take effect through buildSource in this layout; no redraw is
        // requested here.
        hiddenLetters = hide ? letters : null;
        layout();
    }

    @Override
    public void setFontStyle(int value) {
        // Derives a bold or italic variant of the current typeface from the style constant.
        typeface = Typeface.create(typeface, value);
        layout();
        invalidate();
    }

    /** The keyboard is up while the text is typed; the frame follows the text while it is. */
    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        // Only the flag changes here; closing the keyboard lays the text out and redraws it.
        editing = true;
    }

    @Override
    public void onSoftKeyboardClosed() {
        editing = false;
        layout();
        invalidate();
    }

    /** True when the point hits the rotated frame of the text. */
    @Override
    public boolean handleTouchDown(MotionEvent event) {
        ensureLayout();
        // Hits are tested against the turned frame, so a point in the unturned frame's corner can
        // miss.
        return styleData.contains(event.getX(), event.getY());
    }

    @Override
    public boolean handleTouchMove(MotionEvent event) {
        // This class runs no gestures; TextComponent overrides both touch handlers.
        return false;
    }

    @Override
    public boolean handleTouchUp(MotionEvent event) {
        return false;
    }
}
