/*
 * Holds the state and behaviour shared by every poster layer: position, scale, selection,
 * visibility, page placement, and two bitmaps, an original plus a render target of the same size
 * that is created when first needed. Subclasses supply touch handling, drawing, bounds, cookie
 * application and masking. The base class handles the bitmap lifecycle, pixel upload, photo
 * orientation lookup and the shift menu on tap and release. Because the layer is an Observable,
 * other objects can watch it, and release() frees the original and drops every observer. A render
 * target can only be created after a subclass has set the original bitmap.
 */
package com.ixlevia.posters.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.TransformInfo
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.ExifOrientationUtils
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.posters.R
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.layer.LayerCallbacks
import com.ixlevia.posters.ui.layer.ShiftMenuHelper
import java.util.Observable

abstract class BaseLayer(context: Context) : Observable(), LayerCallbacks {

    /**
     * Anti-aliased, bitmap-filtered stroke paint, built once per layer from the constructor
     * context, with width and colour taken from resources.
     */
    protected val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.resources.getDimension(R.dimen.strokeWidth)
        color = ContextCompat.getColor(context, R.color.strokeColor)
    }

    // ── координаты ─────────────────────────────────────────────────────────
    protected var pivotX = 0f
    protected var pivotY = 0f
    var offsetX = 0f

    var translateX = 0f
    var translateY = 0f

    var isTransformed = false

    var scale = 1f

    var pageIndex = 0

    val bounds = Rect()

    val hitRect = RectF()

    var contentRect = RectF()

    var isSelected = false

    var isVisible = true

    /**
     * Both sizes fall back to 0 while no original bitmap is set.
     */
    val bitmapWidth: Int
        get() = bitmap?.width  ?: 0

    val bitmapHeight: Int
        get() = bitmap?.height ?: 0


    /**
     * True only for a non-null, non-recycled original, because a null bitmap yields null, which is
     * not equal to false.
     */
    val hasBitmap: Boolean
        get() = bitmap?.isRecycled == false


    /**
     * Frees the original first and then detaches all observers, and the render bitmap is left as
     * it is.
     */
    fun release() {
        freeBitmap()
        deleteObservers()
    }

    /**
     * Hands the original to HackBitmapFactory.free and drops the reference, so hasBitmap turns
     * false and getRenderBitmap can no longer create a new render target.
     */
    open fun freeBitmap() {
        HackBitmapFactory.free(bitmap)
        bitmap = null
    }

    /**
     * Only drops the reference, so the next getRenderBitmap call builds a fresh blank bitmap if an
     * original is still set.
     */
    open fun clearRenderBitmap() {
        renderBitmap = null
    }

    /**
     * Original image, which only this class and its subclasses can replace.
     */
    var bitmap: Bitmap? = null
        protected set

    @JvmField
    var renderBitmap: Bitmap? = null

    val hasRenderBitmap: Boolean
        get() = renderBitmap != null

    // ── параметры слоя ─────────────────────────────────────────────────────
    var layerId: Int = 0
    var layerIndex: Int = 0
    var zIndex: Int = 0
    var label: String? = null

    // ── Animation ──────────────────────────────────────────────────────────
    abstract var animation: Animation?


    open fun setPixels(argb: IntArray) {
        // The call is ignored when no render bitmap can be obtained, or when the array length
        // differs from the pixel count: a 100×50 render bitmap accepts exactly 5000 ARGB ints.
        val bmp = getRenderBitmap() ?: return
        if (argb.size == bmp.width * bmp.height) {
            BitmapUtils.setPixels(argb, bmp)
        }
    }

    /**
     * Lazily creates a blank ARGB_8888 bitmap sized like the original and then reuses it until
     * clearRenderBitmap; it stays null while no original exists.
     */
    fun getRenderBitmap(): Bitmap? {
        if (renderBitmap == null && bitmap != null) {
            renderBitmap = Bitmap.createBitmap(bitmap!!.width, bitmap!!.height, Bitmap.Config.ARGB_8888)
        }
        return renderBitmap
    }

    // Доступ к оригиналу
    protected fun peekBitmap(): Bitmap? = bitmap

    // Рендер, если он есть и не освобождён, иначе оригинал
    protected fun getDisplayBitmap(): Bitmap? =
        if (renderBitmap != null && !renderBitmap!!.isRecycled) renderBitmap
        else if (bitmap != null && !bitmap!!.isRecycled) bitmap
        else null

    /**
     * Asset-based styles yield null. Otherwise the photo location is the resolved file path of the
     * style's uri when one is given, or else path and name joined together, and the EXIF
     * orientation info for that location is returned.
     */
    fun resolvePhotoSource(context: Context, styleFile: StyleFile, isFromAssets: Boolean): TransformInfo? =
        if (!isFromAssets) {
            ExifOrientationUtils.getOrientationInfo(
                PhotoPath.of(
                    if (styleFile.uri.isNotEmpty()) ContentUriUtils.resolveFilePath(context, Uri.parse(styleFile.uri), false)
                    else styleFile.path + styleFile.name,
                    styleFile.uri
                )
            )
        } else {
            null
        }



    /**
     * A tap shows the shift menu for this layer, and a release hides it again.
     */
    override fun onLayerTap() {
        ShiftMenuHelper.showShiftMenu(this)
    }

    override fun onLayerRelease() {
        ShiftMenuHelper.hideShiftMenu(this)
    }

    // ── обработка касаний ───────────────────────────────────────────────────
    abstract fun onTouchDown(event: MotionEvent): Boolean
    abstract fun onTouchMove(event: MotionEvent): Boolean
    abstract fun onTouchUp(event: MotionEvent): Boolean

    // ── применение cookie ───────────────────────────────────────────────────
    abstract fun applyCookie(cookie: PhotoCookie)

    // ── bounding rect ───────────────────────────────────────────────────────
    abstract fun getBoundingRect(): RectF
    abstract fun getContentBounds(): RectF

    // ── отрисовка ───────────────────────────────────────────────────────────
    abstract fun draw(canvas: Canvas, isSelected: Boolean, isSecondarySelected: Boolean = false, selectForAttach: Boolean = false, addWithText: Boolean = false)
    abstract fun drawInClearMode(canvas: Canvas, isSelected: Boolean, isSecondarySelected: Boolean = false, selectForAttach: Boolean = false, addWithText: Boolean = false)
    abstract fun getLayerType(): Int
    abstract fun updateSize(width: Int, height: Int, pageWidth: Int)
    abstract fun applyMask(styleFile: StyleFile, maskPath: Path, maskRotation: Float)
}
