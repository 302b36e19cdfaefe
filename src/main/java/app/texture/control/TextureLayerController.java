/*
 * Drives the texture fill of a picture layer, which is either a gradient shader, a bitmap effect
 * that the user can move and scale through a TransformController, or nothing. The selection entry
 * points select, selectItem and reset choose among the three, load or drop the bitmap or shader,
 * and write the texture id, scale, translation and preview size into cookieStore.svgLayer and the
 * renderer of cookieStore.picture. Each selection path sets the other id to -1, so after a
 * selection at most one of activeEffectId and activeTextureId is set. The shared bounds rectangle
 * is refilled by updateBounds before it is read for the shader size, the transform view rect and
 * the preview size. hostView is set only in handleTouch, which must run before onTransformChanged
 * can invalidate it.
 */
package app.texture.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.ixlevia.photostudio.data.TransformInfo;
import com.ixlevia.photostudio.data.cookies.CookieTemplate;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.ExifOrientationUtils;
import com.ixlevia.photostudio.utils.GradientManager;
import com.ixlevia.photostudio.utils.TextureRepository;
import com.ixlevia.photostudio.visual.components.texturetransform.TransformController;

import gradient.GradientSpec;
import gradient.GradientUtils;
import transform.TransformUpdater;

public class TextureLayerController implements TransformController.TransformListener {
    private TransformController textureTransform;
    private TransformUpdater primaryTransformer;
    private TransformUpdater secondaryTransformer;

    /**
     * Reused output rectangle filled by updateBounds; its size also sizes the gradient shader and
     * the preview rect.
     */
    private RectF bounds = new RectF();

    private CookieTemplate cookieStore;
    private int viewWidth;
    private int viewHeight;

    /**
     * -1 in either id means that kind of texture is not active.
     */
    private int activeEffectId = -1;
    private int activeTextureId = -1;

    private Bitmap bitmap;
    private Shader shader;
    /**
     * Width and height the current shader was built for, compared in createShader to skip
     * rebuilding at an unchanged size.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Passed to CookieRenderer.drawPictureCookie on every draw; it starts at 49.
     */
    private int opacity;

    private LayerTouchController hostView;

    public TextureLayerController(CookieTemplate cookieStore, int viewWidth, int viewHeight) {
        this.cookieStore = cookieStore;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        textureTransform = new TransformController(this);
        primaryTransformer = new TransformUpdater(textureTransform);
        secondaryTransformer = new TransformUpdater(textureTransform);
        opacity = 49;
    }

    /**
     * activeTextureId is assigned before createShader because createShader reads it. For a new id,
     * setBitmap(null) also clears the shader, which forces createShader to rebuild. Choosing the
     * same id again skips the rebuild and only refreshes the texture id and scale.
     */
    private void selectTexture(int textureId) {
        boolean isNew = activeTextureId != textureId;
        activeTextureId = textureId;
        activeEffectId = -1;

        if (isNew) {
            setBitmap(null);
            createShader();
        }

        cookieStore.svgLayer.setTextureId(activeTextureId);
        refreshScale();
    }

    /**
     * Restores placement from the given cookie and copies the whole cookie into svgLayer, unlike
     * applyEffectDeferred, which works from svgLayer itself.
     */
    private void applyEffect(int effectId, SvgCookies cookie) {
        boolean isNew = activeEffectId != effectId;
        activeEffectId = effectId;
        activeTextureId = -1;

        // An unavailable effect id falls back to the repository's first id, so the loaded bitmap
        // and the stored texture id refer to that fallback.
        if (!TextureRepository.isTextureAvailable(activeEffectId)) {
            activeEffectId = TextureRepository.getIds()[0];
        }

        if (isNew) {
            // Loads the full texture bitmap, whereas applyEffectDeferred asks for one scaled to
            // the current view size.
            setBitmap(TextureRepository.getInstance().getTextureBitmap(activeEffectId));
            if (TextureRepository.isCustomId(activeEffectId)) {
                TransformInfo transformInfo = ExifOrientationUtils.getOrientationInfo(TextureRepository.getInstance().getTexture(activeEffectId).toPhotoPath());
                // Custom textures are rotated by their EXIF orientation; the rotation reads the
                // bitmap set just above, so the order of these two calls matters.
                setBitmap(BitmapUtils.rotateBitmap(bitmap, transformInfo.getRotation()));
            }
        }

        // Without an available effect only the bounds are updated; otherwise the transform gets
        // the bitmap and the cookie's saved scale and offsets.
        if (!TextureRepository.isAvailable(activeEffectId)) {
            updateBounds(cookie);
        } else {
            textureTransform.setBitmap(bitmap);
            updateTextureTransform(cookie);
        }

        cookieStore.svgLayer.copyFrom(cookie);

        refreshView();
    }

