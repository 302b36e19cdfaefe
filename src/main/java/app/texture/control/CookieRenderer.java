/*
 * Draws cookies (stickers and SVG clip-art) onto a Canvas, either as bitmap layers or as vector
 * pictures, with optional drop shadow, texture or gradient fill and selection frame. The public
 * drawSvgCookies* entry points load the source, pick a colour, apply background and placement,
 * then pass to drawSvg or drawImageCookie, which build a throwaway CookieTemplate and call
 * drawShadowLayer before drawCookie or drawPictureCookie so the shadow lands underneath. Each of
 * these computes the cookie rect from the template, rotates and flips the canvas around its
 * centre, and ends with drawFrame for the handles. The static fillPaint, strokePaint and tmpMatrix
 * are shared by every call; strokePaint's alpha and xfermode are set per draw and put back to 255
 * and null afterwards.
 */
package app.texture.control;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.cookies.CookieTemplate;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.GradientManager;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.SelectionHandlesDrawer;
import com.ixlevia.photostudio.utils.StickersStore;
import com.ixlevia.photostudio.utils.TextureRepository;
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher;
import com.ixlevia.photostudio.utils.PorterDuffModeParser;
import com.ixlevia.posters.utils.ColorUtils;

import java.util.List;

import app.context.StudioLib;
import app.edit.filter.BitmapEffects;
import com.ixlevia.posters.R;
import gradient.GradientSpec;
import gradient.GradientUtils;
import svg.ImageSource;
import svg.SvgLoader;
import svg.PathItem;

public class CookieRenderer {
	// bit flags for the flags argument of the drawing methods
	private static final int FLAG_RENDER_BORDERS = 1;
	private static final int FLAG_RENDER_TOP_BOTTOM_BARS = 2;
	private static final int FLAG_RENDER_PICTURE_BORDERS = 4;
	private static final int SELECTED_BACKGROUND_FLAG = 8;
	private static final int FLAG_KEEP_COLOR = 16;
	private static final int FLAG_PATTERN_PREVIEW = 32;
	private static final int FLAG_GENERATE_TEXTURE = 64;
	private static final int FLAG_DOTTED_FRAME = 128;
	private static final int FLAG_FOR_COOKIES = 256;
	private static final int FLAG_RENDER_CORNERS = 512;
	private static final int FLAG_FRONT_SELECTED = 1024;
	private static final int FLAG_FRONT_MASK = 2048;

	/**
	 * Scratch matrix reused by getShadowOffset; it is reset before each use so no earlier
	 * transform leaks in.
	 */
	private static final Matrix tmpMatrix = new Matrix();

	/**
	 * Transparent paint with SRC_IN: the source alpha is zero, so drawing a rect with it leaves
	 * the covered pixels fully transparent, which is how the selected-background flag blanks the
	 * area behind a cookie.
	 */
	private static final Paint fillPaint;
	/**
	 * Used as the bitmap paint for layers and shadows (only its alpha and xfermode matter there)
	 * and as the tint colour for pattern previews; its stroke style and width have no effect on
	 * drawBitmap.
	 */
	private static final Paint strokePaint;

	/**
	 * Smallest width or height a selection frame may have; getMinSizePadding pads smaller rects up
	 * to it.
	 */
	private static final float minSize;

	/**
	 * Receives the cookie before drawing when drawSvgCookiesWithCallback finds a single-colour
	 * pattern SVG.
	 */
	public interface CookieCallback {
		void accept(SvgCookies cookie);
	}

    static {
        // Built once per class load from app resources, so StudioLib's app context must exist
        // before this class is first touched.
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.TRANSPARENT);
        fillPaint.setAntiAlias(true);
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		Resources res = StudioLib.getAppContext().getResources();

