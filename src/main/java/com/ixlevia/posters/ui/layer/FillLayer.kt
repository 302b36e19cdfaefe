/*
 * A page layer that paints one of three fills: a photo through photoDelegate, a flat color through
 * fillPaint, or an SVG shape through maskSource. fillType is set by initFill, setColor and
 * applyCookie, and it decides which branch draw, hitTest, onTouchMove, toJson and getCookie take.
 * History works through cookies: createHistoryItem stores getCookie(), and applyHistory replays a
 * matching FillHistoryItem through applyCookie. The companion builds a starting cookie straight
 * from a StyleFile, using the same choice of mode as initFill, with no layer instance needed.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import app.context.StudioLib
import com.google.gson.JsonObject
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.toSerializableRectF
import com.ixlevia.posters.R
import com.ixlevia.posters.data.cookie.ColorCookie
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.cookie.FillType
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.FillHistoryItem
import com.ixlevia.posters.utils.ColorUtils
import com.ixlevia.posters.utils.LayerMaskedPhotoDelegate
import poster.json.LayerBuilder
import svg.MaskUtils
import java.io.File
import kotlin.math.abs
import kotlin.math.max

/**
 * pageWidth is the style page width. toJson divides by it to turn view pixels into page units, and
 * onSizeChanged replaces it.
 */