    /**
     * preserveTransform restores the transform stored in svgLayer and false resets it, while
     * skipUpdates leaves the transform untouched. Only the texture id is written back to svgLayer.
     */
    private void applyEffectDeferred(int effectId, boolean preserveTransform, boolean skipUpdates) {
        boolean isNew = activeEffectId != effectId;
        activeEffectId = effectId;
        activeTextureId = -1;

        if (!TextureRepository.isTextureAvailable(activeEffectId)) {
            activeEffectId = TextureRepository.getIds()[0];
        }

        if (isNew) {
            setBitmap(TextureRepository.getInstance().getScaledBitmap(activeEffectId, viewWidth, viewHeight));
            if (TextureRepository.isCustomId(activeEffectId)) {
                TransformInfo transformInfo = ExifOrientationUtils.getOrientationInfo(TextureRepository.getInstance().getTexture(activeEffectId).toPhotoPath());
                setBitmap(BitmapUtils.rotateBitmap(bitmap, transformInfo.getRotation()));
            }
        }

        if (!TextureRepository.isAvailable(activeEffectId)) {
            updateBounds(cookieStore.svgLayer);
        } else {
            textureTransform.setBitmap(bitmap);
            if (!skipUpdates) {
                if (preserveTransform) {
                    updateTextureTransform(cookieStore.svgLayer);
                } else {
                    clearTexture();
                }
            }
        }

        cookieStore.svgLayer.setTextureId(activeEffectId);

        refreshView();
    }

    private void updateBounds(SvgCookies cookie) {
        // Derives the layer bounds from the cookie, the store's right and bottom margins, the
        // cookie's scale and the view size, then hands them to the transform as its view rect.
        TransformUtils.computeBounds(cookie, cookieStore.marginRight, cookieStore.marginBottom, cookie.getScaleX(), cookie.getScaleY(), viewWidth, viewHeight, bounds);
        textureTransform.setViewRect(bounds);
    }

    private Matrix computeMatrix() {
        // Returns no matrix unless the active effect is available, so the renderer then draws
        // without a texture transform.
        return TextureRepository.isAvailable(activeEffectId) ? textureTransform.getTransformMatrix(false) : null;
    }

    private void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    private void applyItem(int itemId, boolean preserveTransform, boolean skipUpdates) {
        // Same dispatch as select, except that effects go through the deferred path with its
        // transform options.
        if (itemId == -1) {
            reset();
        } else if (GradientManager.isGradientId(itemId)) {
            selectTexture(itemId);
        } else {
            applyEffectDeferred(itemId, preserveTransform, skipUpdates);
        }
    }

    private void setBitmap(Bitmap bmp) {
        // Passing the bitmap already held, or one equal to it, keeps the current shader. Any other
        // value, null included, clears the shader so the next createShader rebuilds it.
        if (bmp != null && bmp.equals(bitmap)) {
            return;
        }

        bitmap = bmp;
        shader = null;
    }

    private void clearTexture() {
        textureTransform.resetTransform();
    }

    private void updateTextureTransform(SvgCookies cookie) {
        updateBounds(cookie);
        // The bounds are refreshed first so the transform's state is applied against the cookie's
        // current layer size; only the X texture scale is passed.
        textureTransform.setState(cookie.getTextureScaleX(), cookie.getTextureTranslateX(), cookie.getTextureTranslateY());
    }

    /**
     * Builds a gradient shader from the active texture's colors and default angle, sized to the
     * truncated bounds. For example, bounds of 300.7 by 200.2 give 300 by 200, and a second call
     * at that size returns early while the shader exists. Any exception or OutOfMemoryError drops
     * the bitmap and clears activeTextureId, leaving no gradient selected.
     */
    private void createShader() {
        int textureId = activeTextureId;
        try {
            if (textureId != -1) {
                updateBounds(cookieStore.svgLayer);
                int width = (int) bounds.width();
                int height = (int) bounds.height();
                // The shader is rebuilt only when missing or when the bounds size changed
                if (shader != null && bitmapWidth == width && bitmapHeight == height) {
                    return;
                }
                GradientSpec spec = GradientManager.getInstance().getTexture(activeTextureId).getGradient();
                shader = GradientUtils.createGradientShader(width, height, spec.getDefaultAngle(), spec.getColors());

                // The renderer takes the new shader before the built size is recorded.
                cookieStore.picture.getRenderer().setShader(shader);

                bitmapWidth = width;
                bitmapHeight = height;
            }
        } catch (Exception | OutOfMemoryError e) {
            setBitmap(null);
            activeTextureId = -1;
        }

    }

    private void refreshScale() {
        // Uses whatever size bounds held after its last update.
        applyScale(bounds.width(), bounds.height());
    }

