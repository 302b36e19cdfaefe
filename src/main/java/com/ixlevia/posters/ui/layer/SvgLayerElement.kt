/*
 * A poster layer that shows one sticker, either as a vector drawing or as a stack of decoded
 * bitmaps, through a LayerTouchController that holds its transform, touch state and drawing.
 * Construction and every size change run setupSticker, which picks the vector or bitmap loader,
 * builds placement cookies with the companion factory from the style's page-space coordinates,
 * then applies shadow and texture. The parent sends touches through hitTest and onTouchMove, where
 * the lock, interactive and editing flags choose what reaches the controller. Drawing goes
 * straight to the controller, or through an AnimationDrawer frame while an animation runs. toJson
 * and getCookie read the controller's cookies back, and toJson divides by the same page-to-view
 * scale that create multiplies by.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.view.MotionEvent
import app.context.StudioLib
import app.texture.control.LayerTouchController
import app.texture.control.TransformUtils
import com.google.gson.JsonObject
import com.ixlevia.photostudio.data.Clipart
import com.ixlevia.photostudio.data.MultiClipart
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.cookies.CookieTemplate
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PorterDuffModeParser
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.ElementHistoryItem
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationDrawer
import com.ixlevia.posters.utils.ColorUtils
import com.ixlevia.posters.utils.GsonProvider
import com.ixlevia.posters.utils.PresetKeyResolver
import logging.Logger
import svg.SvgLoader
import svg.PathItem
import kotlin.math.min

class SvgLayerElement(
    context: Context,
    styleItem: StyleFile,
    width: Int,
    height: Int,
    private var pageWidth: Int,
    private var pageHeight: Int,
    private val changeBigElementSize: Boolean = false
) : StyleLayer<StyleFile, SvgCookies>(context, styleItem, width, height) {

    /**
     * Replaced by a fresh controller in onSizeChanged, so a reference taken earlier stops
     * reflecting this layer after a resize.
     */
    var svgView: LayerTouchController = LayerTouchController(context)
    private var keepSize = false

    /**
     * Set on ACTION_MOVE while a locked layer is being edited, so the rest of the gesture still
     * reaches the controller after the finger leaves the hit area. Cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    private var pendingTouch = false
    /**
     * Backing value of isInteractive.
     */
    private var readOnly = false
    /**
     * Backing value of isLocked.
     */
    private var touchable = false
    private var forceTouch = false

    /**
     * Backing value of isDrawn.
     */
    private var visible = false

    init {
        // The animation is set before setupSticker runs, so it exists even if loading fails below.
        styleItem.animation?.let { animation = Animation(it) }

        // A load failure is logged and swallowed. The layer is still constructed, but its
        // controller may hold no template.
        try {
            setupSticker()
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Builds a CookieTemplate with one CookieLayer per bitmap. A MultiClipart gives one layer per
     * file name, any other clipart gives one layer for the style file, and a missing clipart gives
     * a plain stream decode. Each layer's blend mode is parsed from its file name.
     */
    private fun loadStickerBitmaps(sticker: Clipart?) {
        val template = CookieTemplate(style.stickerId, style.path + style.name, style.uri)
        if (sticker != null) {
            if (sticker is MultiClipart) {
                for (fileName in sticker.fileNames) {
                    val path = style.path + fileName
                    val uri = style.uri
                    // The pack key from the store is used first; when it is null, a key is
                    // resolved from the photo path.
                    val key = StickersStore.getPackKey(sticker.id)
                        ?: PresetKeyResolver.getStyleKeyFromPhoto(PhotoPath.of(style.path + fileName, style.uri))
                    val bmp = BitmapUtils.decodeStreamBitmap(path, uri, null, key)
                    template.addLayer(CookieTemplate.CookieLayer(bmp, PorterDuffModeParser.findPorterDuffMode(fileName)))
                }
            } else {
                val path = style.path + style.name
                val uri = style.uri
                val key =
                    StickersStore.getPackKey(sticker.id) ?: PresetKeyResolver.getStyleKeyFromPhoto(PhotoPath.of(style.path + style.name, style.uri))
                val bmp = BitmapUtils.decodeStreamBitmap(path, uri, null, key)
                template.addLayer(CookieTemplate.CookieLayer(bmp, PorterDuffModeParser.findPorterDuffMode(style.name)))
            }
        } else {
            // With no registered clipart, no key is passed. If the stream cannot be opened, no
            // layer is added and the template stays empty.
            val stream = FileIOTools.openStream(context, style.path + style.name, style.uri)
            stream?.use {
                template.addLayer(CookieTemplate.CookieLayer("", BitmapFactory.decodeStream(it), PorterDuffModeParser.findPorterDuffMode(style.name)))
            }
        }

        // Only a template with at least one layer is built and loaded. Otherwise the controller is
        // left without a template.
        val isNotEmpty = template.layers.isNotEmpty()
        if (isNotEmpty) {
            val createdSvgLayer = CookiesFactory.create(style, width, height, pageWidth, pageHeight)
            template.svgLayer = createdSvgLayer
            // Only a MultiClipart carries its file list and root path on the cookies, matching the
            // files its layers were decoded from.
            if (sticker is MultiClipart) {
                createdSvgLayer.setFileNames(sticker.fileNames)
                createdSvgLayer.setFileRootPath(style.path)
            }
            // The margins receive the cookie's x and y, which create sets to the rect's width and
            // height as fractions of the parent.
            template.marginRight = createdSvgLayer.x
            template.marginBottom = createdSvgLayer.y
            svgView.loadBitmapTemplate(template, StickersStore.isPackLocked(style.stickerId), changeBigElementSize)
            svgView.setMirrorEnabled(StickersStore.isPackSelected(style.stickerId))
        }
    }

    /**
     * The source comes from app resources when the clipart has a positive packId. Otherwise it is
     * parsed from the style file's stream, giving null when the stream cannot be opened.
     */
    private fun loadSvgDrawing(sticker: Clipart?) {
        val imageSource =
            if (sticker != null && sticker.packId > 0) {
                SvgLoader.load(context.resources, sticker.packId)
            } else {
                val path = style.path + style.name
                val stream = FileIOTools.openStream(context, path, style.uri)
                stream?.use { SvgLoader.fromStream(it) }
            }

        if (imageSource != null) {
            val template = CookieTemplate(style.stickerId, style.path + style.name, style.uri)
            template.picture = imageSource

            if (sticker != null && sticker.packId > 0) {
                // Resource-based drawings record the packId as the template's layer index.
                template.layerIndex = sticker.packId
            }

            val createdSvgLayer = CookiesFactory.create(style, width, height, pageWidth, pageHeight)

            template.svgLayer = createdSvgLayer
            template.marginRight = createdSvgLayer.x
            template.marginBottom = createdSvgLayer.y

            // The recolor is seeded only for a file-based, single-color drawing whose cookies got
            // no color from the style. The color is stored opaque and the alpha is stored apart.
            // For example, a last black item gives newColor 0xFF000000 and alpha 255, and an item
            // of 0x80FF0000 gives 0xFFFF0000 and 128.
            if (sticker == null && imageSource.isSingleColor() && createdSvgLayer.newColor == 0) {
                // Take the color of the last black item, or of the last item if there is none
                var pathItem: PathItem? = imageSource.pathGroup.items.lastOrNull { it.paint.color == Color.BLACK }
                if (pathItem == null) {
                    pathItem = imageSource.pathGroup.items.last()
                }
                createdSvgLayer.setNewColor(ColorUtils.withAlpha(pathItem.paint.color, 255))
                createdSvgLayer.setAlpha(Color.alpha(pathItem.paint.color))
            }

            svgView.loadSvgTemplate(template, StickersStore.isPackLocked(style.stickerId), changeBigElementSize)
            svgView.setMirrorEnabled(StickersStore.isPackSelected(style.stickerId))
        } else {
            val e = NullPointerException("LayerElement: can't open svg")
            Logger.logError(e, "stickerId %s", style.stickerId.toString())
        }
    }

    /**
     * An angle that is not a multiple of 90 is first reset to 0. For example, 45 becomes 0 and
     * then 90, and 270 becomes 360 % 360 = 0.
     */
    fun rotateBy90() {
        val touchView = svgView
        if (touchView.rotation % 90 != 0f) {
            touchView.rotation = 0f
        }
        touchView.rotation = (touchView.rotation + 90) % 360
    }

    fun setKeepSize(value: Boolean) {
        keepSize = value
    }

    /**
     * Hiding the layer also switches its handles off, so no selection handles stay visible on a
     * hidden element.
     */
    override var isDrawn: Boolean
        get() = visible
        set(value) {
            this.visible = value
            if (!value && svgView.areHandlesEnabled()) {
                svgView.setHandlesEnabled(false)
            }
        }

    /**
     * Locking also switches the controller's grid on, and unlocking switches it off.
     */
    override var isLocked: Boolean
        get() = touchable
        set(value) {
            touchable = value
            svgView.gridEnabled = value
        }
    /**
     * Setting this to true switches the controller's touch handling off.
     */
    override var isInteractive: Boolean
        get() = readOnly
        set(value) {
            readOnly = value
            svgView.setTouchEnabled(!value)
        }

    override fun hitTest(e: MotionEvent): Boolean {
        // Only an offset-applied or unlocked layer asks the controller. A locked layer without an
        // offset never claims the event.
        if (isOffsetApplied || !isLocked) return svgView.hitTestLayer(e)
        return false
    }

    override fun onTouchDown(e: MotionEvent): Boolean = svgView.hitTestAll(e)

    /**
     * Routes one event. When interactive, every action except ACTION_MOVE is forwarded. When
     * locked, events are handled only while editing: DOWN marks the layer flipped if it is drawn
     * and hit, and MOVE sets pendingTouch. Any other layer forwards every event.
     */
    override fun onTouchMove(e: MotionEvent): Boolean {
        // Touch is marked active for the duration of processing and reset to isEditing afterwards.
        svgView.setTouchActive(if (isLocked) isEditing else true)

        if (isInteractive) {
            if (e.action != MotionEvent.ACTION_MOVE) {
                svgView.processTouchEvent(e)
            }
        } else if (isLocked) {
            if (isEditing) {
                if (e.action == MotionEvent.ACTION_DOWN) {
                    svgView.setFlipped(isDrawn && svgView.hitTestAll(e))
                } else if (e.action == MotionEvent.ACTION_MOVE) {
                    pendingTouch = isDrawn
                }
                // forceTouch, set for watermark parts, forwards every event of a locked, editing
                // layer whatever the hit test says.
                if (forceTouch || svgView.hitTestLayer(e) || svgView.isFlipped || pendingTouch) {
                    svgView.processTouchEvent(e)
                }
                if (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL) {
                    pendingTouch = false
                    svgView.setFlipped(false)
                }
            }
        } else {
            svgView.processTouchEvent(e)
        }

        svgView.setTouchActive(isEditing)
        // The result is isEditing whether or not the event was forwarded.
        return isEditing
    }

    override fun getLayerState(): LayerCallbacks = svgView

    override fun onPan(dx: Float, dy: Float) = svgView.moveBy(dx, dy)

    /**
     * The order matters. The old controller is released, the base size and page size are updated,
     * and then a fresh controller is set up, because setupSticker reads width, height, pageWidth
     * and pageHeight. The new placement is built from the style, not from the old controller's
     * cookies.
     */
    override fun onSizeChanged(width: Int, height: Int, stylePageWidth: Int, stylePageHeight: Int) {
        release()
        super.onSizeChanged(width, height, stylePageWidth, stylePageHeight)
        pageWidth = stylePageWidth
        pageHeight = stylePageHeight
        svgView = LayerTouchController(context)
        setupSticker()
    }

    override fun release() {
        svgView.release()
        // Dropping the cached bitmap makes the next animation frame render again.
        cachedBitmap = null
    }

    /**
     * Only an ElementHistoryItem for this element's uuid applies. The sticker is reloaded first
     * when the controller has no layer data, such as after a failed load.
     */
    override fun applyHistory(historyItem: BaseStyleHistoryItem?) {
        if (historyItem is ElementHistoryItem) {
            if (historyItem.styleItem.uuid == this.style.uuid) {
                if (svgView.layerData == null) setupSticker()
                applyCookie(historyItem.cookie)
                svgView.invalidate()
            }
        }
    }

    override fun applyCookie(cookie: Any) {
        // Any cookie that is not SvgCookies fails this cast with ClassCastException.
        val c = cookie as SvgCookies
        val anim = c.animation?.let { Animation(it) }
        this.animation = anim
        this.interval = c.interval
        // The overlay receives a new SvgCookies built from c, and it is skipped when no layer data
        // is loaded.
        svgView.layerData?.svgOverlay = SvgCookies(c)
        svgView.applyCookies(c)
    }

    /**
     * An active layer with an animation effect draws nothing at progress -1. It draws in full at
     * progress 1 when there is no transition. Otherwise it renders a frame of visibleBounds
     * through AnimationDrawer, drawing the controller into that frame's canvas. All other cases
     * draw in full.
     */
    override fun draw(canvas: Canvas) {
        val anim = animation
        if (isActive && anim != null) {
            if (anim.hasEffect()) {
                if (anim.progress == 1f) {
                    if (!anim.hasTransition()) {
                        svgView.drawFull(canvas, 0, 0, isDrawn, false, isDirty, isReady)
                        return
                    }
                }
                if (anim.progress == -1f) return
                val cachedRect = visibleBounds

                AnimationDrawer.drawFrame(
                    anim,
                    canvas,
                    cachedRect,
                    cachedBitmap,
                ) { localCanvas -> svgView.draw(localCanvas, 0, 0, isDrawn, false) }
            } else {
                svgView.drawFull(canvas, 0, 0, isDrawn, false, isDirty, isReady)
            }
        } else {
            svgView.drawFull(canvas, 0, 0, isDrawn, false, isDirty, isReady)
        }
    }

    override fun drawOverlay(canvas: Canvas) {
        // The selection frame is drawn only for a drawn layer.
        if (isDrawn) svgView.drawFrame(canvas)
    }

    /**
     * Scale is reset to 1 on the copied cookie, so the bounds are unscaled, and the scale is
     * written separately, only when it differs from 1. Coordinates are divided back into page
     * units. For example, a 540x960 view over a 1080x1920 page gives minScale 0.5, so a left of
     * 100 becomes x1 200.
     */
    override fun toJson(savePath: Boolean, isForEditor: Boolean): JsonObject {
        val jsonObject = JsonObject()
        val cookie = svgView.copyCookies()
        val scaleX = cookie.scaleX
        val scaleY = cookie.scaleY
        cookie.setScaleX(1f)
        cookie.setScaleY(1f)
        val minScale = min(width / pageWidth.toFloat(), height / pageHeight.toFloat())
        val bounds = TransformUtils.calculateBounds(cookie, width, height, cookie.x, cookie.y)
        jsonObject.addProperty("x1", bounds.left / minScale)
        jsonObject.addProperty("y1", bounds.top / minScale)
        jsonObject.addProperty("x2", bounds.right / minScale)
        jsonObject.addProperty("y2", bounds.bottom / minScale)
        if (scaleX != 1f) jsonObject.addProperty("scaleX", scaleX)
        if (scaleY != 1f) jsonObject.addProperty("scaleY", scaleY)
        jsonObject.addProperty("angle", cookie.angle)
        jsonObject.addProperty("file", style.name)
        // Paths with the biz_style_v9_ prefix are written blank unless savePath is true.
        jsonObject.addProperty("path", if (style.path.startsWith("biz_style_v9_") && !savePath) "" else style.path)
        if (cookie.uri != null) jsonObject.addProperty("uri", cookie.uri.toString())
        if (style.stickerId != -1) jsonObject.addProperty("stickerId", style.stickerId)
        jsonObject.addProperty("layerIndex", style.layerIndex)
        jsonObject.addProperty("typeName", style.typeName)

        // Color and border are written only for non-image drawings that are single-colored. "#%X"
        // writes opaque red as "#FFFF0000".
        if (!cookie.isImage && svgView.layerData.picture != null && svgView.layerData.picture.isSingleColor()) {
            jsonObject.addProperty("color", String.format("#%X", cookie.newColor))
            jsonObject.addProperty("alpha", cookie.alpha)
            jsonObject.addProperty("borderColor", String.format("#%X", cookie.borderColor))
            jsonObject.addProperty("borderSize", cookie.borderSize)
        }

        jsonObject.addProperty("flipH", cookie.isFlipHorizontal)
        jsonObject.addProperty("flipV", cookie.isFlipVertical)
        // The "isTouchable" key is written from offsetApplied, not from isLocked.
        jsonObject.addProperty("isTouchable", isOffsetApplied)
        jsonObject.addProperty("stretch", style.stretch)

        // Shadow fields are written only when the converted style shadow size is nonzero.
        val shadowSize = TransformUtils.toStyleShadowSize(svgView.shadowSize)
        if (shadowSize != 0) {
            jsonObject.addProperty("shadowX", svgView.shadowOffsetX)
            jsonObject.addProperty("shadowY", svgView.shadowOffsetY)
            jsonObject.addProperty("shadowColor", svgView.shadowColor)
            jsonObject.addProperty("shadowAlpha", svgView.shadowAlpha)
            jsonObject.addProperty("shadowSize", shadowSize)
        }

        jsonObject.addProperty("textureId", cookie.textureId)

        // The animation is serialized with the shared Gson instance.
        animation?.let { jsonObject.add("animation", GsonProvider.getGson().toJsonTree(animation)) }

        // The uuid is written only for editor output.
        if (isForEditor) jsonObject.addProperty("uuid", style.uuid.toString())
        jsonObject.addProperty("textureTranslateX", cookie.textureTranslateX)
        jsonObject.addProperty("textureTranslateY", cookie.textureTranslateY)
        jsonObject.addProperty("textureScaleX", cookie.textureScaleX)
        jsonObject.addProperty("textureScaleY", cookie.textureScaleY)
        return jsonObject
    }


    /**
     * The controller's cookie copy is given the layer's uuid, animation and interval, which the
     * controller itself does not hold.
     */
    override fun getCookie(withLastOffset: Boolean): SvgCookies {
        val layerCookie = svgView.copyCookies() as SvgCookies
        layerCookie.setUuid(style.uuid)
        layerCookie.animation = animation
        layerCookie.setInterval(interval)
        return layerCookie
    }

    fun isKeepSize(): Boolean = keepSize

    /**
     * Records a duplicate of the style, the visibility and the current cookie, which applyHistory
     * later restores by uuid.
     */
    override fun createHistoryItem(desc: String): BaseStyleHistoryItem =
        ElementHistoryItem(desc, this.style.duplicate(), this.isDrawn, this.getCookie() as SvgCookies)

    /**
     * Runs in order: view rect and grid, then the vector or bitmap loader, then shadow and
     * texture, and finally centering for degenerate bounds.
     */
    fun setupSticker() {
        svgView.setViewRect(Rect(0, 0, width, height))
        svgView.setFitInside(false)
        svgView.gridEnabled = isLocked

        val sticker = StickersStore.getInstance().getClipart(style.stickerId)

        // Any one condition chooses the vector loader: a nameless clipart with a packId, a ".svg"
        // name, a uri whose extension is svg, or a non-bitmap MultiClipart. A plain clipart named
        // "logo.png" with no uri takes the bitmap loader.
        val shouldLoadSvg =
            (style.name.isEmpty() && sticker != null && sticker.packId > 0) ||
                    style.name.endsWith(".svg") ||
                    (style.uri.isNotEmpty() && "svg".equals(CommonUtils.getPhotoExtension(context, PhotoPath.of("", style.uri)), ignoreCase = true)) ||
                    (sticker is MultiClipart && !sticker.isBitmap)

        if (shouldLoadSvg) loadSvgDrawing(sticker) else loadStickerBitmaps(sticker)

        svgView.setShadowSize(TransformUtils.toViewShadowSize(style.shadowSize))
        svgView.setShadowColor(style.shadowColor)
        svgView.setShadowAlpha(style.shadowAlpha)
        svgView.setShadowOffsetX(style.shadowX)
        svgView.setShadowOffsetY(style.shadowY)

        // The shadow is built only for a nonzero style size. The setters above run either way.
        if (style.shadowSize != 0) svgView.createShadow()
        if (style.textureId != -1) svgView.selectTexture(style.textureId, true)

        // Degenerate bounds, such as all zeros, center the sticker instead of placing it from the
        // rect.
        if (style.x1 >= style.x2 || style.y1 >= style.y2) {
            svgView.centerHorizontally()
            svgView.centerVertically()
        }
    }

    /**
     * The bounds of the transformed polygon.
     */
    override val rect: RectF get() = svgView.polygon.bounds
    override val rawBounds: RectF get() = svgView.boundsRect

    /**
     * The controller's layer rect, grown on whichever side the shadow falls. An offset of (10, -5)
     * adds 10 to right and moves top up by 5.
     */
    override val visibleBounds: RectF get() {
        val bounds = svgView.layerRect
        val offset = svgView.getShadowOffset(RectF(bounds))
        if (offset.first > 0) bounds.right += offset.first else bounds.left += offset.first
        if (offset.second > 0) bounds.bottom += offset.second else bounds.top += offset.second
        return bounds
    }

    fun isForceTouch(): Boolean = forceTouch

    /**
     * A watermark's logo takes every touch on its page, so the watermark moves as one.
     */
    fun setPartOfWatermark(value: Boolean) {
        forceTouch = value
    }


    /**
     * Converts a style's page-space placement into SvgCookies for a parent view of a given size.
     */
    companion object CookiesFactory {
        /**
         * Offsets are stored as fractions of the parent. For unscaled cookies they are corrected
         * by the gap between the computed bounds and the requested corner. Left 100 in a 1000-wide
         * parent gives 0.1, and a computed bounds.left of 120 lowers it to 0.08.
         */
        fun normalizePosition(cookies: SvgCookies, left: Float, top: Float, width: Int, height: Int) {
            cookies.setLeftOffset(left / width)
            cookies.setTopOffset(top / height)
            if (cookies.scaleX == 1f && cookies.scaleY == 1f) {
                val bounds = TransformUtils.calculateBounds(cookies, width, height, cookies.x, cookies.y)
                cookies.setLeftOffset(cookies.leftOffset - (bounds.left - left) / width)
                cookies.setTopOffset(cookies.topOffset - (bounds.top - top) / height)
            }
        }

        /**
         * Runs only for unscaled cookies. Both scales move together in 0.001 steps, recalculating
         * bounds each time, until the bounds width crosses svgWidth, so the number of steps grows
         * with the gap.
         */
        fun fitScaleToWidth(cookies: SvgCookies, svgWidth: Float, width: Int, height: Int) {
            if (cookies.scaleX != 1f || cookies.scaleY != 1f) return
            var bounds = TransformUtils.calculateBounds(cookies, width, height, cookies.x, cookies.y)
            if (bounds.width() < svgWidth) {
                while (bounds.width() < svgWidth) {
                    cookies.setScaleX(cookies.scaleX + 0.001f)
                    cookies.setScaleY(cookies.scaleY + 0.001f)
                    bounds = TransformUtils.calculateBounds(cookies, width, height, cookies.x, cookies.y)
                }
            } else if (bounds.width() > svgWidth) {
                while (bounds.width() > svgWidth) {
                    cookies.setScaleX(cookies.scaleX - 0.001f)
                    cookies.setScaleY(cookies.scaleY - 0.001f)
                    bounds = TransformUtils.calculateBounds(cookies, width, height, cookies.x, cookies.y)
                }
            }
        }

        /**
         * The scale is the smaller parent-to-standard ratio. A 540x1200 parent against 1080x1920
         * gives min(0.5, 0.625) = 0.5.
         */
        fun create(styleItem: StyleFile, parentWidth: Int, parentHeight: Int, standardWidth: Int, standardHeight: Int): SvgCookies {
            val scale = min(parentWidth / standardWidth.toFloat(), parentHeight / standardHeight.toFloat())
            val cookies = SvgCookies(styleItem.stickerId)
            cookies.setFilePath(styleItem.path + styleItem.name)
            // Treated as an image when the name is non-empty without ".svg", or when the uri's
            // extension is not svg.
            cookies.isImage = (styleItem.name.isNotEmpty() && !styleItem.name.endsWith(".svg")) ||
                    (styleItem.uri.isNotEmpty() && !"svg".equals(CommonUtils.getPhotoExtension(StudioLib.getAppContext(), PhotoPath.of("", styleItem.uri)), ignoreCase = true))

            cookies.setFlipHorizontal(styleItem.flipH)
            cookies.setFlipVertical(styleItem.flipV)
            cookies.setTextureId(styleItem.textureId)

            if (styleItem.uri.isNotEmpty()) cookies.setUri(Uri.parse(styleItem.uri))
            if (styleItem.color.isNotEmpty()) cookies.setNewColor(ColorUtils.parseColorOrZero(styleItem.color))
            if (styleItem.alpha != -1) cookies.setAlpha(styleItem.alpha)
            if (styleItem.borderColor.isNotEmpty()) {
                // A borderSize of -1 means unset and becomes 0.
                val size = if (styleItem.borderSize == -1) 0 else styleItem.borderSize
                cookies.setBorder(ColorUtils.parseColorOrZero(styleItem.borderColor), size)
            }

            // A sticker-less style whose coordinates are all zero, and stretch 3, both fill the
            // parent. Stretch 1 spans the full width and stretch 2 the full height. Otherwise the
            // rect is scaled from page units.
            val viewRect = when {
                styleItem.stickerId == -1 && styleItem.x1 == 0f && styleItem.y1 == 0f && styleItem.x1 == styleItem.x2 && styleItem.y1 == styleItem.y2 -> {
                    RectF(0f, 0f, parentWidth.toFloat(), parentHeight.toFloat())
                }
                styleItem.stretch == 1.toByte() -> RectF(0f, styleItem.y1 * scale, parentWidth.toFloat(), styleItem.y2 * scale)
                styleItem.stretch == 2.toByte() -> RectF(styleItem.x1 * scale, 0f, styleItem.x2 * scale, parentHeight.toFloat())
                styleItem.stretch == 3.toByte() -> RectF(0f, 0f, parentWidth.toFloat(), parentHeight.toFloat())
                else -> RectF(styleItem.x1 * scale, styleItem.y1 * scale, styleItem.x2 * scale, styleItem.y2 * scale)
            }

            if (styleItem.shadowSize != 0) {
                cookies.setShadowXRatio(styleItem.shadowX)
                cookies.setShadowYRatio(styleItem.shadowY)
                cookies.setShadowSize(TransformUtils.toViewShadowSize(styleItem.shadowSize))
                cookies.setShadowAlpha(styleItem.shadowAlpha)
                cookies.setShadowColor(styleItem.shadowColor)
                cookies.setHasShadow(true)
            }

            if (!viewRect.isEmpty) {
                cookies.setAngle(styleItem.angle)
                cookies.setX(viewRect.width() / parentWidth.toFloat())
                cookies.setY(viewRect.height() / parentHeight.toFloat())
                // With a style scale of 1, this works out to 1 apart from rounding. For example, a
                // width of 300 in a 1000 parent gives x 0.3 and 300 / (1000 * 0.3). The fitting
                // and offset correction below then act.
                cookies.setScaleX(if (styleItem.scaleX == 1f) viewRect.width() / (parentWidth * cookies.x) else styleItem.scaleX)
                cookies.setScaleY(if (styleItem.scaleY == 1f) viewRect.height() / (parentHeight * cookies.y) else styleItem.scaleY)
                fitScaleToWidth(cookies, viewRect.width(), parentWidth, parentHeight)
                normalizePosition(cookies, viewRect.left, viewRect.top, parentWidth, parentHeight)
            } else {
                cookies.setX(0f)
                cookies.setY(0f)
                cookies.setDiff(2f)
                cookies.setLeftOffset(Float.MIN_VALUE)
                cookies.setTopOffset(Float.MIN_VALUE)
                Logger.logMessage("Wrong svg bounds ${styleItem.name}: $viewRect")
            }

            // Texture transform values are copied whether or not the rect was valid.
            cookies.setTextureTranslateX(styleItem.textureTranslateX)
            cookies.setTextureTranslateY(styleItem.textureTranslateY)
            cookies.setTextureScaleX(styleItem.textureScaleX)
            cookies.setTextureScaleY(styleItem.textureScaleY)

            return cookies
        }
    }
}