class FillLayer(context: Context, styleItem: StyleFile, width: Int, height: Int, private var pageWidth: Int) :
    MaskLayer<FillCookie>(context, styleItem, width, height) {
    /**
     * Holds displayBounds inset by half the stroke width, so the selection outline drawn in
     * drawSvg stays fully inside the layer.
     */
    private val bounds2 = RectF()
    private val strokePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    val photoDelegate = LayerMaskedPhotoDelegate(context, width, height, pageWidth)

    /**
     * This is only a starting value; initFill in init chooses the real mode.
     */
    private var fillType: FillType = FillType.PHOTO

    /**
     * Null means no color has been chosen; fillColor reads null as transparent.
     */
    var color: Int? = null
        private set
    /**
     * Kept apart from the color because assigning fillPaint.color also overwrites the paint's
     * alpha with the color's own alpha byte, so this value has to be applied again afterwards.
     */
    private var colorAlpha = 255
    private val fillPaint = Paint()

    /**
     * True only while applyHistory replays a REMOVE item. It makes applyCookie reload the photo
     * even when the uri and mode are unchanged.
     */
    private var removingHistory = false

    // Last loaded SVG, used by setColor to switch back to it
    private var filePath: String? = null
    private var fileName: String? = null

    /**
     * The alpha byte of the first SVG path's own color. It is split off because applySvgFill
     * forces the stored color to be opaque, and drawSvg adds this alpha back when it renders a
     * single shape.
     */
    private var pathGroupAlpha = 255

    /**
     * The paints are set up before initFill because applySvgFill reads strokePaint.strokeWidth to
     * inset bounds2.
     */
    init {
        fillPaint.style = Paint.Style.FILL
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = context.resources.getDimension(R.dimen.selection_stroke_width)
        strokePaint.color = ContextCompat.getColor(context, R.color.selection_stroke_color)

        initFill()
    }

    override fun getLayerState(): LayerCallbacks = photoDelegate

    override val layerIndex: Int
        get() = photoDelegate.pageIndex

    /**
     * pageWidth follows the new style page size so that later toJson scaling stays in step with
     * the view.
     */
    override fun onSizeChanged(width: Int, height: Int, stylePageWidth: Int, stylePageHeight: Int) {
        super.onSizeChanged(width, height, stylePageWidth, stylePageHeight)

        pageWidth = stylePageWidth

        photoDelegate.updateSize(width, height, stylePageWidth)
    }

    fun fillColor() = color ?: Color.TRANSPARENT

    val currentColor: Int?
        get() = color

    val isVideo: Boolean
        get() = style.isVideo()

    val isColorFill: Boolean
        get() = fillType == FillType.COLOR

    val isPhotoFill: Boolean
        get() = fillType == FillType.PHOTO

    /** True unless the SVG fill holds several shapes (path items). */
    fun hasSingleShape() = (maskSource?.pathGroup?.items?.size ?: 0) <= 1

    /**
     * In photo mode this does nothing, because setSvgAlpha only acts when fillType is SVG.
     */
    fun setAlpha(alpha: Int) {
        if (isColorFill) {
            setColorAlpha(alpha)
        } else {
            setSvgAlpha(alpha)
        }
    }

    /**
     * Items for other layers, which have a different uuid, are ignored. The flag is cleared again
     * right after the replay.
     */
    override fun applyHistory(item: BaseStyleHistoryItem?) {
        if (item is FillHistoryItem && item.styleItem.uuid == style.uuid) {
            removingHistory = item.isOfType("REMOVE")
            applyCookie(item.cookie)
            removingHistory = false
        }
    }

    override fun createHistoryItem(event: String): BaseStyleHistoryItem {
        return FillHistoryItem(event, style.duplicate(), isDrawn, getCookie())
    }

    /**
     * The value is stored even outside color mode, so it takes effect if the layer later switches
     * to a color fill.
     */
    fun setColorAlpha(alpha: Int) {
        colorAlpha = alpha
        fillPaint.alpha = alpha
    }

    private fun setSvgAlpha(alpha: Int) {
        if (fillType == FillType.SVG) {
            maskSource?.alpha = alpha
        }
    }

    /**
     * The color comes first from newColor, then from the parsed style.color, and otherwise the
     * previous color is kept. The alpha always comes from style.alpha, even when newColor is
     * given.
     */
    private fun applyColorFill(newColor: Int?) {
        photoDelegate.freeBitmap()
        rect.set(0f, 0f, width.toFloat(), height.toFloat())

        fillType = FillType.COLOR

        if (newColor != null) {
            color = newColor
        } else if (style.color.isNotEmpty()) {
            color = ColorUtils.parseColorOrZero(style.color)
        }

        colorAlpha = style.alpha
        color?.let {
            fillPaint.color = it
            fillPaint.alpha = colorAlpha
        }
    }

    /**
     * loadMask runs first. applyPhotoLayout then frees the old bitmap and passes maskPath and
     * maskAlpha to the delegate.
     */
    private fun applyPhotoFill() {
        fillType = FillType.PHOTO

        if (style.maskName.isNotEmpty()) {
            loadMask(style.path + style.maskName)
        }
        applyPhotoLayout()
    }

    /**
     * The name and path are remembered so setColor can return to this SVG later. The first path's
     * color is split into an alpha and an opaque color: for example, 0x80FF0000 gives
     * pathGroupAlpha 128 and a color of 0xFFFF0000, unless style.color overrides the color.
     */
    private fun applySvgFill() {
        photoDelegate.freeBitmap()
        fillType = FillType.SVG

        fileName = style.name
        filePath = style.path

        maskSource = MaskUtils.loadImageSource(context, style.path + style.name)
        if (!maskSource?.pathGroup?.items.isNullOrEmpty()) {
            color = maskSource?.pathGroup?.items?.get(0)?.paint?.color
        }

        color?.let {
            pathGroupAlpha = Color.alpha(it)
            maskSource?.pathGroup?.alpha = pathGroupAlpha
            color = if (style.color.isEmpty()) {
                ColorUtils.withAlpha(color!!, 255)
            } else {
                ColorUtils.parseColorOrZero(style.color)
            }
        }

        // -1 means the style sets no alpha, so the alpha loaded with the source is kept.
        if (style.alpha != -1) {
            setSvgAlpha(style.alpha)
        }

        // An SVG fill always covers the whole layer.
        displayBounds.set(0f, 0f, width.toFloat(), height.toFloat())
        bounds.set(displayBounds)
        bounds2.set(displayBounds)
        bounds2.inset(strokePaint.strokeWidth / 2, strokePaint.strokeWidth / 2)
    }

    private fun applyPhotoLayout() {
        photoDelegate.freeBitmap()
        photoDelegate.applyMask(style, maskPath, maskAlpha)
    }

    /**
     * Every mode other than PHOTO and COLOR is drawn as an SVG.
     */
    override fun draw(canvas: Canvas) {
        when (fillType) {
            FillType.PHOTO -> drawPhoto(canvas)
            FillType.COLOR -> drawColor(canvas)
            else -> drawSvg(canvas)
        }
    }

    /**
     * An SVG with several shapes is drawn from its own picture, which keeps each path's colors. A
     * single shape is drawn from a new picture built from fillColor, pathGroupAlpha and the source
     * alpha.
     */
    private fun drawSvg(canvas: Canvas) {
        maskSource?.let {
            if (fillType == FillType.SVG && it.pathGroup!!.items.size > 1) {
                canvas.drawPicture(it.picture, bounds)
            } else {
                val picture = it.createPicture(ColorUtils.withAlpha(fillColor(), pathGroupAlpha), it.alpha)
                canvas.drawPicture(picture, bounds)
            }

            if (isDrawn) {
                canvas.drawRect(bounds2, strokePaint)
            }
        }
    }

    /**
     * Fills the whole layer and does not depend on bounds or rect.
     */
    private fun drawColor(canvas: Canvas) {
        canvas.drawRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), fillPaint)
    }

    private fun drawPhoto(canvas: Canvas) {
        photoDelegate.draw(canvas, isDrawn, isDirty, !isLocked)
    }

    /**
     * scale maps view pixels to page units. For example, width 1080 and pageWidth 540 give a scale
     * of 2, so a right edge at 1080 is written as 540.
     */
    override fun toJson(savePath: Boolean, isForEditor: Boolean): JsonObject {
        val scale = width / pageWidth.toFloat()

        val basePhotoBounds = if (fillType == FillType.SVG) {
            RectF(bounds)
        } else {
            RectF(bounds).also {
                // When the delegate has no bounds, they are rebuilt by scaling about the layer
                // center and then shifting by the offsets. For example, bounds 0..100 at scale 2
                // become -50..150, and offsetX 10 then gives -40..160.
                if (photoDelegate.bounds.isEmpty) {
                    val matrix = Matrix()
                    matrix.preScale(photoDelegate.scale, photoDelegate.scale, bounds.centerX(), bounds.centerY())
                    matrix.postTranslate(photoDelegate.offsetX, (photoDelegate.offsetY ?: 0).toFloat())
                    matrix.mapRect(it)
                } else {
                    it.set(photoDelegate.bounds)
                }
            }
        }

        val scaleBounds = RectF(
            basePhotoBounds.left / scale,
            basePhotoBounds.top / scale,
            basePhotoBounds.right / scale,
            basePhotoBounds.bottom / scale
        )

        val builder = LayerBuilder(style.typeName)
            .withFile(style.name)
            .withMask(style.maskName)
            .withPath(if (savePath) style.path else "")
            .withUri(style.uri)
            .withColor(if (color == null) "" else "#" + Integer.toHexString(color!!))
            .withAlpha(fillAlpha)
            .withLine(scaleBounds.left, scaleBounds.top, scaleBounds.right, scaleBounds.bottom)
            .withLayerIndex(style.layerIndex)
            .withSimpleStyleId(photoDelegate.pageIndex)
            .withTouchable(isOffsetApplied)

        // The uuid is written only for editor output.
        if (isForEditor) {
            builder.withUuid(style.uuid)
        }

        if (fillType == FillType.PHOTO) {
            builder.withUri(style.uri)
        }

        return builder.json
    }

    /**
     * SVG and color fills test against bounds, while a photo fill passes the touch to
     * photoDelegate.onTouchDown.
     */
    override fun hitTest(event: MotionEvent) = if (fillType == FillType.SVG || fillType == FillType.COLOR) {
        bounds.contains(event.x, event.y)
    } else photoDelegate.onTouchDown(event)

    /**
     * Gives 255 for a photo fill, or for an SVG fill whose source failed to load.
     */
    val fillAlpha: Int
        get() = if (isColorFill) {
            colorAlpha
        } else if (fillType == FillType.SVG && maskSource != null) {
            maskSource!!.alpha
        } else {
            255
        }

    val svgAlpha: Int
        get() = if (fillType == FillType.SVG && maskSource != null) {
            maskSource!!.alpha
        } else {
            255
        }

    /**
     * Returns false when not editing. An SVG fill consumes the event without moving. An
     * interactive layer passes only non-move events to onTouchUp and still returns false;
     * otherwise the delegate's result is returned.
     */
    override fun onTouchMove(event: MotionEvent): Boolean {
        if (!isEditing) return false

        if (fillType == FillType.SVG) return true

        return if (isInteractive) {
            if (event.action != MotionEvent.ACTION_MOVE) {
                photoDelegate.onTouchUp(event)
            }
            false
        } else {
            photoDelegate.onTouchUp(event)
        }
    }

    /**
     * Opaque white is the Int -1, so here it is handled like null and switches to a photo fill.
     * For example, in photo mode with no remembered SVG, red skips both branches, becomes the
     * color, and then goes through applyColorFill. A real color also clears the photo uri and the
     * page id.
     */
    fun setColor(newColor: Int?) {
        // switch a photo fill back to the previously loaded SVG
        if (newColor != null && !isColorFill && fillType != FillType.SVG && fileName != null && filePath != null) {
            style.name = fileName!!
            style.path = filePath!!
            applySvgFill()
        } else if (newColor == null || newColor == -1) {
            applyPhotoFill()
        }

        color = newColor

        if (newColor != null && newColor != -1) {
            if (isColorFill) {
                fillPaint.color = newColor
                fillPaint.alpha = colorAlpha
            } else if (fillType == FillType.PHOTO) {
                applyColorFill(newColor)
            }
            style.uri = ""
            style.simpleStyleId = 0
            setPhotoId(0)
        }
    }

    fun setPhotoId(id: Int) {
        photoDelegate.pageIndex = id
    }

    /**
     * The checks run in order: a name containing ".svg" wins, then a FILL style with a color, and
     * otherwise a photo fill.
     */
    fun initFill() {
        if (style.name.contains(".svg")) {
            applySvgFill()
        } else if (style.type == FileType.FILL && style.color.isNotEmpty()) {
            applyColorFill(null)
        } else {
            applyPhotoFill()
        }
    }

    /**
     * Photo bounds are stored as fractions of the layer size: 540x960 inside a 1080x1920 layer
     * gives 0.5 and 0.5. fullRatio compares the longest sides, so a 3000x2000 bitmap on that layer
     * gives 3000/1920, which is about 1.56.
     */
    override fun getCookie(withLastOffset: Boolean): FillCookie {
        return if (fillType == FillType.PHOTO) {
            val bounds = RectF(photoDelegate.bounds)
            val xml = RectF(
                bounds.left / width,
                bounds.top / height,
                bounds.right / width,
                bounds.bottom / height
            ).toSerializableRectF()

            val fullRatio = max(photoDelegate.bitmapWidth.toFloat(), photoDelegate.bitmapHeight.toFloat()) /
                max(width.toFloat(), height.toFloat())

            FillCookie(
                PhotoCookie(
                    style.path,
                    style.name,
                    style.uri,
                    style.maskName,
                    photoDelegate.pageIndex,
                    xml,
                    xml,
                    photoDelegate.scale,
                    fullRatio,
                    photoDelegate.offsetX,
                    style.layerIndex,
                    false,
                    style.uuid
                )
            )
        } else if (fillType == FillType.COLOR) {
            FillCookie(ColorCookie(fillColor(), colorAlpha, style.layerIndex, style.uuid))
        } else {
            // x and y hold the displayBounds size as a fraction of the layer size. This is
            // normally 1, since applySvgFill sets displayBounds to the whole layer.
            val box = displayBounds
            val w = box.width()
            val h = box.height()
            FillCookie(SvgCookies(0).apply {
                filePath = style.path + style.name
                x = w / width
                y = h / height
                alpha = svgAlpha
                newColor = fillColor()
            })
        }
    }

    /**
     * fillType is an ordinal into FillType.values(), and each branch expects its matching
     * sub-cookie to be present. An SVG filePath is split after the last separator: "/a/b/star.svg"
     * gives "/a/b/" and "star.svg". setColor runs last, so its own rules for null and -1 decide
     * the final mode.
     */
    override fun applyCookie(cookie: Any) {
        cookie as FillCookie
        val type = FillType.values()[cookie.fillType]

        if (type == FillType.SVG) {
            cookie.svgCookie!!.let {
                style = style.duplicate()
                style.path = it.filePath.substring(0, it.filePath.lastIndexOf(File.separatorChar) + 1)
                style.name = it.filePath.substring(it.filePath.lastIndexOf(File.separatorChar) + 1)
                style.uri = cookie.photoCookie?.uri ?: ""

                applySvgFill()
                setSvgAlpha(it.alpha)
                setColor(it.newColor)
            }
        } else if (type == FillType.COLOR) {
            cookie.colorCookie!!.let {
                style = style.duplicate()
                style.color = ColorUtils.toHexString(it.color)
                style.alpha = it.alpha
                applyColorFill(null)
            }
        } else {
            cookie.photoCookie!!.let {
                setPhotoId(it.simpleStyleId)
                // The photo is reloaded only when the uri changed, when a REMOVE is being
                // replayed, or when the layer is leaving another mode. photoDelegate then restores
                // the position in every case.
                if (it.uri != style.uri || removingHistory || fillType != type) {
                    // copy style info
                    style = style.duplicate()

                    style.path = it.path
                    style.name = it.name
                    style.uri = it.uri

                    applyPhotoFill()
                }

                photoDelegate.applyCookie(it)
            }
        }
    }

    override fun release() {
        super.release()
        photoDelegate.release()
    }

    /**
     * Unlike hasSingleShape, a missing source counts as 999 items here, so this gives false.
     */
    val isSvgSingleShape: Boolean
        get() = (maskSource?.pathGroup?.items?.size ?: 999) < 2

    companion object {
        /**
         * Builds a starting cookie straight from the style, using the same choice of mode as
         * initFill. An SVG takes its alpha from the style unless that is -1, and otherwise from
         * the first path's color.
         */
        fun fromStyleFile(styleItem: StyleFile, parentWidth: Int, parentHeight: Int): FillCookie {
            val cookie = if (styleItem.name.contains(".svg")) {
                FillCookie(SvgCookies(0).apply {
                    filePath = styleItem.path + styleItem.name
                    val maskSource = MaskUtils.loadImageSource(StudioLib.getContext(), filePath)
                    if (styleItem.color.isNotEmpty()) {
                        newColor = ColorUtils.parseColorOrZero(styleItem.color)
                    }
                    if (styleItem.alpha != -1) {
                        alpha = styleItem.alpha
                    } else if (maskSource != null) {
                        val pathGroup = maskSource.pathGroup
                        if (pathGroup != null && pathGroup.items.size > 0) {
                            alpha = Color.alpha(pathGroup.items[0].paint!!.color)
                        }
                    }

                })
            } else if (styleItem.type == FileType.FILL && styleItem.color.isNotEmpty()) {
                FillCookie(
                    ColorCookie(
                        ColorUtils.parseColorOrZero(styleItem.color),
                        styleItem.alpha,
                        styleItem.layerIndex,
                        styleItem.uuid
                    )
                )
            } else {
                // A masked photo is fitted to its mask. An unmasked photo uses the style
                // rectangle, or the whole page when that rectangle is empty, cut down to whole
                // pixels.
                val bounds = if (styleItem.maskName.isNotEmpty()) {
                    getBounds(styleItem, parentWidth, parentHeight)
                } else {
                    // use the style bounds, or the page size if they are empty
                    RectF(styleItem.x1, styleItem.y1, styleItem.x2, styleItem.y2).also {
                        if (it.isEmpty) {
                            it.set(0f, 0f, parentWidth.toFloat(), parentHeight.toFloat())
                        }
                    }.let { rect ->
                        Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
                    }
                }
                // The bounds are stored as fractions of the page size, the same way getCookie
                // stores them.
                val targetBounds = RectF(
                    bounds.left / parentWidth.toFloat(),
                    bounds.top / parentHeight.toFloat(),
                    bounds.right / parentWidth.toFloat(),
                    bounds.bottom / parentHeight.toFloat()
                )

                val xml = targetBounds.toSerializableRectF()

                val photoPath = PhotoPath.of(styleItem.path + styleItem.name, styleItem.uri)
                // This uses the same longest-side ratio as getCookie, but it is taken from the
                // decoded target size, since no bitmap exists yet.
                val dim = BitmapUtils.getTargetSize(photoPath, 0, parentWidth, parentHeight, false)
                val fullRatio = max(dim[0].toFloat(), dim[1].toFloat()) / max(
                    parentWidth,
                    parentHeight
                ).toFloat()

                FillCookie(
                    PhotoCookie(
                        styleItem.path,
                        styleItem.name,
                        styleItem.uri,
                        styleItem.maskName,
                        0,
                        xml,
                        xml,
                        1f,
                        fullRatio,
                        0f,
                        0,
                        false,
                        styleItem.uuid
                    )
                )
            }

            return cookie
        }

        /**
         * Fits the photo into the bounds of the style item's mask.
         */
        private fun getBounds(it: StyleFile, width: Int, height: Int): Rect {
            val maskSource2 =
                MaskUtils.loadImageSource(
                    StudioLib.getContext(),
                    it.path + it.maskName
                )
                    ?: return Rect(0, 0, width, height)
            val maskPath = MaskUtils.createPath(maskSource2, width, height)

            val bounds = RectF()
            maskPath.computeBounds(bounds, true)

            val photoPath = PhotoPath.of(it.path + it.name, it.uri)

            val dim = BitmapUtils.getTargetSize(photoPath, 0, width, height, false)

            val imageWidth = dim[0]
            val imageHeight = dim[1]

            val scale: Float
            scale = if ((bounds.width() / bounds.height()) >= imageWidth.toFloat() / imageHeight.toFloat()) {
                imageWidth / bounds.width()
            } else {
                imageHeight / bounds.height()
            }
            var photoWidth = bounds.width() * scale
            var photoHeight = bounds.height() * scale
            if (photoWidth > imageWidth) {
                photoWidth = imageWidth.toFloat()
            }

            if (photoHeight > imageHeight) {
                photoHeight = imageHeight.toFloat()
            }
            val srcRect = Rect(0, 0, width, height)
            centerRect(srcRect, photoWidth, photoHeight, 1f)

            srcRect.offset((abs(imageWidth - photoWidth) / 2).toInt(), (abs(imageHeight - photoHeight) / 2).toInt())

            return Rect(srcRect)
        }

        /**
         * The incoming size of srcRect is replaced. A zoom of 1 gives a rectangle at 0,0 with the
         * photo's size. A zoom of 2 on 800x400 gives a centered 400x200 rectangle starting at
         * 200,100.
         */
        private fun centerRect(srcRect: Rect, newPhotoWidth: Float, newPhotoHeight: Float, zoom: Float) {
            val renderedPhotoWidth = newPhotoWidth / zoom
            val renderedPhotoHeight = newPhotoHeight / zoom
            srcRect.left = ((newPhotoWidth - renderedPhotoWidth) / 2).toInt()
            srcRect.right = srcRect.left + renderedPhotoWidth.toInt()
            srcRect.top = ((newPhotoHeight - renderedPhotoHeight) / 2).toInt()
            srcRect.bottom = srcRect.top + renderedPhotoHeight.toInt()
        }
    }
}
