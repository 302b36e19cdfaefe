/*
 * Wraps one poster sticker, SVG or bitmap, in a StickerComponent that draws it, hit-tests touches
 * and holds its transform. The constructor and initSize both call initComponent. It chooses SVG or
 * bitmap loading, and each loader builds an ImageRequest whose SvgCookies come from createCookies,
 * which scales the StyleFile's page coordinates down to the element size. The StyleFile's shadow
 * and texture are applied afterwards. The cookies are the element's mutable state: getCookies and
 * applyCookies read and restore them, history items snapshot them, and toJsonObject converts them
 * back into page units. Touch events reach the component according to the locked, selectable and
 * active flags.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.text.TextUtils
import android.view.MotionEvent
import com.google.gson.JsonObject
import com.ixlevia.photostudio.data.Clipart
import com.ixlevia.photostudio.data.ClipartBitmapLoader
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.BlendModeUtils
import com.ixlevia.photostudio.utils.FileUtils
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.ElementHistoryItem
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.utils.AnimationJsonHelper
import com.ixlevia.posters.utils.ColorUtils
import animator.AnimationDrawer
import logging.Logger
import svg.ImageSource
import svg.SvgLoader
import components.ComponentUtils
import components.StickerComponent
import app.context.StudioLib as AppContextHolder
import imaging.ImageRequest
import java.io.FileInputStream
import java.io.InputStream
import kotlin.math.min

/**
 * Coordinates in the StyleFile are in pageWidth by pageHeight units. createCookies scales them by
 * the smaller of originalWidth/pageWidth and originalHeight/pageHeight, so pageWidth and
 * pageHeight must be current before initComponent runs. changeBigElementSize is only passed on to
 * the component's initBitmap and initSvg calls.
 */