    private void applyScale(float width, float height) {
        // Effect ids of 0 or below count as none here. Without an active available effect the
        // texture scale resets to 1 and the translation to 0.
        if (activeEffectId > 0 && TextureRepository.isAvailable(activeEffectId)) {
            cookieStore.svgLayer.setTextureScaleX(textureTransform.getScale());
            cookieStore.svgLayer.setTextureScaleY(textureTransform.getScale());
            cookieStore.svgLayer.setTextureTranslateX(textureTransform.getPercentX());
            cookieStore.svgLayer.setTextureTranslateY(textureTransform.getPercentY());
        } else {
            cookieStore.svgLayer.setTextureScaleX(1.0f);
            cookieStore.svgLayer.setTextureScaleY(1.0f);
            cookieStore.svgLayer.setTextureTranslateX(0.0F);
            cookieStore.svgLayer.setTextureTranslateY(0.0F);
        }

        // The preview rect gets the given size only while an effect or gradient id above 0 is
        // active; otherwise it is zeroed.
        if (activeEffectId > 0 || activeTextureId > 0) {
            cookieStore.svgLayer.setPreviewPictRectWidth(width);
            cookieStore.svgLayer.setPreviewPictRectHeight(height);
        } else {
            cookieStore.svgLayer.setPreviewPictRectWidth(0.0F);
            cookieStore.svgLayer.setPreviewPictRectHeight(0.0F);
        }
    }

    private void refreshView() {
        // Sends the current bitmap with its matrix, then writes the scale values back into
        // svgLayer.
        cookieStore.picture.getRenderer().setContent(bitmap, computeMatrix());
        refreshScale();
    }

    public void refreshLayer() {
        // For an effect, the bounds are recomputed and the percent offsets reapplied before the
        // new matrix goes to the renderer. For a gradient, createShader rebuilds only if the
        // bounds size changed.
        if (activeEffectId > 0) {
            updateBounds(cookieStore.svgLayer);
            textureTransform.applyPercentOffsets();
            cookieStore.picture.getRenderer().setMatrix(computeMatrix());
        } else if (activeTextureId > 0) {
            createShader();
        }
    }

    @Override
    public void onTransformPrepare() {
        // Bounds are refreshed from svgLayer before the transform acts, so it works against the
        // layer's current size.
        updateBounds(cookieStore.svgLayer);
    }

    @Override
    public void onTransformChanged() {
        hostView.invalidate();
    }

    public void drawLayer(Canvas canvas, int offsetX, int offsetY, int w, int h)
    {
        // Stores w and h as the view size, so later bounds calculations use the size last drawn
        // at.
        setViewSize(w, h);
        textureTransform.draw(canvas, offsetX, offsetY, cookieStore.svgLayer.isFlipHorizontal, cookieStore.svgLayer.isFlipVertical, cookieStore.svgLayer.getAngle());

        // The texture transform draws first, using the layer's flip flags and angle, then the
        // picture cookie draws over it with the controller's opacity.
        CookieRenderer.drawPictureCookie(canvas, offsetX, offsetY, w, h, cookieStore, opacity);
    }

    public void clearBitmap()
    {
        // Only the reference is cleared; the shader and the renderer's content stay as they were.
        bitmap = null;
    }

    public boolean handleTouch(final LayerTouchController hostView, MotionEvent event) {
        // Keeps the host so onTransformChanged can invalidate it during gestures.
        this.hostView = hostView;
        return textureTransform.handleTouch(event, cookieStore.svgLayer.isFlipHorizontal, cookieStore.svgLayer.isFlipVertical, cookieStore.svgLayer.getAngle());
    }

    public void reset() {
        // Clears both ids, the bitmap, the stored texture id and the renderer matrix. refreshScale
        // then writes identity scale and a zero preview size, since neither id is above 0.
        activeEffectId = activeTextureId = -1;
        setBitmap(null);
        cookieStore.svgLayer.setTextureId(-1);
        cookieStore.picture.getRenderer().setMatrix(null);
        refreshScale();
    }

    public void select(int itemId, SvgCookies cookie) {
        // -1 resets, gradient ids select a shader, and any other id applies a bitmap effect placed
        // from the given cookie.
        if (itemId == -1) {
            reset();
        } else if (GradientManager.isGradientId(itemId)) {
            selectTexture(itemId);
        } else {
            applyEffect(itemId, cookie);
        }
    }

    public void selectItem(int itemId, boolean preserveTransform) {
        // Always runs the transform updates, because skipUpdates is false here.
        applyItem(itemId, preserveTransform, false);
    }

    public void refreshTransform(boolean deferred) {
        // The deferred path hands the update to secondaryTransformer; otherwise the renderer
        // content and scale refresh at once.
        if (deferred) {
            secondaryTransformer.update();
        } else {
            refreshView();
        }
    }

    public void setViewBounds(RectF vBounds, int startX, int startY) {
        // startX and startY are stored as the view width and height. Scale and preview size follow
        // the given rect, then the layer refreshes, and createShader returns early if the shader
        // already exists at the bounds size.
        setViewSize(startX, startY);
        applyScale(vBounds.width(), vBounds.height());
        refreshLayer();
        createShader();
    }

}