		int color = ContextCompat.getColor(StudioLib.getAppContext(), R.color.frame_stroke);
		int strokeWidth = res.getDimensionPixelSize(R.dimen.frame_stroke_width);
		minSize = res.getDimension(R.dimen.frame_min_size);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(color);
	}

	/**
	 * Clears shadowBitmap and draws the cookie silhouette centred in it, over a rect of cookie
	 * size plus 1.4 times the larger cookie side. With no layer bitmap the size defaults to 500,
	 * giving a 1200 square; in the 1550 bitmap from createShadowBitmap its left edge is
	 * (1550-1200)/2 = 175. Vector cookies are blurred by a mask filter of radius 11 + blur/10 (50
	 * gives 16) and the cleared bitmap is returned; bitmap cookies are tinted with SRC_ATOP and a
	 * separate result from BitmapEffects.blur is returned. Returns null for a missing or recycled
	 * bitmap.
	 */
	public static Bitmap drawShadow(CookieTemplate template, Bitmap shadowBitmap, int shadowXBlur, int shadowColor) {
        if (shadowBitmap == null || shadowBitmap.isRecycled()) {
            return null;
        }
        shadowBitmap.eraseColor(Color.TRANSPARENT);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Canvas canvas = new Canvas(shadowBitmap);
		CookieTemplate.CookieLayer layer = template.getLayer(0);
		@Nullable Bitmap lb = layer != null ? layer.bitmap : null;
        final int cookieWidth = lb == null ? 500 : lb.getWidth();
        final int cookieHeight = lb == null ? 500 : lb.getHeight();

        float marginY = Math.max(cookieWidth, cookieHeight) * 1.4f;

        Rect fixedRect = new Rect(
                (shadowBitmap.getWidth() - (cookieWidth + (int) marginY)) / 2, (shadowBitmap.getHeight() - (cookieHeight + (int) marginY)) / 2,
                (shadowBitmap.getWidth() - (cookieWidth + (int) marginY)) / 2 + (cookieWidth + (int) marginY), (shadowBitmap.getHeight() - (cookieHeight + (int) marginY)) / 2 + (cookieHeight + (int) marginY));

        if (lb == null) {
            paint.setColor(shadowColor);
            paint.setMaskFilter(new BlurMaskFilter(11f + ((float) shadowXBlur / 10), BlurMaskFilter.Blur.NORMAL));
            Picture pictureI = template.picture.createPicture(paint);
            canvas.drawPicture(pictureI, fixedRect);
        } else {
            // SRC_ATOP keeps the alpha of the drawn bitmap and replaces its colour, turning the
            // layer into a solid shadow-coloured silhouette.
            canvas.drawBitmap(lb, null, fixedRect, null);
            canvas.drawColor(shadowColor, PorterDuff.Mode.SRC_ATOP);
            Bitmap blurredBitmap = BitmapEffects.blur(shadowBitmap, shadowXBlur);
            return blurredBitmap;
        }

        return shadowBitmap;
    }

	/**
	 * Chooses between the two ways the ImageSource applies cookie settings; drawSvgCookiesWithFlag
	 * passes true by default through drawSvgCookies.
	 */
	private static void applyPlacement(ImageSource pictCookie, SvgCookies svg, boolean isPlacement) {
		if (isPlacement) {
			pictCookie.applyCookiesWithPlacement(svg);
		} else {
			pictCookie.applyCookies(svg);
		}
	}

	/**
	 * Allocates an ARGB_8888 bitmap of cookie size plus 2.1 times the larger side in each
	 * direction (500x500 gives 1550x1550) so the 1.4x silhouette area and its blur fit, then fills
	 * it via drawShadow.
	 */
	public static Bitmap createShadowBitmap(CookieTemplate template, int blurValue, int shadowColor) {
		CookieTemplate.CookieLayer layer = template.getLayer(0);
		@Nullable Bitmap lb = layer != null ? layer.bitmap : null;

		final int cookieWidth = lb == null ? 500 : lb.getWidth();
		final int cookieHeight = lb == null ? 500 : lb.getHeight();

		final int shadowOffset = (int) (Math.max(cookieWidth, cookieHeight) * 2.1f);
		int width = cookieWidth + shadowOffset;
		int height = cookieHeight + shadowOffset;

		Bitmap toBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return drawShadow(template, toBmp, blurValue, shadowColor);
	}

	/**
	 * Same as drawCookieClipped with no view clip.
	 */
	public static void drawCookie(Canvas canvas, int x, int y, int canvasWidth, int canvasHeight, @Nullable CookieTemplate template, int flags) {
		drawCookieClipped(canvas, x, y, canvasWidth, canvasHeight, template, flags, null);
	}

    /**
     * Draws every bitmap layer of the template, in list order, into the rect from
     * TransformUtils.calculateBounds shifted by x and y, rotated by the cookie angle around the
     * rect centre. Returns silently for a null canvas or template.
     */
    public static void drawCookieClipped(Canvas canvas, int x, int y, int canvasWidth, int canvasHeight,
                                         @Nullable CookieTemplate template, int flags, @Nullable Rect viewClipRect) {
        if (canvas == null || template == null) return;

		RectF rect = TransformUtils.calculateBounds(template.svgLayer, canvasWidth, canvasHeight, template.marginRight, template.marginBottom);

        rect.set(rect.left + x, rect.top + y, rect.right + x, rect.bottom + y);

        canvas.save();
        canvas.rotate(template.svgLayer.getAngle(), rect.centerX(), rect.centerY());
        if ((flags & SELECTED_BACKGROUND_FLAG) == SELECTED_BACKGROUND_FLAG) {
            canvas.drawRect(rect, fillPaint);
        }
        for (CookieTemplate.CookieLayer l : template.getLayers()) {
			// Per-layer save and restore keeps the flip scale and the clip of one layer from
			// stacking onto the next.
			canvas.save();
			// если нужно обрезать по вьюшке
			if (viewClipRect != null) {
				// The clip rect is in unrotated view coordinates, so the rotation is undone, the
				// clip applied, and the rotation put back.
				canvas.rotate(-template.svgLayer.getAngle(), rect.centerX(), rect.centerY());
				canvas.clipRect(viewClipRect);
				canvas.rotate(template.svgLayer.getAngle(), rect.centerX(), rect.centerY());
			}
            strokePaint.setAlpha(template.svgLayer.getAlpha());
            // Each layer carries its own blend mode, taken from its file name in drawImageCookie.
            strokePaint.setXfermode(l.xfermode);

            float flipHorizontal = 1;
            float flipVertical = 1;
            if (template.svgLayer.isFlipHorizontal()) {
                flipHorizontal = -1;
            }
            if (template.svgLayer.isFlipVertical()) {
                flipVertical = -1;
            }
            canvas.scale(flipHorizontal, flipVertical, rect.centerX(), rect.centerY());
            // marginLeft and marginTop act as scale factors on the rect; image stickers set both
            // to 1, leaving the size unchanged.
            rect.right = rect.left + rect.width() * template.marginLeft;
            rect.bottom = rect.top + rect.height() * template.marginTop;

            if (l.bitmap != null && !l.bitmap.isRecycled()) {
                canvas.drawBitmap(l.bitmap, null, rect, strokePaint);
            }
            strokePaint.setXfermode(null);
            strokePaint.setAlpha(255);
			canvas.restore();
        }
        // The frame uses the rect after the layer scaling and is drawn inside the rotation but
        // outside any flip.
        drawFrame(canvas, rect, flags);
        canvas.restore();
	}

    /**
     * Draws a bitmap sticker centred, looking up its pack key from StickersStore.
     */
    public static void drawSticker(Canvas canvas, SvgCookies sticker, boolean isPlacement, boolean ignoreDefaultValues) {
	    drawImageCookie(canvas, sticker, isPlacement, ignoreDefaultValues, StickersStore.getPackKeyForCookies(sticker));
	}

    /**
     * Builds a template whose layers are the sticker's files, loaded with packKey; throws
     * NullPointerException if canvas, data or any file load is null. Sizes are canvas fractions:
     * with no stored x, a 300 px wide last layer on a 1200 px canvas gives marginRight 0.25, and
     * centring then sets the left offset to (1 - 0.25) / 2 = 0.375.
     */
    public static void drawImageCookie(Canvas canvas, final SvgCookies stickerData, boolean toCenter, boolean ignoreDefaultValues, @Nullable KeyStreamCipher packKey) {
        if (canvas == null || stickerData == null) throw new NullPointerException();
        CookieTemplate template = new CookieTemplate(0, "", "");
        template.svgLayer = stickerData;
        Bitmap sticker = null;
        template.marginLeft = 1;
        template.marginTop = 1;

        String[] layersFiles = stickerData.getFileNames();
        for (String fileName : layersFiles) {
			sticker = BitmapUtils.loadBitmap(StudioLib.getAppContext(), stickerData.getFileRootPath() + fileName,
                    stickerData.getUri(), stickerData.getResId(), packKey);
            if (sticker == null) {
                throw new NullPointerException("Can not open file path! - " + stickerData.getFileRootPath() + fileName);
            }
            template.addLayer(new CookieTemplate.CookieLayer(sticker, PorterDuffModeParser.findPorterDuffMode(fileName)));
        }
        // An x of exactly 0 means no stored size yet, so the natural bitmap size is used; the size
        // of the last loaded layer stands for all layers.
        if (sticker != null && Float.compare(stickerData.getX(), 0) == 0) {
            Point canvasSize = new Point(canvas.getWidth(), canvas.getHeight());
            if (!stickerData.isRotateRight && !stickerData.isRotateLeft) {
                template.marginRight = (float) sticker.getWidth() / canvasSize.x;
                template.marginBottom = (float) sticker.getHeight() / canvasSize.y;
            } else {
                // When rotated a quarter turn the bitmap's width lies along the canvas height, so
                // the divisors swap.
                template.marginRight = (float) sticker.getWidth() / canvasSize.y;
                template.marginBottom = (float) sticker.getHeight() / canvasSize.x;
            }
        } else {
            template.marginRight = stickerData.getX();
            template.marginBottom = stickerData.getY();
        }
        if (ignoreDefaultValues) {
            // Runs before centring so the offsets use the normalized size.
            TransformUtils.normalize(template);
        }
        if (toCenter) {
			template.svgLayer.setLeftOffset((1 - template.marginRight) / 2);
			template.svgLayer.setTopOffset((1 - template.marginBottom) / 2);
		}
        // The shadow is drawn first so the cookie covers it.
        if (stickerData.getHasShadow()) {
            Bitmap shadowBitmap = createShadowBitmap(template, stickerData.getShadowSize(), stickerData.getShadowColor());
            drawShadowLayer(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), template, shadowBitmap, stickerData.getShadowXRatio(), stickerData.getShadowYRatio(), false);
        }
        drawCookie(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), template, 0);
    }

    /**
     * Draws the template's vector picture into its rect, rotated and flipped around the centre.
     * FLAG_KEEP_COLOR draws through the renderer with its own colours, FLAG_GENERATE_TEXTURE
     * through drawPatterned, otherwise the plain Picture is stretched into the rect. The
     * template's picture and svgLayer must be set, as initCookie does.
     */
    public static void drawPictureCookie(Canvas canvas, int x, int y, int canvasWidth, int canvasHeight, @Nullable CookieTemplate template, int flags) {
        if (canvas == null) return;

		RectF rect = getCookieRect(x, y, canvasWidth, canvasHeight, template);

        canvas.save();

        canvas.rotate(template.svgLayer.getAngle(), rect.centerX(), rect.centerY());

        if ((flags & SELECTED_BACKGROUND_FLAG) == SELECTED_BACKGROUND_FLAG) {
            canvas.drawRect(rect, fillPaint);
        }

        int flipCount = canvas.save();

        float c1 = 1;
        float c2 = 1;
        if (template.svgLayer.isFlipHorizontal()) {
            c1 = -1;
        }
        if (template.svgLayer.isFlipVertical()) {
            c2 = -1;
        }
        canvas.scale(c1, c2, rect.centerX(), rect.centerY());

        if ((flags & FLAG_KEEP_COLOR) == FLAG_KEEP_COLOR) {
            drawColoredSvg(canvas, template, rect, flags);
        } else if ((flags & FLAG_GENERATE_TEXTURE) == FLAG_GENERATE_TEXTURE) {
            drawPatterned(canvas, template, rect);
        } else {
            canvas.drawPicture(template.picture.getPicture(), rect);
        }

        // Undoes only the flip, so the frame and handles stay rotated with the cookie but are not
        // mirrored.
        canvas.restoreToCount(flipCount);
        drawFrame(canvas, rect, flags);
        canvas.restore();
    }

    /**
     * Sizes a fresh template from the loaded picture via initCookie, draws its shadow, then the
     * picture; keepSvgAspectRatio selects the textured path.
     */
    private static void drawSvg(Canvas canvas, final ImageSource pict, final SvgCookies svgData, boolean ignoreDefaultValues, boolean keepSvgAspectRatio) {
        if (canvas == null) return;
        CookieTemplate template = new CookieTemplate(0, "", "");
        initCookie(template, canvas, pict, svgData, ignoreDefaultValues);

        if (svgData.getHasShadow()) {
            Bitmap shadowBitmap = createShadowBitmap(template, svgData.getShadowSize(), svgData.getShadowColor());
            drawShadowLayer(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), template, shadowBitmap, svgData.getShadowXRatio(), svgData.getShadowYRatio(), false);
        }
        drawPictureCookie(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), template, keepSvgAspectRatio ? FLAG_GENERATE_TEXTURE : 0);
    }

    /**
     * Pattern previews are drawn tinted with the frame stroke colour; otherwise the renderer draws
     * with its current colours.
     */
    private static void drawColoredSvg(Canvas canvas, CookieTemplate template, RectF rect, int flags) {
		if ((flags & FLAG_PATTERN_PREVIEW) == FLAG_PATTERN_PREVIEW) {
			template.picture.getRenderer().drawWithColor(canvas, rect, -1f, -1f, true, strokePaint.getColor());
        } else {
			template.picture.getRenderer().draw(canvas, rect, -1f, -1f);
        }
    }

    /**
     * For a texture id of 0 or more, a loaded texture is offset by a percentage of the rect (50 on
     * a 400 px wide rect moves it 200 px) and scaled by the cookie's values; a predefined texture
     * is scaled by the larger of the rect-to-preview ratios so it covers the rect.
     */
    private static void drawPatterned(Canvas canvas, CookieTemplate template, RectF rect) {
        try {
            if (template.svgLayer.getTextureId() >= 0) {
                if (TextureRepository.isAvailable(template.svgLayer.getTextureId())) {
                    final float offsetX = template.svgLayer.getTextureTranslateX() / 100f * rect.width();
                    final float offsetY = template.svgLayer.getTextureTranslateY() / 100f * rect.height();
                    template.picture.getRenderer().setTextureTransform(rect.width(), rect.height(), template.svgLayer.getTextureScaleX(), template.svgLayer.getTextureScaleY(), offsetX, offsetY);
                } else if (TextureRepository.isPredefinedId(template.svgLayer.getTextureId())) {
					float previewScale = Math.max(rect.width() / template.svgLayer.getPreviewPictRectWidth(), rect.height() / template.svgLayer.getPreviewPictRectHeight());
                    template.picture.getRenderer().setTextureScale(previewScale, previewScale);
                }
            }

            template.picture.getRenderer().draw(canvas, rect, template.svgLayer.getPreviewPictRectWidth(),  template.svgLayer.getPreviewPictRectHeight());
        } finally {
            // In finally so the texture transform is cleared even if drawing throws, keeping it
            // from affecting the next draw with this renderer.
            template.picture.getRenderer().resetTexture();
        }
    }

    /**
     * FLAG_RENDER_BORDERS takes priority; the dotted frame is drawn only when borders are off.
     */
    static void drawFrame(Canvas canvas, RectF rect, int flags) {
        if ((flags & FLAG_RENDER_BORDERS) == FLAG_RENDER_BORDERS) {
            drawBorder(canvas, rect, (flags & FLAG_RENDER_TOP_BOTTOM_BARS) == FLAG_RENDER_TOP_BOTTOM_BARS,
					(flags & FLAG_RENDER_PICTURE_BORDERS) == FLAG_RENDER_PICTURE_BORDERS, false,
                    (flags & FLAG_FOR_COOKIES) == FLAG_FOR_COOKIES,
                    (flags & FLAG_RENDER_CORNERS) == FLAG_RENDER_CORNERS, (flags & FLAG_FRONT_SELECTED) == FLAG_FRONT_SELECTED, (flags & FLAG_FRONT_MASK) == FLAG_FRONT_MASK);
		} else if ((flags & FLAG_DOTTED_FRAME) == FLAG_DOTTED_FRAME) {
            drawBorder(canvas, rect, false, false, true, false, false);
        }
    }

    public static void drawBorder(Canvas canvas, RectF rect, boolean drawBars, boolean drawOvals, boolean drawDotBorders, boolean drawPictureHandles, boolean drawCircles) {
        drawBorder(canvas, rect, drawBars, drawOvals, drawDotBorders, drawPictureHandles, drawCircles, false, false);
    }

    /**
     * Pads the rect out to minSize, draws the frame or dashed border and the requested extras,
     * then shrinks it back, so the caller's rect is left as it was.
     */
    public static void drawBorder(Canvas canvas, RectF rect, boolean drawBars, boolean drawOvals, boolean drawDotBorders, boolean drawPictureHandles, boolean drawCircles, boolean drawFrontSelected, boolean drawFrontMask) {
        float v = getMinSizePadding(rect);
        rect.inset(-v, -v);
        if (drawDotBorders) {
            SelectionHandlesDrawer.drawDashedBorder(canvas, rect);
		} else {
            SelectionHandlesDrawer.drawFrame(canvas, rect, drawFrontMask, drawPictureHandles);
		}
        if (drawBars) {
            SelectionHandlesDrawer.drawEdgeBars(canvas, rect);
        }
        if (drawOvals) {
            SelectionHandlesDrawer.drawHandles(canvas, rect, 0, 0f, drawFrontSelected);
        }
        if (drawCircles) {
            SelectionHandlesDrawer.drawCornerCircles(canvas, rect);
        }
        if (v > 0) {
            rect.inset(v, v);
        }
    }

    /**
     * Draws the shadow texture under the cookie: the rect is enlarged 1.29 times about its centre
     * and moved by 7 percent of the cookie size times each ratio. Alpha is cookie alpha times
     * shadow alpha over 255, using integer division, so 200 and 128 give 100. Returns early for a
     * null canvas, template or an unusable texture.
     */
    public static void drawShadowLayer(Canvas canvas, int x, int y, int canvasWidth, int canvasHeight,
                                       @Nullable CookieTemplate template, Bitmap shadowTexture,
                                       float shadowRatioX, float shadowRatioY,
                                       boolean drawSelectionBackground) {
        if (canvas == null || template == null) {
            return;
        }

        if (shadowTexture == null || shadowTexture.isRecycled()) {
            return;
        }
        RectF rect = getCookieRect(x, y, canvasWidth, canvasHeight, template);

        canvas.save();
        canvas.rotate(template.svgLayer.getAngle(), rect.centerX(), rect.centerY());

        if (drawSelectionBackground) {
            canvas.drawRect(rect, fillPaint);
        }
        final int alpha = template.svgLayer.getAlpha() * template.svgLayer.getShadowAlpha() / 255;
        strokePaint.setAlpha(alpha);
        float flipHorizontal = 1;
        float flipVertical = 1;
        if (template.svgLayer.isFlipHorizontal()) {
            flipHorizontal = -1;
        }
        if (template.svgLayer.isFlipVertical()) {
            flipVertical = -1;
        }
        canvas.scale(flipHorizontal, flipVertical, rect.centerX(), rect.centerY());
        rect.right = rect.left + rect.width() * template.marginLeft;
        rect.bottom = rect.top + rect.height() * template.marginTop;
        int flipCount = canvas.save();

	    float scale = 1.29f;
        canvas.scale(scale, scale, rect.centerX(), rect.centerY());
		double cookieSize = TransformUtils.getCookieSize(rect);
        float shadowOffset = (float) (cookieSize / 100 * 7);
        // The canvas is already mirrored, so multiplying by the flip sign moves the shadow the
        // same way on screen whether or not the cookie is flipped; since it follows the 1.29
        // scale, the on-screen shift is 1.29 times the offset.
        canvas.translate(shadowOffset * shadowRatioX * flipHorizontal, shadowOffset * shadowRatioY * flipVertical);
        canvas.drawBitmap(shadowTexture, null, rect, strokePaint);

        canvas.restoreToCount(flipCount);
        strokePaint.setAlpha(255);
        canvas.restore();
    }

	/**
	 * Default entry point: placement applied and default values kept.
	 */
	public static void drawSvgCookies(@NonNull Canvas canvas, @NonNull SvgCookies cookie, @Nullable KeyStreamCipher packKey) {
		drawSvgCookiesWithFlag(canvas, cookie, packKey, true);
	}

	public static void drawSvgCookiesWithFlag(@NonNull Canvas canvas, @NonNull SvgCookies cookie, @Nullable KeyStreamCipher packKey,
													   boolean isPlacement) {
		drawSvgCookiesFull(canvas, cookie, packKey, isPlacement, false);
	}

	/**
	 * Image cookies take the bitmap path, uncentred. For an SVG that is not a known clip-art, is
	 * single-colour and has no chosen colour yet, the chosen colour is seeded from the artwork
	 * before background and placement are applied and the SVG drawn.
	 */
	public static void drawSvgCookiesFull(@NonNull Canvas canvas, @NonNull SvgCookies cookie, @Nullable KeyStreamCipher packKey,
									  boolean isPlacement, boolean ignoreDefaultValues) {
		// если обычный стикер
		if (cookie.isImage) {
			drawImageCookie(canvas, cookie, false, false, packKey);
			return;
		}
        ImageSource pictCookie = SvgLoader.load(StudioLib.getAppContext(), cookie.getFilePath(), cookie.getUri(), cookie.getResId());
		// если это не клипарт
		if (StickersStore.getInstance().getClipart(cookie.getId()) == null && pictCookie.isSingleColor() && cookie.getNewColor() == 0) {
			// ищем последний путь черного цвета, иначе берём последний путь
			List<PathItem> paths = pictCookie.getPathGroup().getItems();
			PathItem path = null;
			// Scanning from the end finds the last opaque black path; if none exists the last path
			// is used.
			for (int i = paths.size() - 1; i >= 0; i--) {
				PathItem candidate = paths.get(i);
				if (candidate.getPaint().getColor() == 0xFF000000) {
					path = candidate;
					break;
				}
			}
			if (path == null) {
				path = paths.get(paths.size() - 1);
			}
			// The colour is split in two: the value with alpha 255 passed to withAlpha becomes the
			// new colour and its own alpha becomes the cookie alpha, so 0x80FF0000 yields alpha
			// 128.
			int color = path.getPaint().getColor();
			cookie.setNewColor(ColorUtils.withAlpha(color, 255));
			cookie.setAlpha(Color.alpha(color));
		}
		applyBackground(canvas, pictCookie, cookie, ignoreDefaultValues);
		applyPlacement(pictCookie, cookie, isPlacement);
		drawSvg(canvas, pictCookie, cookie, ignoreDefaultValues, isPlacement);
	}

	public static void drawSvgCookiesSimple(@NonNull Canvas canvas, @NonNull SvgCookies stickerData) {
		drawSvgCookiesWithCallback(canvas, stickerData, null);
	}

	/**
	 * Like drawSvgCookiesFull but with default values normalized, placement off and no colour
	 * seeding; image cookies are drawn centred through drawSticker.
	 */
	public static void drawSvgCookiesWithCallback(@NonNull Canvas canvas, @NonNull SvgCookies cookie, @Nullable CookieCallback callback) {
		// если обычный стикер
		if (cookie.isImage) {
			drawSticker(canvas, cookie, true, true);
			return;
		}
        ImageSource pictCookie = SvgLoader.load(StudioLib.getAppContext(), cookie.getFilePath(), cookie.getUri(), cookie.getResId());
		// The callback runs before any drawing, so changes it makes to the cookie are used by the
		// steps below.
		if (pictCookie.isSingleColor() && pictCookie.isPattern()) {
			if(callback != null){
				// вызов обработчика действий
				callback.accept(cookie);
			}
		}

		applyBackground(canvas, pictCookie, cookie, true);
		applyPlacement(pictCookie, cookie, false);
		drawSvg(canvas, pictCookie, cookie, true, false);
	}

    @Nullable
    public static Bitmap decodeCookieBitmap(int layersResId, String thumbPath, Uri uri, int w, int h, KeyStreamCipher packKey) {
		return decodeBitmap(layersResId, thumbPath, uri != null ? uri.toString() : null, w, h, packKey);
    }

	@Nullable
	public static Bitmap decodeBitmap(int layersResId, String thumbPath, String uri, int w, int h, KeyStreamCipher packKey) {
		Bitmap b;
		if (layersResId != 0) {
			b = BitmapFactory.decodeResource(StudioLib.getAppContext().getResources(), layersResId);
        } else {
			int areaSize = Math.min(w, h);
			b = BitmapUtils.loadFittedBitmap(PhotoPath.of(thumbPath, uri), packKey, areaSize);
        }
		return b;
	}

    /**
     * Returns how far to grow each side so the smaller dimension reaches minSize. With minSize 48
     * and a 20x60 rect, the deficits are 28 and -12, giving 14, which insets the rect out to
     * 48x88.
     */
    public static float getMinSizePadding(RectF r) {
        float v;
        if (r.width() < minSize || r.height() < minSize) {
            float dv0 = minSize - r.width();
            float dv1 = minSize - r.height();
            v = Math.max(dv0 / 2, dv1 / 2);
        } else {
            v = 0;
        }
        return v;
    }

    /**
     * Repeats the 1.29 scale and 7 percent offset of drawShadowLayer without a canvas, giving the
     * shift multiplied by the flip sign. viewRect is changed in place by the margin scaling and by
     * mapRect.
     */
    public static Pair<Float, Float> getShadowOffset(RectF viewRect, CookieTemplate template, float shadowRatioX, float shadowRatioY) {
	    float flipHorizontal = 1;
		float flipVertical = 1;
		if (template.svgLayer.isFlipHorizontal()) {
			flipHorizontal = -1;
		}
		if (template.svgLayer.isFlipVertical()) {
			flipVertical = -1;
		}
		viewRect.right = viewRect.left + viewRect.width() * template.marginLeft;
		viewRect.bottom = viewRect.top + viewRect.height() * template.marginTop;
	    // same scale and offset as in drawShadowLayer
	    Matrix text = tmpMatrix;
	    text.reset();
	    float scaleFactor = 1.29f;
	    // The matrix scales about the origin rather than the rect centre; the size taken from the
	    // mapped rect is what feeds the offset.
	    text.postScale(scaleFactor, scaleFactor);
	    text.mapRect(viewRect);
	    double cookieSize = TransformUtils.getCookieSize(viewRect);
	    float pixels = (float) (cookieSize / 100 * 7);
	    float shadowOffsetX = pixels * shadowRatioX * flipHorizontal;
	    float shadowOffsetY = pixels * shadowRatioY * flipVertical;
	    return new Pair<>(shadowOffsetX, shadowOffsetY);
    }

	/**
	 * Fills a template from a loaded picture. marginLeft and marginTop become the
	 * picture-to-viewBox ratio (200 over a 100 wide viewBox gives 2), or 1 with no viewBox.
	 * marginRight and marginBottom become the picture size as a fraction of the canvas, swapping
	 * axes for quarter-turn rotations, unless the cookie stores a non-zero x.
	 */
	private static void initCookie(CookieTemplate template, Canvas canvas, ImageSource picture, SvgCookies svg, boolean ignoreDefaultValues) {
		template.picture = picture;
		template.svgLayer = svg;
		Picture pict = picture.getPicture();
		if (picture.hasViewBox()) {
			template.marginLeft = pict.getWidth() / picture.getViewBox().width();
			template.marginTop = pict.getHeight() / picture.getViewBox().height();
		} else {
			template.marginLeft = 1;
			template.marginTop = 1;
		}

		if (Float.compare(svg.getX(), 0) == 0) {
			if (!svg.isRotateRight && !svg.isRotateLeft) {
				template.marginRight = (float) pict.getWidth() / canvas.getWidth();
				template.marginBottom = (float) pict.getHeight() / canvas.getHeight();
			} else {
				template.marginRight = (float) pict.getWidth() / canvas.getHeight();
				template.marginBottom = (float) pict.getHeight() / canvas.getWidth();
			}
		} else {
			template.marginRight = svg.getX();
			template.marginBottom = svg.getY();
		}
		if (ignoreDefaultValues) {
			TransformUtils.normalize(template);
		}
	}

    @NonNull
    static RectF getCookieRect(int x, int y, int canvasWidth, int canvasHeight, CookieTemplate template) {
        RectF rect = TransformUtils.calculateBounds(template.svgLayer, canvasWidth, canvasHeight, template.marginRight, template.marginBottom);
        rect.set(rect.left + x, rect.top + y, rect.right + x, rect.bottom + y);
        return rect;
    }

    /**
     * Sets up the renderer's fill before drawing; a texture id of -1 means no background. Gradient
     * ids get a shader sized to the cookie's bounds. Other ids fall back to the first repository
     * id when unavailable, then go either through a TextureLayerController for custom textures or
     * straight to the renderer as a bitmap.
     */
    private static void applyBackground(Canvas canvas, ImageSource pictCookie, SvgCookies svg, boolean ignoreDefaultValues) {
        final int textureId = svg.getTextureId();
        if (textureId == -1)
            return;

        if (GradientManager.isGradientId(textureId)) {
            CookieTemplate template = new CookieTemplate(0, "", "");
            initCookie(template, canvas, pictCookie, svg, ignoreDefaultValues);
            RectF dstRect = TransformUtils.calculateBounds(svg, canvas.getWidth(), canvas.getHeight(), template.marginRight, template.marginBottom);

            GradientSpec gradientSpec = GradientManager.getInstance().getTexture(textureId).getGradient();
            // The shader is built for the integer-truncated bounds size at the gradient's default
            // angle.
            Shader shader = GradientUtils.createGradientShader((int) dstRect.width(), (int) dstRect.height(), gradientSpec.getDefaultAngle(), gradientSpec.getColors());
            pictCookie.getRenderer().setShader(shader);

            StudioLib.isDebugMode();
            return;
        }

        int applyTexture = textureId;
        if (!TextureRepository.isTextureAvailable(applyTexture)) {
            applyTexture = TextureRepository.getIds()[0];
        }

        if (TextureRepository.isCustomId(applyTexture)) {
            CookieTemplate template = new CookieTemplate(0, "", "");
            initCookie(template, canvas, pictCookie, svg, ignoreDefaultValues);
            RectF dstRect = TransformUtils.calculateBounds(svg, canvas.getWidth(), canvas.getHeight(), template.marginRight, template.marginBottom);

            // The controller needs the full canvas size and the cookie's bounds to fit the custom
            // texture.
            TextureLayerController controller = new TextureLayerController(template, canvas.getWidth(), canvas.getHeight());
            controller.select(applyTexture, svg);
            controller.setViewBounds(dstRect, canvas.getWidth(), canvas.getHeight());
        } else {
            Bitmap texture = TextureRepository.getInstance().getTextureBitmap(applyTexture);
            pictCookie.getRenderer().setContent(texture, null);
        }

        StudioLib.isDebugMode();
    }

}