class LayerElement(
    context: Context,
    styleItem: StyleFile,
    width: Int,
    height: Int,
    private var pageWidth: Int,
    private var pageHeight: Int,
    private val changeBigElementSize: Boolean = false
) : BaseElement<StyleFile, SvgCookies>(context, styleItem, width, height) {
    /**
     * initSize replaces this with a new StickerComponent, so a reference taken earlier through
     * getStickerView or getComponent points at the old, released instance.
     */
    private var component: StickerComponent
    /**
     * Holds the decoded bitmap for the bitmap path only. loadSvg never sets it, and clear() drops
     * it.
     */
    private var cachedBitmap: Bitmap? = null
    private var locked = false
    private var selectable = false
    private var active = false
    /**
     * When true, onTouchEvent forwards selectable-mode events to the component even if the touch
     * is outside its content.
     */
    private var forceDrag = false
    /**
     * Only stored and exposed through isSticky and setSticky; nothing else here reads it.
     */
    private var sticky = false
    /**
     * Set on every MOVE while the element is active and cleared on UP or CANCEL. This keeps a drag
     * going after the finger leaves the content.
     */
    private var pendingTouch = false

    init {
        component = StickerComponent(context)

        // The animation is restored from the style item before the component is loaded, so
        // getAnimation is already set when drawing starts.
        if (styleItem.animation != null) {
            setAnimation(Animation(styleItem.animation!!))
        }

        // A failing source is only logged, so construction still completes; the component may then
        // have no loaded request.
        try {
            initComponent()
        } catch (e: Exception) {
            Logger.report(e)
        }
    }

    /**
     * Loads a clipart through ClipartBitmapLoader using its sticker pack id; any other source is
     * decoded from the path or URI. The component is initialised only when decoding yields a
     * bitmap, otherwise nothing happens and nothing is logged.
     */
    private fun loadBitmap(clipart: Clipart?) {
        cachedBitmap = if (clipart != null) {
            ClipartBitmapLoader.load(
                storagePath!!.path + storagePath!!.fileName,
                storagePath!!.uri, null, StickersStore.getPackId(
                    clipart.id
                )
            )
        } else {
            val stream =
                openStreamFromUri(
                    context,
                    storagePath!!.path + storagePath!!.fileName,
                    storagePath!!.uri
                )
            // use closes the stream after decoding. A null stream leaves cachedBitmap null.
            stream?.use { BitmapFactory.decodeStream(it) }
        }

        if (cachedBitmap != null) {
            val request = ImageRequest(
                storagePath!!.stickerId,
                storagePath!!.path + storagePath!!.fileName,
                storagePath!!.uri
            )
            // Cookies are built from the stored StyleFile, scaled from page units to this
            // element's size.
            request.cookies = createCookies(
                storagePath!!,
                originalWidth,
                originalHeight,
                pageWidth,
                pageHeight
            )
            request.relativeWidth = request.cookies.relativeWidth
            request.relativeHeight = request.cookies.relativeHeight
            // A cookie blend mode with no PorterDuff equivalent gives null, and the request then
            // keeps its default blend and xfermode.
            val blendMod = BlendModeUtils.toPorterDuffMode(request.cookies.blendMode)
            if (blendMod != null) {
                request.blendMode = blendMod
                request.xfermode = PorterDuffXfermode(blendMod)
            }
            component.initBitmap(
                cachedBitmap,
                request,
                StickersStore.isCustom(storagePath!!.stickerId),
                changeBigElementSize
            )
            component.setDecor(StickersStore.isDecor(storagePath!!.stickerId))
        }
    }

    /**
     * Resource-backed clipart (resId > 0) is parsed from app resources, and everything else from
     * the path or URI stream. Unlike loadBitmap, a null result is logged with the sticker id.
     */
    private fun loadSvg(clipart: Clipart?) {
        val svg: ImageSource?

        if (clipart != null && clipart.resId > 0) {
            svg = SvgLoader.load(context.resources, clipart.resId)
        } else {
            val stream =
                openStreamFromUri(
                    context,
                    storagePath!!.path + storagePath!!.fileName,
                    storagePath!!.uri
                )
            svg = stream?.use { SvgLoader.fromStream(it) }
        }

        if (svg != null) {
            val request = ImageRequest(
                storagePath!!.stickerId,
                storagePath!!.path + storagePath!!.fileName,
                storagePath!!.uri
            )
            request.svg = svg
            // resId is recorded only for resource-backed clipart, so file and URI sources keep the
            // request's default.
            if (clipart != null && clipart.resId > 0) {
                request.resId = clipart.resId
            }
            request.cookies = createCookies(
                storagePath!!,
                originalWidth,
                originalHeight,
                pageWidth,
                pageHeight
            )
            request.relativeWidth = request.cookies.relativeWidth
            request.relativeHeight = request.cookies.relativeHeight
            // A user-supplied single-colour SVG with no saved colour takes its colour from the
            // last black path, or from the last path if none is black. That colour is split into
            // an opaque colour and a separate alpha, so a path painted with alpha 128 gives
            // setAlpha(128).
            if (clipart == null && svg.isSingleColor() && request.cookies.color == 0) {
                var item = svg.pathGroup.items.findLast { it.paint.color == Color.BLACK }
                if (item == null) {
                    item = svg.pathGroup.items.last()
                }
                request.cookies.setColor(ColorUtils.withAlpha(item.paint.color, 255))
                request.cookies.setAlpha(Color.alpha(item.paint.color))
            }

            component.initSvg(
                request,
                StickersStore.isCustom(storagePath!!.stickerId),
                changeBigElementSize
            )
            component.setDecor(StickersStore.isDecor(storagePath!!.stickerId))
        } else {
            Logger.error(
                NullPointerException("LayerElement: can't open svg"),
                "stickerId %s", storagePath!!.stickerId.toString()
            )
        }
    }

    override fun getComponent(): LayerComponent {
        return component
    }

    /**
     * Stamps the StyleFile's uuid and the current animation onto the component's cookies before
     * returning them. The withLastOffset argument does not change the result here.
     */
    override fun getCookies(withLastOffset: Boolean): SvgCookies {
        val cookies = component.cookies as SvgCookies
        cookies.setUuid(storagePath!!.uuid)
        cookies.setAnimation(getAnimation())
        return cookies
    }

    override fun isActive(): Boolean {
        return active
    }

    override fun isSelectable(): Boolean {
        return selectable
    }

    /**
     * A selectable element that is not touchable declines the down event. Every other element
     * reports whether the event hits its content.
     */
    override fun onTouchDown(event: MotionEvent): Boolean {
        return if (!isTouchable() && isSelectable()) {
            false
        } else component.isTouched(event)
    }

    /**
     * The result tells the caller whether the release landed on one of the component's controls.
     */
    override fun onTouchUp(event: MotionEvent): Boolean {
        return component.isOnControl(event)
    }

    override fun isLocked(): Boolean {
        return locked
    }

    /**
     * There are three modes. A locked element gets every event except MOVE, so it can be tapped
     * but not dragged. A selectable element gets events only once its source is initialised. An
     * element that is neither locked nor selectable gets every event. The return value is whether
     * the source is initialised, whatever happened.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While the event is being handled, a selectable element is interactive only once its
        // source is initialised; other elements are always interactive.
        component.setInteractive(
            if (isSelectable()) isSourceInitialized() else true
        )

        if (isLocked()) {
            if (event.action != MotionEvent.ACTION_MOVE) {
                component.handleTouch(event)
            }
        } else if (isSelectable()) {
            if (isSourceInitialized()) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // Control handles (for example resize or rotate) react only when this element
                    // is active and the down event lands on one of them.
                    component.setControlActive(isActive() && component.isOnControl(event))
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    pendingTouch = isActive()
                }
                // Events are forwarded if the drag is forced, the event hits the content, the
                // component is already moving, or a drag is pending from an active MOVE.
                if (forceDrag || component.isTouched(event) || component.isMoving() || pendingTouch) {
                    component.handleTouch(event)
                }
                // Ending the gesture clears the pending drag and control state so the next gesture
                // starts fresh.
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    pendingTouch = false
                    component.setControlActive(false)
                }
            }
        } else {
            component.handleTouch(event)
        }

        component.setInteractive(isSourceInitialized())
        return isSourceInitialized()
    }

    /**
     * Deactivating also leaves editing mode, so an inactive element is never left editing.
     */
    override fun setActive(value: Boolean) {
        active = value

        if (!value && component.isEditing()) {
            component.setEditing(false)
        }
    }

    /**
     * A null animation in the cookies clears any current animation. The request's lastCookies gets
     * a new SvgCookies built from the input, so component.request must exist before this is
     * called.
     */
    override fun applyCookies(cookie: Any){
        val cookies = cookie as SvgCookies
        val animation = if (cookies.animation != null) {
            Animation(cookies.animation!!)
        } else {
            null
        }
        setAnimation(animation)
        component.request.lastCookies = SvgCookies(cookies)

        component.applyCookies(cookies)
    }

    override fun getContentRect(): RectF {
        return component.contentStickerRect
    }

    override fun getRotatedRect(): RectF {
        return component.rotatedRectF.toRectF()
    }

    /**
     * The snapshot holds a copy of the StyleFile, the active flag and the current cookies, which
     * applyHistoryItem later restores.
     */
    override fun createHistoryItem(event: String): BaseStyleHistoryItem {
        return ElementHistoryItem(
            event,
            storagePath!!.copy(),
            isActive(),
            getCookies()
        )
    }

    /**
     * Items of another type, or for another element's uuid, are ignored.
     */
    override fun applyHistoryItem(item: BaseStyleHistoryItem) {
        if (item is ElementHistoryItem) {
            if (item.styleFile.uuid == storagePath!!.uuid) {
                // After clear() the component has no request, so it is rebuilt before the cookies
                // are applied.
                if (component.request == null) {
                    initComponent()
                }
                applyCookies(item.cookies)

                // Redraws the component after the restored cookies have been applied.
                component.invalidate()
            }
        }
    }

    /**
     * Afterwards the element can be rebuilt with initComponent or initSize.
     */
    override fun clear() {
        component.release()
        cachedBitmap = null
    }

    /**
     * Locking only stops the component from moving; onTouchEvent still passes it non-MOVE events.
     */
    override fun setLocked(value: Boolean) {
        locked = value
        component.setMovable(
            !value
        )
    }

    override fun setSelectable(value: Boolean) {
        selectable = value
        component.selectable = value
    }

    /**
     * The animated path is used only while rendering with an animation that is not NONE and whose
     * progress is not yet 1. A finished animation, or no animation at all, draws statically at the
     * element's width and height.
     */
    override fun onDraw(canvas: Canvas) {
        if (isRendering() && getAnimation() != null && getAnimation()!!.type != AnimationType.NONE && getAnimation()!!.progress != 1f) {
            // a progress of -1 means the element is not visible yet
            if (getAnimation()!!.progress == -1f) {
                return
            }
            // AnimationDrawer receives the animation, its progress and the content rect, and the
            // callback renders only the content onto the canvas it is handed.
            AnimationDrawer.draw(getAnimation()!!, getAnimation()!!.progress, canvas, getContentRect()) {
                component.renderContent(
                    it,
                    0,
                    0,
                    isActive(),
                    false
                )
            }
        } else {
            component.render(canvas, 0, 0, isActive(), false, width, height)
        }
    }

    /**
     * The selection border is drawn only for the active element.
     */
    override fun drawBorder(canvas: Canvas) {
        if (isActive()) {
            component.drawBorder(canvas)
        }
    }

    override fun moveBy(dx: Float, dy: Float) {
        component.moveBy(dx, dy)
    }

    /**
     * The order matters: the old component is released, the base size is updated, and the page
     * size is stored before a new component is built. initComponent reads pageWidth and pageHeight
     * through createCookies.
     */
    override fun initSize(width: Int, height: Int, pageWidth: Int, pageHeight: Int) {
        clear()
        super.initSize(width, height, pageWidth, pageHeight)
        this.pageWidth = pageWidth
        this.pageHeight = pageHeight
        component = StickerComponent(context)
        initComponent()
    }

    /**
     * Scale is forced to 1 so that the bounds are unscaled; the original scales are written
     * separately when they differ from 1. Bounds are divided by min to convert element pixels to
     * page units. With originalWidth 540, pageWidth 1080, originalHeight 960 and pageHeight 1920,
     * min is 0.5, so a left edge of 100 becomes x1 = 200.
     */
    public override fun toJsonObject(savePath: Boolean, isForEditor: Boolean): JsonObject {
        val jsonObj = JsonObject()
        val cookies = component.cookies
        val originalScaleX = cookies.scaleX
        val originalScaleY = cookies.scaleY
        cookies.setScaleX(1f)
        cookies.setScaleY(1f)
        val min = min(
            originalWidth / pageWidth.toFloat(),
            originalHeight / pageHeight.toFloat()
        )

        val rect = ComponentUtils.calculateBounds(
            cookies,
            originalWidth,
            originalHeight,
            cookies.relativeWidth,
            cookies.relativeHeight
        )
        jsonObj.addProperty("x1", rect.left / min)
        jsonObj.addProperty("y1", rect.top / min)
        jsonObj.addProperty("x2", rect.right / min)
        jsonObj.addProperty("y2", rect.bottom / min)

        if (originalScaleX != 1f) {
            jsonObj.addProperty("scaleX", originalScaleX)
        }
        if (originalScaleY != 1f) {
            jsonObj.addProperty("scaleY", originalScaleY)
        }
        jsonObj.addProperty("angle", cookies.angle)
        jsonObj.addProperty("file", storagePath!!.fileName)
        // A path containing "biz_style_v9_" is written as empty unless savePath is true.
        jsonObj.addProperty("path", if (storagePath!!.path.contains("biz_style_v9_") && !savePath) "" else storagePath!!.path)
        // stickerId is written only when it is 0 or more.
        if (storagePath!!.stickerId > -1) {
            jsonObj.addProperty("stickerId", storagePath!!.stickerId)
        }
        jsonObj.addProperty("layerIndex", storagePath!!.layerIndex)
        jsonObj.addProperty("typeName", storagePath!!.typeName)

        // Colour and border are written only for single-colour SVGs. The "#%X" format gives
        // uppercase ARGB hex, so 0xFFFF0000 becomes "#FFFF0000".
        if (!cookies.isBitmap && component.request.svg != null && component.request.svg.isSingleColor()) {
            val hexString = String.format("#%X", cookies.color)
            jsonObj.addProperty("color", hexString)
            jsonObj.addProperty("alpha", cookies.alpha)

            val borderHexString = String.format("#%X", cookies.borderColor)
            jsonObj.addProperty("borderColor", borderHexString)
            jsonObj.addProperty("borderSize", cookies.borderSize)
        }

        jsonObj.addProperty("flipH", cookies.flipH)
        jsonObj.addProperty("flipV", cookies.flipV)
        jsonObj.addProperty("isTouchable", isTouchable())
        jsonObj.addProperty("stretch", storagePath!!.stretch)

        // All shadow fields are omitted when the radius converts to a size of 0.
        val shadow = ComponentUtils.shadowRadiusToSize(component.shadowRadius)
        if (shadow != 0) {
            jsonObj.addProperty("shadowX", component.shadowX)
            jsonObj.addProperty("shadowY", component.shadowY)
            jsonObj.addProperty("shadowColor", component.shadowColor)
            jsonObj.addProperty("shadowAlpha", component.shadowAlpha)
            jsonObj.addProperty("shadowSize", shadow)
        }

        jsonObj.addProperty("textureId", cookies.textureId)
        if (getAnimation() != null) {
            jsonObj.add("animation", AnimationJsonHelper.gson().D(getAnimation()!!))
        }

        // The uuid is written only for editor output.
        if (isForEditor) {
            jsonObj.addProperty("uuid", storagePath!!.uuid.toString())
        }

        jsonObj.addProperty("textureTranslateX", cookies.textureTranslateX)
        jsonObj.addProperty("textureTranslateY", cookies.textureTranslateY)
        jsonObj.addProperty("textureScaleX", cookies.textureScaleX)
        jsonObj.addProperty("textureScaleY", cookies.textureScaleY)

        return jsonObj
    }

    fun getStickerView(): StickerComponent {
        return component
    }

    fun isSticky(): Boolean {
        return sticky
    }

    fun setSticky(v: Boolean) {
        sticky = v
    }

    fun isForceDrag(): Boolean {
        return forceDrag
    }

    /**
     * An angle that is not a multiple of 90 is first reset to 0. So 45 becomes 90, and 270 becomes
     * (270 + 90) % 360 = 0.
     */
    fun rotateBy90() {
        if (component.angle % 90.0F != 0F) {
            component.setAngle(0F)
        }

        component.setAngle((component.angle + 90F) % 360)
    }

    /**
     * The page rect is the element's own pixel size, the border is hidden and the selectable flag
     * is passed on before loading. Whether the source is SVG decides which loader runs, and the
     * shadow, texture and fallback placement follow.
     */
    fun initComponent() {
        component.setPageRect(Rect(0, 0, originalWidth, originalHeight))
        component.setBorderVisible(
            false
        )
        component.selectable = isSelectable()

        val clipart = StickersStore.getInstance().findById(storagePath!!.stickerId)
        // SVG is used for a resource clipart with no file name, a file name ending in ".svg", or a
        // non-empty URI whose extension is "svg" in any case. Everything else loads as a bitmap.
        if (storagePath!!.fileName.isEmpty() && clipart != null && clipart.resId > 0 || storagePath!!.fileName
                .endsWith(".svg") || storagePath!!.uri.isNotEmpty() && "svg".equals(
                FileUtils.getExtension(
                    context,
                    PhotoPath.create("", storagePath!!.uri)
                ), ignoreCase = true
            )
        ) {
            loadSvg(clipart)
        } else {
            loadBitmap(clipart)
        }
        // All shadow parameters are always copied, but applyShadow runs only when the stored size
        // is not 0.
        component.setShadowRadius(ComponentUtils.shadowSizeToRadius(storagePath!!.shadowSize))
        component.setShadowColor(storagePath!!.shadowColor)
        component.setShadowAlpha(storagePath!!.shadowAlpha)
        component.setShadowX(storagePath!!.shadowX)
        component.setShadowY(storagePath!!.shadowY)
        if (storagePath!!.shadowSize != 0) {
            component.applyShadow()
        }
        // A textureId of -1 means no texture.
        if (storagePath!!.textureId != -1) {
            component.setTexture(
                storagePath!!.textureId, true
            )
        }

        // Stored bounds that are empty or inverted on either axis are replaced by filling the page
        // and centring.
        if (storagePath!!.x1 >= storagePath!!.x2 || storagePath!!.y1 >= storagePath!!.y2) {
            component.fillPage()
            component.center()
        }
    }

    companion object ElementHelper {
        /**
         * Offsets are fractions of the parent size. At unit scale they are then corrected so that
         * the computed bounds' top-left corner lands on (x, y). With width 1000 and x = 200 the
         * offset starts at 0.2. If the bounds' left edge comes out at 180, it becomes 0.2 - (180 -
         * 200) / 1000 = 0.22.
         */
        fun setOffset(
            cookies: SvgCookies,
            x: Float,
            y: Float,
            width: Int,
            height: Int
        ) {

            cookies.setOffsetX(x / width)
            cookies.setOffsetY(y / height)

            // Cookies with a scale other than 1 keep the raw fractions without correction.
            if (cookies.scaleX == 1f && cookies.scaleY == 1f) {
                val coordinatesSomeElement =
                    ComponentUtils.calculateBounds(
                        cookies,
                        width,
                        height,
                        cookies.relativeWidth,
                        cookies.relativeHeight
                    )

                cookies.setOffsetX(cookies.offsetX - (coordinatesSomeElement.left - x) / width)
                cookies.setOffsetY(
                    cookies.offsetY - (coordinatesSomeElement.top - y) / height
                )
            }
        }

        /**
         * Works only at unit scale. It steps both scales together by 0.001 and recomputes the
         * bounds until their width crosses the target. Growing stops at the first width at or
         * above the target, and shrinking at the first width at or below it.
         */
        fun fitWidth(cookies: SvgCookies, width: Float, pageWidth: Int, pageHeight: Int) {
            if (cookies.scaleX == 1f && cookies.scaleY == 1f) {
                var rect = ComponentUtils.calculateBounds(
                    cookies,
                    pageWidth,
                    pageHeight,
                    cookies.relativeWidth,
                    cookies.relativeHeight
                )
                if (rect.width() < width) {
                    while (rect.width() < width) {
                        cookies.setScaleX(cookies.scaleX + 0.001f)
                        cookies.setScaleY(cookies.scaleY + 0.001f)
                        rect = ComponentUtils.calculateBounds(
                            cookies,
                            pageWidth,
                            pageHeight,
                            cookies.relativeWidth,
                            cookies.relativeHeight
                        )
                    }
                } else if (rect.width() > width) {
                    while (rect.width() > width) {
                        cookies.setScaleX(cookies.scaleX - 0.001f)
                        cookies.setScaleY(cookies.scaleY - 0.001f)
                        rect = ComponentUtils.calculateBounds(
                            cookies,
                            pageWidth,
                            pageHeight,
                            cookies.relativeWidth,
                            cookies.relativeHeight
                        )
                    }
                }
            }
        }

        /**
         * Scale is the smaller of the two parent/standard ratios. A parent of 540x960 against a
         * standard of 1080x1920 gives 0.5, so x1 = 100 and x2 = 300 map to 50 and 150.
         */
        fun createCookies(
            styleItem: StyleFile,
            parentWidth: Int,
            parentHeight: Int,
            standardWidth: Int,
            standardHeight: Int
        ): SvgCookies {
            val scale = min(parentWidth.toFloat() / standardWidth, parentHeight.toFloat() / standardHeight)
            val cookies = SvgCookies(styleItem.stickerId)

            cookies.setFilePath(styleItem.path + styleItem.fileName)
            // The source counts as a bitmap when a non-empty file name does not end in ".svg", or
            // when a non-empty URI's extension is not "svg".
            cookies.isBitmap =
                styleItem.fileName.isNotEmpty() && !styleItem.fileName.endsWith(".svg") || styleItem.uri
                    .isNotEmpty() && !"svg".equals(
                    FileUtils.getExtension(
                        AppContextHolder.getContext(),
                        PhotoPath.create("", styleItem.uri)
                    ), ignoreCase = true
                )

            cookies.setFlipH(styleItem.flipH)
            cookies.setFlipV(styleItem.flipV)
            cookies.setTextureId(styleItem.textureId)

            // An empty colour string keeps the cookies' default colour. An alpha of -1 leaves the
            // alpha unset, and a borderSize of -1 becomes 0.
            if (styleItem.color.isNotEmpty()) {
                cookies.setColor(ColorUtils.parseColor(styleItem.color))
            }

            if (styleItem.alpha != -1) {
                cookies.setAlpha(styleItem.alpha)
            }

            if (styleItem.borderColor.isNotEmpty()) {
                val color = ColorUtils.parseColor(styleItem.borderColor)
                val size = if (styleItem.borderSize == -1) {
                    0
                } else {
                    styleItem.borderSize
                }

                cookies.setBorder(color, size)
            }

            // If there is no sticker id and all coordinates are zero, the whole parent is used.
            // Otherwise stretch 1 spans the full width, 2 the full height, 3 the whole parent, and
            // any other value uses the scaled box.
            val rect =
                if (styleItem.stickerId != -1 || styleItem.x1 != 0F || styleItem.y1 != 0F || styleItem.x1 != styleItem.x2 || styleItem.y1 != styleItem.y2) {
                    when (styleItem.stretch) {
                        1 -> {
                            RectF(0f, styleItem.y1 * scale, parentWidth.toFloat(),
                                styleItem.y2 * scale)
                        }
                        2 -> {
                            RectF(styleItem.x1 * scale, 0f,
                                styleItem.x2 * scale,
                                parentHeight.toFloat()
                            )
                        }
                        3 -> {
                            RectF(0f, 0f, parentWidth.toFloat(), parentHeight.toFloat())
                        }
                        else -> {
                            RectF(styleItem.x1 * scale, styleItem.y1 * scale,
                                styleItem.x2 * scale,
                                styleItem.y2 * scale
                            )
                        }
                    }
                } else {
                    RectF(0f, 0f, parentWidth.toFloat(), parentHeight.toFloat())
                }

            if (styleItem.shadowSize != 0) {
                cookies.setShadowX(styleItem.shadowX)
                cookies.setShadowY(styleItem.shadowY)
                cookies.setShadowRadius(ComponentUtils.shadowSizeToRadius(styleItem.shadowSize))
                cookies.setShadowAlpha(styleItem.shadowAlpha)
                cookies.setShadowColor(styleItem.shadowColor)
                cookies.setHasShadow(true)
            }

            // relativeWidth is the rect's share of the parent width. So when the style scale is 1,
            // the scale formula works out to about 1 (rect 200 of parent 540 gives relativeWidth
            // 0.37 and scale 1). fitWidth then refines the width, and setOffset places the
            // top-left corner.
            if (!rect.isEmpty) {
                cookies.setAngle(styleItem.angle)
                cookies.setRelativeWidth(rect.width() / parentWidth.toFloat())
                cookies.setRelativeHeight(rect.height() / parentHeight.toFloat())
                cookies.setScaleX(
                    if (styleItem.scaleX == 1f) rect.width() / (parentWidth.toFloat() * cookies.relativeWidth) else styleItem.scaleX
                )
                cookies.setScaleY(
                    if (styleItem.scaleY == 1f) rect.height() / (parentHeight.toFloat() * cookies.relativeHeight) else styleItem.scaleY
                )

                fitWidth(cookies, rect.width(), parentWidth, parentHeight)
                setOffset(cookies, rect.left, rect.top, parentWidth, parentHeight)
            } else {
                cookies.setRelativeWidth(0f)
                cookies.setRelativeHeight(0f)
                cookies.setFitScale(2f)
                cookies.setOffsetX(Float.MIN_VALUE)
                cookies.setOffsetY(Float.MIN_VALUE)

                Logger.info("Wrong svg bounds " + styleItem.fileName + ": " + rect)
            }

            cookies.setTextureTranslateX(styleItem.textureTranslateX)
            cookies.setTextureTranslateY(styleItem.textureTranslateY)
            cookies.setTextureScaleX(styleItem.textureScaleX)
            cookies.setTextureScaleY(styleItem.textureScaleY)

            return cookies
        }

        fun openStream(
            context: Context,
            path: String,
            uri: Uri?
        ): InputStream? {
            try {
                if (uri != null) {
                    try {
                        if (uri.toString().isNotEmpty()) {
                            return context.contentResolver.openInputStream(uri)
                        }
                    } catch (e: SecurityException) {
                        Logger.error(e, "uri %s", uri.toString())
                    }
                }

                if (!TextUtils.isEmpty(path)) {
                    return if (path.startsWith("file:///android_asset/")) {
                        context.assets.open(path.substring(22))
                    } else {
                        FileInputStream(path)
                    }
                }
            } catch (e: Exception) {
                Logger.error(e, "path %s", path)
            }
            return null
        }

        fun openStreamFromUri(
            context: Context,
            path: String,
            uriString: String
        ): InputStream? {
            // An empty URI string becomes a null Uri, so only the path is tried.
            val uri = if (TextUtils.isEmpty(uriString)) null else Uri.parse(uriString)
            return openStream(context, path, uri)
        }
    }
}
