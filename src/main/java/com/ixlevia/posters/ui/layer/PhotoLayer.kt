/*
 * Wraps a poster photo or video layer around one of two delegates chosen once in init:
 * LayerMaskedPhotoDelegate for MASKED_PHOTO and MASKED_VIDEO styles, and PosterPhotoItem for every
 * other type. Most properties and setters forward to that delegate. Operations that only one
 * delegate supports do nothing, or return null, zero or empty values, for the other. State moves
 * between the live delegate and PhotoCookie snapshots: getCookie divides bounds by the layer size,
 * applyCookie restores them and may swap in a duplicated StyleFile and reload the mask, and
 * history items carry such cookies. toJson writes the layer in page units through LayerBuilder,
 * and the companion builds a first cookie from a StyleFile by measuring the photo or video and
 * fitting it to the mask bounds.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import app.context.StudioLib
import com.google.gson.JsonObject
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.toSerializableRectF
import com.ixlevia.posters.data.cookie.PhotoAdjustments
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.PhotoHistoryItem
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.view.VideoView
import com.ixlevia.posters.utils.AlignType
import com.ixlevia.posters.utils.BaseLayer
import com.ixlevia.posters.utils.LayerMaskedPhotoDelegate
import com.ixlevia.posters.utils.PosterPhotoItem
import com.ixlevia.posters.utils.PresetKeyResolver
import com.ixlevia.posters.utils.VideoFrameHelper
import poster.json.LayerBuilder
import svg.MaskUtils
import java.io.IOException
import java.util.Observer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * pageWidth and pageHeight are stored as the style page size. Only the width reaches the delegate,
 * and toJson divides by it to turn layer pixels into page units.
 */
class PhotoLayer(
    context: Context,
    styleItem: StyleFile,
    width: Int,
    height: Int,
    pageWidth: Int,
    pageHeight: Int
) : MaskLayer<PhotoCookie>(context, styleItem, width, height) {

    override fun getLayerState(): LayerCallbacks = layer

    /**
     * The value is stored on the delegate, so this setter and applyCookie's direct write to
     * layer.animation touch the same value.
     */
    override var animation: Animation?
        get() = layer.animation
        set(animation) {
            layer.animation = animation
        }

    override val animationDuration: Int
        get() = layer.getLayerType()

    /**
     * Set once in init from the style type and never replaced. A layer created as masked stays
     * masked even when applyCookie later changes style.type.
     */
    private val layer: BaseLayer

    override val layerIndex: Int
        get() = layer.pageIndex

    /**
     * Returns an empty RectF for a masked delegate, because only PosterPhotoItem exposes a
     * bounding rect here.
     */
    override val rect: RectF
        get() = if (layer is PosterPhotoItem) layer.getBoundingRect() else RectF()

    /**
     * Returns a new RectF copied from hitRect, so callers can change it without moving the
     * delegate's hit area.
     */
    override val displayBounds: RectF
        get() = RectF(layer.hitRect)

    val renderBitmap: Bitmap?
        get() = layer.renderBitmap

    /**
     * Stored in the delegate's label field. applyCookie overwrites it with cookie.firstPhotoId,
     * and getCookie passes it back as the last cookie argument.
     */
    var maskUri: String?
        get() = layer.label
        set(maskUri) {
            layer.label = maskUri
        }

    /**
     * The setter copies values into the existing contentRect with set(), while applyCookie
     * replaces the reference with cookie.firstPhotoSrcRect.
     */
    var maskRect: RectF
        get() = layer.contentRect
        set(rect) {
            layer.contentRect.set(rect)
        }

    /** Returns the pending mask scale (the last pinch result) and clears it. */
    val maskRotation: Float?
        get() {
            // Reading clears the value, so a second read returns null until the delegate stores a
            // new scale2. It is always null for PosterPhotoItem.
            if (layer is LayerMaskedPhotoDelegate) {
                val rotate = layer.scale2
                layer.scale2 = null
                return rotate
            }
            return null
        }

    /**
     * Null for PosterPhotoItem. For the masked delegate this returns its maskBounds object as is.
     */
    val maskBounds: RectF?
        get() = if (layer is LayerMaskedPhotoDelegate) {
            layer.maskBounds
        } else {
            null
        }

    override val rawBounds: RectF
        get() = layer.getContentBounds()

    /**
     * Setting isDrawn to false also turns auto-align off through setAutoAlignEnabled, which
     * invalidates the delegate. Setting it to true leaves auto-align as it is.
     */
    override var isDrawn: Boolean = false
        set(value) {
            field = value

            if (!value && isAutoAlignEnabled) {
                setAutoAlignEnabled(false)
            }
        }
    /**
     * Mirrored into layer.isSelected. While this is true, onTouchMove returns false for every
     * event that is not locked or interactive.
     */
    override var isActive: Boolean = false
        set(value) {
            field = value
            layer.isSelected = value
        }
    /**
     * Only draw reads this flag: together with isVideo it switches drawing to drawInClearMode.
     */
    var previewing: Boolean = false
    /**
     * Interactive mode hides the delegate, since isVisible is set to the inverse, and switches
     * onTouchMove to select-only handling.
     */
    override var isInteractive: Boolean = false
        set(value) {
            field = value
            layer.isVisible = !value
        }
    private var stylePageWidth: Int = 0
    private var stylePageHeight: Int = 0

    val layerWidth: Int
        get() = layer.zIndex

    val thumbnail: Bitmap?
        get() = layer.bitmap

    val center: PointF
        get() {
            val bounds = rawBounds
            return PointF(
                bounds.centerX(),
                bounds.centerY()
            )
        }

    /**
     * This is the delegate's offsetX, the same field that rotatePhoto steps by 90 and that toJson
     * writes through withAngle.
     */
    val rotation: Float
        get() = layer.offsetX

    /**
     * The glow and shadow getters read PosterPhotoItem fields (alpha, color, shadowBlur,
     * shadowOffsetX, shadowOffsetY) and return 0 for the masked delegate. Each matching setter
     * below writes the same field, so a get after a set returns the set value.
     */
    val glowColor: Int
        get() = if (layer is PosterPhotoItem) {
            layer.alpha
        } else 0

    val glowRadius: Int
        get() = if (layer is PosterPhotoItem) {
            layer.color
        } else 0

    val glowAlpha: Int
        get() = if (layer is PosterPhotoItem) {
            layer.shadowBlur
        } else 0

    val shadowRadius: Float
        get() = if (layer is PosterPhotoItem) {
            layer.shadowOffsetX
        } else 0f

    val shadowOffset: Float
        get() = if (layer is PosterPhotoItem) {
            layer.shadowOffsetY
        } else 0f

    val isTransformed: Boolean
        get() = layer.isTransformed

    val isVideo: Boolean
        get() = style.isVideo()

    /**
     * True once the delegate reports a render bitmap. clearContent calls clearRenderBitmap on it,
     * and copyMaskPixels skips a source layer for which this is false.
     */
    val isContentLoaded: Boolean
        get() = layer.hasRenderBitmap

    /**
     * A free photo moves itself; a masked photo moves inside its mask.
     */
    fun usesPhotoDelegate(): Boolean = layer !is LayerMaskedPhotoDelegate

    /**
     * True exactly when the delegate is a PosterPhotoItem, which init creates for every type
     * except MASKED_PHOTO and MASKED_VIDEO. In that case getCookie uses ratio 1 and hasChanges
     * returns false.
     */
    val isMaskedPhotoAutoMode: Boolean
        get() = layer is PosterPhotoItem



    /**
     * Backed by the PosterPhotoItem lamp flag, and always false for the masked delegate.
     */
    val isAutoAlignEnabled: Boolean
        get() = if (layer is PosterPhotoItem) {
            layer.lamp.isEnabled
        } else false

    init {
        stylePageWidth = pageWidth
        stylePageHeight = pageHeight

        // Masked types load the mask file first, so that updateDelegate below can apply it. An
        // empty mask name skips the load.
        layer = when (styleItem.type) {
            FileType.MASKED_PHOTO, FileType.MASKED_VIDEO -> {
                if (styleItem.maskName.isNotEmpty()) {
                    loadMask(styleItem.path + styleItem.maskName)
                }
                LayerMaskedPhotoDelegate(context, width, height, stylePageWidth)
            }
            else -> PosterPhotoItem(context, width, height, stylePageWidth)
        }

        // A null style animation leaves the delegate's own value untouched.
        if (styleItem.animation != null) {
            animation = styleItem.animation
        }

        // Frees any bitmap and applies the style and mask to the new delegate. This call must come
        // after layer is assigned.
        updateDelegate()
    }

    /**
     * Only the page width is refreshed here. The delegate is resized with the new layer size and
     * that width.
     */
    override fun onSizeChanged(width: Int, height: Int, pageWidth: Int, pageHeight: Int) {
        super.onSizeChanged(width, height, pageWidth, pageHeight)
        stylePageWidth = pageWidth

        layer.updateSize(width, height, stylePageWidth)
    }

    /**
     * Restores state from a PhotoCookie. Any other argument type fails at the cast with
     * ClassCastException.
     */
    override fun applyCookie(initCookie: Any) {
        val cookie = initCookie as PhotoCookie

        setLayerId(cookie.simpleStyleId)
        style.videoStart = cookie.videoStart
        style.videoEnd = cookie.videoEnd

        // Only a change of uri or name counts as new content. In that case style is replaced by
        // style.duplicate() before the fields are written, the mask is reloaded and updateDelegate
        // frees the bitmap and reapplies it. A cookie with the same uri and name skips all of
        // this.
        if (cookie.uri != style.uri || cookie.name != style.name) {
            style = style.duplicate()

            style.path = cookie.path
            style.name = cookie.name
            style.uri = cookie.uri
            style.repeatVideo = cookie.repeatVideo

            // A video cookie always becomes MASKED_VIDEO, even on a PosterPhotoItem. A photo
            // cookie gets MASKED_PHOTO or FREE_PHOTO from the delegate kind, not from the cookie.
            style.type = if (cookie.isVideo) {
                FileType.MASKED_VIDEO
            } else {
                if (layer is LayerMaskedPhotoDelegate) FileType.MASKED_PHOTO else FileType.FREE_PHOTO
            }

            if (style.maskName.isNotEmpty()) {
                loadMask(style.path + style.maskName)
            }
            updateDelegate()
        }

        style.photoAdjustments = cookie.photoAdjustments?.copy()
        style.textureId = cookie.textureId

        style.segmentationApplied = cookie.segmentationApplied
        // layer.applyCookie runs first. The three assignments after it then set animation,
        // contentRect and label from the cookie, whatever the delegate set.
        layer.applyCookie(cookie)
        layer.animation = cookie.animation
        layer.contentRect = cookie.firstPhotoSrcRect
        layer.label = cookie.firstPhotoId
    }

    /**
     * Both rects are divided by the layer width and height: srcRect comes from getBoundingRect and
     * dstRect from rawBounds. Example: bounds 100,50,600,450 in a 1000x800 layer give
     * 0.1,0.0625,0.6,0.5625.
     */
    override fun getCookie(withLastOffset: Boolean): PhotoCookie {
        val bounds = rawBounds

        val srcRect = RectF(
            layer.getBoundingRect().left / width,
            layer.getBoundingRect().top / height,
            layer.getBoundingRect().right / width,
            layer.getBoundingRect().bottom / height
        ).toSerializableRectF()

        val dstRect = RectF(
            bounds.left / width,
            bounds.top / height,
            bounds.right / width,
            bounds.bottom / height
        ).toSerializableRectF()

        // ratio compares the bitmap's longer side with the layer's longer side. A 2000x1500 bitmap
        // in a 1000x800 layer gives 2000/1000 = 2, while PosterPhotoItem layers always use 1.
        val ratio = if (isMaskedPhotoAutoMode) 1f else max(layer.bitmapWidth, layer.bitmapHeight) / max(width, height).toFloat()

        // The FREE_PHOTO and video flags come from style.type, not from the delegate class.
        // style.pageIndex == -1 is passed as a flag next to the index itself.
        return PhotoCookie(
            style.path, style.name, style.uri,
            style.maskName, layer.pageIndex, dstRect,
            srcRect, layer.scale, ratio,
            layer.offsetX, style.layerIndex, style.type == FileType.FREE_PHOTO,
            style.uuid, animation, style.type == FileType.MASKED_VIDEO,
            style.videoStart, style.videoEnd, style.repeatVideo,
            shadowRadius, shadowOffset, glowRadius,
            glowColor, glowAlpha, withLastOffset,
            style.photoAdjustments?.copy(), style.maskSettings.copy(), style.textureId,
            style.pageIndex == -1, style.pageIndex, style.slide,
            style.slidesCount, style.segmentationApplied, layer.contentRect.toSerializableRectF(), layer.label
        )
    }

    /** Returns the pending mask offsets and clears them. */
    fun consumeOffsets(): Pair<Int?, Int?> {
        // This is one-shot like maskRotation: both offsets are read and then set to null, so the
        // next call returns nulls until the delegate records new ones. A PosterPhotoItem layer
        // always yields (null, null).
        return if (layer is LayerMaskedPhotoDelegate) {
            Pair(layer.offsetX2, layer.offsetY).also {
                layer.offsetX2 = null
                layer.offsetY = null
            }
        } else {
            Pair(null, null)
        }
    }

    /**
     * Panning only translates a PosterPhotoItem. Masked layers move through setOffsets or
     * translateMask instead.
     */
    override fun onPan(left: Float, top: Float) {
        if (layer is PosterPhotoItem) {
            layer.translateBy(left, top)
        }
    }

    override fun applyHistory(item: BaseStyleHistoryItem?) {
        // Null items, other history item types and items whose style uuid differs are ignored, so
        // each layer applies only its own entries.
        if (item is PhotoHistoryItem && item.styleItem.uuid == style.uuid) {
            applyCookie(item.cookie)
        }
    }

    override fun createHistoryItem(event: String): BaseStyleHistoryItem {
        // Stores style.duplicate(), isDrawn and getCookie() with its default argument.
        // applyHistory later restores only the cookie part.
        return PhotoHistoryItem(event, style.duplicate(), isDrawn, getCookie())
    }

    override fun toJson(savePath: Boolean, isForEditor: Boolean): JsonObject? {
        val rect = RectF(layer.hitRect)

        // The rect starts as hitRect. Without a mask, empty bounds mean the rect is rebuilt by
        // scaling about its own center and then translating, while non-empty bounds take
        // precedence. With a mask, hitRect is kept unless bounds is non-empty.
        if (style.maskName.isEmpty()) {
            if (layer.bounds.isEmpty) {
                // Example: hitRect 0,0,200,100 with scale 2 about 100,50 becomes -100,-50,300,150,
                // and a translation of 10,0 then gives -90,-50,310,150.
                val matrix = Matrix()
                matrix.preScale(
                    layer.scale,
                    layer.scale,
                    rect.centerX(),
                    rect.centerY()
                )
                matrix.postTranslate(layer.translateX, layer.translateY)
                matrix.mapRect(rect)
            } else {
                rect.set(layer.bounds)
            }
        } else {
            if (!layer.bounds.isEmpty) {
                rect.set(layer.bounds)
            }
        }

        // Layer pixels divided by this ratio give page units. A 540 px layer on a 1080 page has
        // ratio 0.5, so a left of 100 is written as 200. When savePath is false, an empty string
        // is written as the path.
        val ratio = width / stylePageWidth.toFloat()
        val layerBuilder = LayerBuilder(style.typeName)
            .withAngle(layer.offsetX)
            .withFile(style.name)
            .withMask(style.maskName)
            .withPath(if (savePath) style.path else "")
            .withUri(style.uri)
            .withLine(rect.left / ratio, rect.top / ratio, rect.right / ratio, rect.bottom / ratio)
            .withLayerIndex(style.layerIndex)
            .withSimpleStyleId(layer.pageIndex)
            .withTouchable(isOffsetApplied)
            .withAnimation(animation)
            .withVideoRange(style.videoStart, style.videoEnd, style.repeatVideo)
            .withPhotoAdjustments(style.photoAdjustments)
            .withTextureId(style.textureId)
            .withMaskSettings(style.maskSettings)
            .withPageIndex(style.pageIndex)
            .withSlide(style.slide, style.slidesCount)

        // Shadow and glow values are written only for a PosterPhotoItem whose glowAlpha (its
        // shadowBlur) is not 0. The uuid below is written only for editor output.
        if (layer is PosterPhotoItem && glowAlpha != 0) {
            layerBuilder.withShadow(shadowRadius, shadowOffset, glowRadius, glowColor, glowAlpha)
        }

        if (isForEditor) {
            layerBuilder.withUuid(style.uuid)
        }

        if (style.segmentationApplied) {
            layerBuilder.withSegmentationApplied()
        }

        return layerBuilder.json
    }

    /**
     * Hit testing goes to the delegate's onTouchDown.
     */
    override fun hitTest(event: MotionEvent): Boolean {
        return layer.onTouchDown(event)
    }

    /**
     * super.release() runs before the delegate is released.
     */
    override fun release() {
        super.release()

        layer.release()
    }

    fun setPixels(argb: IntArray) {
        layer.setPixels(argb)
    }

    /**
     * Frees the delegate bitmap before applying the mask. The rotation comes from maskSource, or
     * is 0 when there is no source. init and applyCookie both call this after loading the mask.
     */
    fun updateDelegate() {
        layer.freeBitmap()
        layer.applyMask(style, maskPath, maskSource?.let { MaskUtils.getRotation(it) } ?: 0f)
    }

    /**
     * Previewing a video draws in clear mode without isReady, and every other case uses the normal
     * draw. Both calls receive !isLocked as their last flag.
     */
    override fun draw(canvas: Canvas) {
        if (previewing && isVideo) {
            layer.drawInClearMode(canvas, isDrawn, isDirty, !isLocked)
        } else {
            layer.draw(canvas, isDrawn, isDirty, isReady, !isLocked)
        }
    }

    /**
     * Forwards to the delegate's onTouchMove. Calls to this class's onTouchMove reach
     * layer.onTouchUp.
     */
    override fun onTouchDown(event: MotionEvent): Boolean {
        return layer.onTouchMove(event)
    }

    override fun onTouchMove(event: MotionEvent): Boolean {
        if (isLocked) {
            // isEditing is checked first. If it is false, layer.onTouchUp is never called.
            return isEditing && layer.onTouchUp(event)
        }

        if (isInteractive) {
            // in interactive mode the touch only selects the layer and is never consumed
            if (event.action != MotionEvent.ACTION_MOVE && layer.onTouchUp(event)) {
                isSelected = true
            }

            return false
        }

        // An active layer never consumes the event. Otherwise the delegate is asked first and its
        // answer counts only while editing, so layer.onTouchUp runs here even when isEditing is
        // false, unlike the locked branch.
        return if (isActive) {
            false
        } else layer.onTouchUp(event) && isEditing
    }

    /**
     * PosterPhotoItem layers never report changes. A masked layer has changes as soon as it has a
     * mask name, a uri or a path.
     */
    fun hasChanges(): Boolean {
        return !isMaskedPhotoAutoMode && (style.maskName.isNotEmpty() || style.uri.isNotEmpty() || style.path.isNotEmpty())
    }

    /**
     * A layer with a path but no name and no uri still counts as empty.
     */
    val isEmpty: Boolean
        get() = style.name.isEmpty() && style.uri.isEmpty()

    /**
     * Resets the style adjustments to a new PhotoAdjustments and then clears the render bitmap
     * through clearContent.
     */
    fun resetAdjustments() {
        style.photoAdjustments = PhotoAdjustments()
        clearContent()
    }

    /**
     * The layer id lives in the delegate's pageIndex. layerIndex, getCookie and toJson's
     * withSimpleStyleId read it back.
     */
    fun setLayerId(value: Int) {
        layer.pageIndex = value
    }

    /**
     * setOffsets and translateMask both pass their values to moveAndUpdate on the masked delegate
     * and do nothing for PosterPhotoItem.
     */
    fun setOffsets(offsetX: Int, offsetY: Int) {
        if (layer is LayerMaskedPhotoDelegate) {
            layer.moveAndUpdate(offsetX, offsetY)
        }
    }

    /**
     * Calls zoomBy with delta on the masked delegate and has no effect on PosterPhotoItem.
     */
    fun setShiftX(delta: Float) {
        if (layer is LayerMaskedPhotoDelegate) {
            layer.zoomBy(delta)
        }
    }

    fun rotateMask(delta: Float) {
        if (layer is LayerMaskedPhotoDelegate) {
            layer.rotateBy(delta)
        }
    }

    fun translateMask(dx: Int, dy: Int) {
        if (layer is LayerMaskedPhotoDelegate) {
            layer.moveAndUpdate(dx, dy)
        }
    }

    /**
     * Only a masked delegate takes a VideoView, and other layers ignore it.
     */
    fun setVideoView(videoView: VideoView) {
        if (layer is LayerMaskedPhotoDelegate) {
            layer.attachVideoView(videoView)
        }
    }

    /**
     * Observers are registered on the delegate, not on this wrapper.
     */
    fun addObserver(observer: Observer) {
        layer.addObserver(observer)
    }

    var isApplyToOthersMode = false

    fun clearContent() {
        layer.clearRenderBitmap()
    }

    fun centerPhoto() {
        if (layer is PosterPhotoItem) {
            layer.centerVertically()
        }
    }

    fun centerPhotoHorizontally() {
        if (layer is PosterPhotoItem) {
            layer.centerHorizontally()
        }
    }

    /** Resetting the transform centers the free photo on the page. */
    fun resetPhotoTransform() {
        // Horizontal centering runs before vertical centering, and both do nothing for a masked
        // delegate.
        centerPhotoHorizontally()
        centerPhoto()
    }

    fun alignPhoto(rectF: RectF, alignType: AlignType) {
        if (layer is PosterPhotoItem) {
            layer.align(rectF, alignType)
        }
    }

    fun setColorPickerMode(colorPickerMode: Boolean) {
        if (layer is PosterPhotoItem) {
            layer.colorPickerMode = colorPickerMode
        }
    }

    fun rotatePhoto() {
        if (layer is PosterPhotoItem) {
            // snap to a multiple of 90 degrees before rotating a quarter turn
            if (layer.offsetX % 90 != 0f) {
                layer.offsetX = 0f
            }
            // Example: 45 is not a multiple of 90, so it resets to 0 and becomes 90, while 270
            // becomes 0 after the modulo.
            layer.offsetX = (layer.offsetX + 90) % 360
            layer.invalidate()
        }
    }

    /**
     * Enabling also syncs the lamp to the shadow before invalidating. Disabling only clears the
     * flag and invalidates.
     */
    fun setAutoAlignEnabled(enabled: Boolean) {
        if (layer is PosterPhotoItem) {
            layer.lamp.isEnabled = enabled
            if (enabled) {
                layer.syncLampToShadow()
            }
            layer.invalidate()
        }
    }

    /**
     * setShadowRadius and setShadowOffset invalidate the delegate after writing, while the three
     * glow setters below only write their field.
     */
    fun setShadowRadius(radius: Float) {
        if (layer is PosterPhotoItem) {
            layer.shadowOffsetX = radius
            layer.invalidate()
        }
    }

    fun setShadowOffset(offset: Float) {
        if (layer is PosterPhotoItem) {
            layer.shadowOffsetY = offset
            layer.invalidate()
        }
    }

    fun setGlowRadius(radius: Int) {
        if (layer is PosterPhotoItem) {
            layer.color = radius
        }
    }

    fun setGlowColor(color: Int) {
        if (layer is PosterPhotoItem) {
            layer.alpha = color
        }
    }

    fun setGlowAlpha(alpha: Int) {
        if (layer is PosterPhotoItem) {
            layer.shadowBlur = alpha
        }
    }

    /**
     * Copies pixels from another layer's render bitmap into this delegate. This happens only when
     * the source reports loaded content and its bitmap is non-null; otherwise nothing changes.
     */
    fun copyMaskPixels(srcLayer: PhotoLayer) {
        if (srcLayer.isContentLoaded) {
            srcLayer.renderBitmap?.let { bitmap ->
                layer.setPixels(BitmapUtils.getPixels(bitmap))
            }
        }
    }

    companion object {

        /**
         * Builds a first PhotoCookie from a style without a live layer. It measures the photo or
         * video, derives a rect in parent pixels and a size ratio, then divides the rect by the
         * parent size and uses it as both source and destination, with scale 1 and no animation.
         */
        fun createFromStyle(styleItem: StyleFile, parentWidth: Int, parentHeight: Int): PhotoCookie {
            val rectF = RectF(styleItem.x1, styleItem.y1, styleItem.x2, styleItem.y2)
            val photoUri = PhotoPath.create(styleItem.path + styleItem.name, styleItem.uri)

            val rect: Rect
            var ratio = 1f
            if (styleItem.maskName.isEmpty()) {
                // no mask file: the photo fills the layer rect

                if (rectF.isEmpty) {
                    // An empty style rect means the whole parent.
                    rectF.set(0f, 0f, parentWidth.toFloat(), parentHeight.toFloat())
                }
                // MASKED_PHOTO is sized against the parent and MASKED_VIDEO reads the video
                // dimensions. Any other type is scaled to the longer side of the rect.
                val dimension = when (styleItem.type) {
                    FileType.MASKED_PHOTO -> {
                        BitmapUtils.getTargetSize(photoUri, 0, parentWidth, parentHeight, false)
                    }
                    FileType.MASKED_VIDEO -> {
                        // A cipher key is looked up only for poster videos in the pro version. A
                        // simpleStyleId of 0 takes the current style key and any other id takes
                        // its own key, while every other video gets null.
                        val key = if (PresetKeyResolver.isPosterVideo(photoUri) && AppConstants.isProVersion) {
                            if (styleItem.simpleStyleId == 0) PresetKeyResolver.getCurrentStyleKey() else PresetKeyResolver.getStyleKey(styleItem.simpleStyleId)
                        } else {
                            null
                        }
                        VideoFrameHelper.getDimensions(photoUri, cipher = key)
                    }
                    else -> {
                        BitmapUtils.getScaledSize(photoUri, 0, max(rectF.width(), rectF.height()).toInt())
                    }
                }
                var photoW = dimension[0].toFloat()
                var photoH = dimension[1].toFloat()

                if (styleItem.type == FileType.MASKED_VIDEO) {
                    // The video size is scaled to fit the parent by its closer side. Example:
                    // 1920x1080 into 1000x1000 divides by min(1.92, 1.08) = 1.08, giving about
                    // 1778x1000.
                    val ratio1 = min(photoW / parentWidth, photoH / parentHeight)
                    photoW /= ratio1
                    photoH /= ratio1
                }

                // Masked types take ratio as the longer photo side over the longer parent side,
                // about 1778/1000 = 1.78 in the example; other types keep 1.
                if (styleItem.type == FileType.MASKED_PHOTO || styleItem.type == FileType.MASKED_VIDEO) {
                    ratio = max(photoW, photoH) / max(parentWidth, parentHeight)
                }
                rect = Rect(rectF.left.toInt(), rectF.top.toInt(), rectF.right.toInt(), rectF.bottom.toInt())
            } else {
                val context = StudioLib.getContext()

                // Without a mask source the rect falls back to the whole parent, and ratio stays
                // 1.
                val maskSource = MaskUtils.loadImageSource(context, styleItem.path + styleItem.maskName)
                if (maskSource != null) {
                    val maskSettings = styleItem.maskSettings
                    val angle = MaskUtils.getRotation(maskSource)
                    // The mask path is built at parent size and then shifted by the mask offsets,
                    // which are fractions of the parent size.
                    val orgPath = MaskUtils.createPath(maskSource, parentWidth, parentHeight, maskSettings.maskWidth, maskSettings.maskHeight)
                    val matrix = Matrix()
                    matrix.postTranslate(maskSettings.maskOffsetX * parentWidth, maskSettings.maskOffsetY * parentHeight)
                    orgPath.transform(matrix)
                    matrix.reset()
                    val maskRect = RectF()
                    orgPath.computeBounds(maskRect, true)
                    // Bounds are taken after the shift. The rotation by the mask angle and the
                    // 1.01 scale both pivot on that center, and the bounds are recomputed on a
                    // copy, so orgPath keeps its unrotated shape.
                    matrix.postRotate(angle, maskRect.centerX(), maskRect.centerY())
                    matrix.postScale(1.01f, 1.01f, maskRect.centerX(), maskRect.centerY())

                    val path = Path(orgPath)
                    path.transform(matrix)
                    path.computeBounds(maskRect, true)

                    val dimension = if (styleItem.type == FileType.MASKED_VIDEO) {
                        val key = if (PresetKeyResolver.isPosterVideo(photoUri) && AppConstants.isProVersion) {
                            if (styleItem.simpleStyleId == 0) PresetKeyResolver.getCurrentStyleKey() else PresetKeyResolver.getStyleKey(styleItem.simpleStyleId)
                        } else {
                            null
                        }
                        VideoFrameHelper.getDimensions(photoUri, cipher = key)
                    } else {
                        BitmapUtils.getTargetSize(photoUri, 0, maskRect.width().toInt(), maskRect.height().toInt(), false)
                    }
                    var photoW = dimension[0].toFloat()
                    var photoH = dimension[1].toFloat()

                    if (styleItem.type == FileType.MASKED_VIDEO) {
                        // The video size is scaled against the mask bounds the same way as in the
                        // parent case above.
                        val ratio1 = min(photoW / maskRect.width(), photoH / maskRect.height())
                        photoW /= ratio1
                        photoH /= ratio1
                    }
                    // ratio still uses the parent size, not the mask bounds.
                    ratio = max(photoW, photoH) / max(parentWidth, parentHeight)
                    val widthRatio: Float
                    // widthRatio scales the mask bounds to the largest rect of the same aspect
                    // inside the photo. Example: with a 500x500 mask and a 2000x1000 photo, 1 is
                    // less than 2, so widthRatio = 1000/500 = 2 and the new size is 1000x1000.
                    if (maskRect.width() / maskRect.height() >= photoW / photoH) {
                        widthRatio = photoW / maskRect.width()
                    } else {
                        widthRatio = photoH / maskRect.height()
                    }

                    var newPhotoW = maskRect.width() * widthRatio
                    var newPhotoH = maskRect.height() * widthRatio
                    // Clamping keeps each fitted side no larger than the matching photo side.
                    if (newPhotoW > photoW) newPhotoW = photoW
                    if (newPhotoH > photoH) newPhotoH = photoH

                    if (rectF.isEmpty) {
                        val centered = Rect(0, 0, parentWidth, parentHeight)
                        // With scale 1, centerRect yields (0, 0, newW, newH). The offset then
                        // moves it by half the size difference. Example: a 1000x1000 photo with new
                        // size 1000x500 gives the rect 0,250,1000,750.
                        centerRect(centered, newPhotoW, newPhotoH, 1f)
                        // In the 2000x1000 example, the offset moves the rect by 500,0, giving
                        // 500,0,1500,1000.
                        centered.offset((abs(photoW - newPhotoW) / 2).toInt(), (abs(photoH - newPhotoH) / 2).toInt())
                        rect = Rect(centered)
                    } else {
                        // A non-empty style rect is used as is, and the fitted size is ignored.
                        rect = Rect(rectF.left.toInt(), rectF.top.toInt(), rectF.right.toInt(), rectF.bottom.toInt())
                    }
                } else {
                    rect = Rect(0, 0, parentWidth, parentHeight)
                }
            }

            val w = parentWidth.toFloat()
            val h = parentHeight.toFloat()
            // Example: the rect 500,0,1500,1000 in a 1000x1000 parent becomes 0.5,0,1.5,1.
            val srcRect = RectF(rect.left / w, rect.top / h, rect.right / w, rect.bottom / h).toSerializableRectF()

            // The last-offset flag is false, and the argument list ends at segmentationApplied;
            // the content rect and label that getCookie adds are not passed.
            return PhotoCookie(
                styleItem.path,
                styleItem.name,
                styleItem.uri,
                styleItem.maskName,
                0, srcRect, srcRect,
                1f, ratio,
                styleItem.angle,
                styleItem.layerIndex,
                styleItem.type == FileType.FREE_PHOTO,
                styleItem.uuid,
                null,
                styleItem.type == FileType.MASKED_VIDEO,
                styleItem.videoStart, styleItem.videoEnd,
                styleItem.repeatVideo, styleItem.shadowX,
                styleItem.shadowY, styleItem.shadowColor,
                styleItem.shadowAlpha, styleItem.shadowSize,
                false, styleItem.photoAdjustments?.copy(),
                styleItem.maskSettings.copy(),
                styleItem.textureId, styleItem.pageIndex == -1,
                styleItem.pageIndex, styleItem.slide,
                styleItem.slidesCount, styleItem.segmentationApplied
            )
        }

        @Throws(IOException::class)
        fun createMaskedVideoJson(uri: String, videoStart: Long, videoEnd: Long): JsonObject {
            // A videoEnd of 0 or less is replaced by the duration read from the uri with an empty
            // path, and that read may throw IOException.
            val end = videoEnd.takeIf { it > 0L } ?: VideoFrameHelper.getDuration(PhotoPath.create("", uri))
            // Layer index 1 and repeat false are fixed here, as is the layer index in the photo
            // variant below.
            return LayerBuilder("MASKED_VIDEO").withVideoRange(videoStart, end, false).withUri(uri).withLayerIndex(1).json
        }

        fun createMaskedPhotoJson(uri: String): JsonObject {
            return LayerBuilder("MASKED_PHOTO").withUri(uri).withLayerIndex(1).json
        }

        /**
         * Writes into srcRect a rect of size new/scale, centered in a box of the new size that
         * starts at the origin. Example: a width of 1000 at scale 2 gives left (1000-500)/2 = 250
         * and right 750, while scale 1 gives 0 and the full size. Fractions are truncated toward
         * zero.
         */
        fun centerRect(srcRect: Rect, newPhotoWidth: Float, newPhotoHeight: Float, scale: Float) {
            srcRect.left = ((newPhotoWidth - newPhotoWidth / scale) / 2).toInt()
            srcRect.top = ((newPhotoHeight - newPhotoHeight / scale) / 2).toInt()
            srcRect.right = srcRect.left + (newPhotoWidth / scale).toInt()
            srcRect.bottom = srcRect.top + (newPhotoHeight / scale).toInt()
        }
    }
}
